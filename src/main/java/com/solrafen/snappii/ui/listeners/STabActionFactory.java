/*
 * Turns a control id from the application config into a click executor. A control that is itself a
 * LogoutButton, or whose child list holds exactly one LogoutButton, yields a LogoutClickListener
 * bound to the view's activity. Every other case, including an unknown id, returns null.
 */
package com.solrafen.snappii.ui.listeners;

import android.content.Context;
import android.util.Log;
import android.view.View;

import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.config.controls.Control;
import com.solrafen.snappii.config.controls.LogoutButton;
import com.solrafen.snappii.ui.activities.TabBottomAppActivity;
import com.solrafen.snappii.ui.listeners.sbuttonlisteners.Executor;
import com.solrafen.snappii.ui.listeners.sbuttonlisteners.LogoutClickListener;

import java.util.List;

/**
 * Factory for getting clickListeners
 */
public class STabActionFactory {
	public static final String TAG = STabActionFactory.class.getSimpleName();

	/**
	 * @param view - parent window of concrete control
	 * @param controlId - id of concrete control
	 * @return Executor by Control.controlID in Control.controls
	 * */
	public Executor getListener(View view, String controlId) {

		Executor result = null;
		
		Control button = SnappiiApplication.getConfig().getControlById(controlId);
		if (button == null) {
			// The log message tolerates a null view by printing null as its class name.
			String className = view == null ? null : view.getClass().getName();
			Log.e(TAG, "Control not found in config: view = " + className + ", controlId = " + controlId);
			return result;
		}

		Context context = view.getContext();
		List<Control> controls = button.getControls();
		if ((controls != null && controls.size() == 1 && controls.get(0) instanceof LogoutButton) || button instanceof LogoutButton) {
			// The view's context is cast to TabBottomAppActivity, so a logout control must sit in
			// a view of that activity.
			result = new LogoutClickListener((TabBottomAppActivity) context);
		}

		return result;
	}

}
