/*
 * Describes one action a form runs on submit, such as a server request, an email or a write to a
 * data source, and builds it from a JSON config object. getFromJsonObject reads actionType first
 * and then only the keys that type uses. Its helpers turn a missing key into a default: "" for
 * text, false for flags and -1 for numbers. JSON flags are numbers, and only 1 counts as true.
 * removeDoubleAction trims a parsed list, and the query methods at the end classify an action by
 * its type and command.
 */
package com.solrafen.snappii.config;

import com.google.gson.JsonObject;
import com.solrafen.snappii.utils.AggregateFunction;
import com.solrafen.snappii.utils.DataSourceEnums.FillFormFrom;
import com.solrafen.snappii.utils.DataSourceEnums.SubmissionType;
import com.solrafen.snappii.utils.Utils;

import java.io.Serializable;
import java.util.List;
import java.util.Objects;

import org.apache.commons.lang3.StringUtils;

public class FormAction implements Serializable {

	private static final long serialVersionUID = 258L;
	private static String TAG = FormAction.class.getSimpleName();

	public static final String ACTION_TYPE_SERVER = "serverRequest";
	public static final String ACTION_TYPE_EMAIL = "email";
	public static final String ACTION_TYPE_LOGIN = "submitLogin";
	public static final String ACTION_TYPE_SIGN_UP = "submitSignUp";
	public static final String ACTION_TYPE_NETWORK_DRIVERS = "networkDrivers";
	public static final String ACTION_TYPE_DATA_SOURCE = "submitByDatasource";
	public static final String ACTION_TYPE_SECOND_DATA_SOURCE = "submitToSecondaryDatasource";

	public static final String METHOD_TYPE_POST = "POST";
	public static final String METHOD_TYPE_GET = "GET";

	public static final String RESPONSE_TYPE_MESSAGE = "message";
	public static final String RESPONSE_TYPE_STATUS = "status";
	public static final String RESPONSE_TYPE_HTML = "html";
	public static final String RESPONSE_TYPE_URL = "url";

	public static final String REQUEST_PARAMETER_TYPE_DICTIONARY = "Name/value pairs";
	public static final String REQUEST_PARAMETER_TYPE_JSON = "JSON";

	/**
	 * Starts as "" rather than null, and removeDoubleAction calls equals on this value, so it must
	 * not be set to null.
	 */
	private String actionType = "";
	private String methodType = "";
	private String responseType = "";
	private String url = "";
	/**
	 * Stays 0 unless a data source action has useDataSources set to 1. In that case a missing
	 * dataSourceId key gives -1, so the two cases can be told apart.
	 */
	private int dataSourceId;
	private boolean multipleAdding;
	@Deprecated
	private boolean autoFillData;
	/**
	 * isUseCommandMode tests this string, not the useCommandMode flag from the JSON.
	 */
	private String command;
	private String parametersFormat = REQUEST_PARAMETER_TYPE_DICTIONARY;

	private String guid;
	private SubmissionType submissionType;

	private FillFormFrom fillFormFrom;
	private AggregateFunction aggregateFunction;
	private boolean isSubmit;


	public FormAction() {
	}

	public FormAction(String actionType) {
		super();
		this.actionType = actionType;
	}

	public void setActionType(String actionType) {
		this.actionType = actionType;
	}

	public String getActionType() {
		return actionType;
	}

	public void setMethodType(String methodType) {
		this.methodType = methodType;
	}

	public String getMethodType() {
		return methodType;
	}

	public void setResponseType(String responseType) {
		this.responseType = responseType;
	}

