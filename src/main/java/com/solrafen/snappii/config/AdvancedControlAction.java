/*
 * Builds a submit-by-data-source form action aimed at the advanced control's data source. Data
 * mode 2 gives an update submission, and any other mode gives an add.
 */
package com.solrafen.snappii.config;

import com.solrafen.snappii.config.controls.AdvancedControl;
import com.solrafen.snappii.utils.DataSourceEnums;

public class AdvancedControlAction {

	public static FormAction from(AdvancedControl ctl, int dataMode) {
		FormAction action = new FormAction("submitByDatasource");
		action.setDataSourceId(ctl.getDataSourceId());
		
		// set submission type
		DataSourceEnums.SubmissionType type;
		switch (dataMode){
			case 2:
				type = DataSourceEnums.SubmissionType.UPDATE;
				break;
			default:
				type = DataSourceEnums.SubmissionType.ADD;
				break;
		}
		action.setSubmissionType(type);
		
		return action;
	}
}