	public String getResponseType() {
		return responseType;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getUrl() {
		return url;
	}

	public int getDataSourceId() {
		return dataSourceId;
	}

	public void setDataSourceId(int dataSourceId) {
		this.dataSourceId = dataSourceId;
	}

	public boolean isMultipleAdding() {
		return multipleAdding;
	}

	public void setMultipleAdding(boolean multipleAdding) {
		this.multipleAdding = multipleAdding;
	}

	@Deprecated
	public boolean isAutoFillData() {
		return autoFillData;
	}

	@Deprecated
	public void setAutoFillData(boolean autoFillData) {
		this.autoFillData = autoFillData;
	}

	public String getCommand() {
		return command;
	}

	public void setCommand(String command) {
		this.command = command;
	}

	public String getParametersFormat() {
		return parametersFormat;
	}

	public void setParametersFormat(String parametersFormat) {
		this.parametersFormat = parametersFormat;
	}

	/**
	 * Each call builds a new action. Fields its type does not read keep their defaults, so email,
	 * login, sign-up and unknown types get only a guid and an actionType.
	 */
	public static FormAction getFromJsonObject(JsonObject obj) {
		FormAction a = new FormAction();
		a.setGuid(Utils.guid());
		a.setActionType(FormAction.getFieldOfJson(obj, "actionType"));

		String actionType = a.getActionType();
		if (FormAction.ACTION_TYPE_SERVER.equals(actionType)) {
			a.setMethodType(FormAction.getFieldOfJson(obj, "methodType"));
			a.setResponseType(FormAction.getFieldOfJson(obj, "responseType"));
			a.setUrl(FormAction.getFieldOfJson(obj, "url"));
			a.setParametersFormat(parsePropertiesFormat(obj));
		} else if (ACTION_TYPE_DATA_SOURCE.equals(actionType) || ACTION_TYPE_SECOND_DATA_SOURCE.equals(actionType)) {
			// Example: {"useDataSources":1,"dataSourceId":7} gives 7, {"useDataSources":1} gives
			// -1, and {"useDataSources":0,"dataSourceId":7} leaves 0.
			if (getBooleanFieldOfJson(obj, "useDataSources")) {
				a.setDataSourceId(getIntegerFieldOfJson(obj, "dataSourceId"));
			}

			// multipleAdding and autoFillData are read only when addToDatasource is 1; otherwise
			// both stay false.
			if (getBooleanFieldOfJson(obj, "addToDatasource")) {
				a.setMultipleAdding(getBooleanFieldOfJson(obj, "multipleAdding"));
				a.setAutoFillData(getBooleanFieldOfJson(obj, "autoFillData"));
			}

			// If the flag is 1 but the command key is missing, command becomes "" and
			// isUseCommandMode still returns false.
			if (getBooleanFieldOfJson(obj, "useCommandMode")) {
				a.setCommand(getFieldOfJson(obj, "command"));
			}

			// No flag guards these three keys, and a missing key passes "" to the converter.
			String submissionType = getFieldOfJson(obj, "submissionType");
			String fillFormFrom = getFieldOfJson(obj, "fillFormFrom");
			String aggregateFunction = getFieldOfJson(obj, "aggregateFunction");

			a.setSubmissionType(SubmissionType.fromValue(submissionType));
			a.setFillFormFrom(FillFormFrom.fromValue(fillFormFrom));
			a.setAggregateFunction(AggregateFunction.fromString(aggregateFunction));
		} else if (ACTION_TYPE_NETWORK_DRIVERS.equals(actionType)) {
			// network drivers are handled as an email action
			a.setActionType(ACTION_TYPE_EMAIL);
		}

		return a;
	}

	// Unknown formats fall back to Name/value pairs
	private static String parsePropertiesFormat(JsonObject obj) {
		// A missing key gives "" and takes the fallback. Matching is exact and case-sensitive, so
		// "json" falls back too.
		String parsedFormat = getFieldOfJson(obj, "parametersFormat");
		if (Objects.equals(parsedFormat, REQUEST_PARAMETER_TYPE_JSON)) {
			return REQUEST_PARAMETER_TYPE_JSON;
		} else if (Objects.equals(parsedFormat, REQUEST_PARAMETER_TYPE_DICTIONARY)) {
			return REQUEST_PARAMETER_TYPE_DICTIONARY;
		} else
			return REQUEST_PARAMETER_TYPE_DICTIONARY;
	}

	private static String getFieldOfJson(JsonObject obj, String fieldName) {
		// A present number comes back in text form through Gson, so 5 becomes "5".
		return obj.get(fieldName) != null ? obj.get(fieldName).getAsString() : "";
	}

	/**
	 * Yields true only for 1. Values 0, 2, -1 or a missing key give false. A value Gson cannot
	 * read as an int, such as "yes", makes getAsInt throw instead.
	 */
	private static boolean getBooleanFieldOfJson(JsonObject obj, String fieldName) {
		boolean result = true;
		if (obj.get(fieldName) != null) {
			int analogBooleanValue = obj.get(fieldName).getAsInt();
			if (analogBooleanValue != 1) {
				result = false;
			}
		} else {
			result = false;
		}
		return result;
	}

	private static int getIntegerFieldOfJson(JsonObject obj, String fieldName) {
		return obj.get(fieldName) != null ? obj.get(fieldName).getAsInt() : -1;
	}

	/**
	 * Removes at most one element, in place: the last email action that follows the first.
	 * Example: [email, server, email, email] becomes [email, server, email]. Network driver
	 * actions already have type email after parsing, so they count here.
	 */
	public static void removeDoubleAction(List<FormAction> actions) {
		FormAction action;
		boolean isEmailExist = false;
		int doubleEmailIndex = -1;
		for (int i = 0; i < actions.size(); i++) {
			action = actions.get(i);
			// This test runs before isEmailExist is set for the current element, so the first
			// email action is never marked.
			if (action.getActionType().equals(ACTION_TYPE_EMAIL) && isEmailExist) {
				doubleEmailIndex = i;
			}
			if (action.getActionType().equals(ACTION_TYPE_EMAIL)) {
				isEmailExist = true;
			}
		}
		if (doubleEmailIndex != -1) {
			actions.remove(doubleEmailIndex);
		}
	}

	public String getGuid() {
		return guid;
	}

	public void setGuid(String guid) {
		this.guid = guid;
	}

	public SubmissionType getSubmissionType() {
		return submissionType;
	}

	public void setSubmissionType(SubmissionType submissionType) {
		this.submissionType = submissionType;
	}

	public FillFormFrom getFillFormFrom() {
		return fillFormFrom;
	}

	public void setFillFormFrom(FillFormFrom fillFormFrom) {
		this.fillFormFrom = fillFormFrom;
	}

	public AggregateFunction getAggregateFunction() {
		return aggregateFunction;
	}

	public void setAggregateFunction(AggregateFunction aggregateFunction) {
		this.aggregateFunction = aggregateFunction;
	}

	/**
	 * Null and "" give false.
	 */
	public boolean isUseCommandMode() {
		return StringUtils.isNotEmpty(this.command);
	}

	public boolean isDataSourceAction() {
		return ACTION_TYPE_DATA_SOURCE.equals(actionType)
				|| ACTION_TYPE_SECOND_DATA_SOURCE.equals(actionType);
	}

	/**
	 * True only for submitByDatasource. The secondary type is still a data source action but
	 * returns false here.
	 */
	public boolean shouldSubmitToChildDataSources() {
		return isDataSourceAction() && !ACTION_TYPE_SECOND_DATA_SOURCE.equals(actionType);
	}
}
