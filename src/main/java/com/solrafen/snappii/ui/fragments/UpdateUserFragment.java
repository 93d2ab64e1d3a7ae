/*
 * Shows a dialog with no title bar where the signed-in user can change their user name, email and
 * password. onCreateView inflates the form, prefills name and email from the application's current
 * user info, localizes the labels and wires the save button. On save, the input is validated
 * first. Only then is an update request sent through the requestor made in onCreate, with a
 * LoginResponseHandler that dismisses the dialog on success and passes the user info to any
 * listener set by setLoginListener. While a request is pending the button is disabled and the
 * dialog cannot be cancelled; the validation, error and exception paths re-enable both.
 */
package com.solrafen.snappii.ui.fragments;

import android.app.DialogFragment;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.config.Config;
import com.solrafen.snappii.config.UserLoginInfo;
import com.solrafen.snappii.interfaces.LoginListener;
import com.solrafen.snappii.network.NewSnappiiRequestor;
import com.solrafen.snappii.ui.LoginResponseHandler;
import com.solrafen.snappii.utils.LoginUtils;
import com.solrafen.snappii.utils.Utils;
import com.xfusion_media.oregon_athletics.R;

public class UpdateUserFragment extends DialogFragment {
	private static final String TAG = UpdateUserFragment.class.getName();
	EditText txtEmail;
	EditText txtUserName;
	Config config = null;
	Button btnSave = null;
	/**
	 * Made in onCreate and released in onDestroy, so it exists for the whole time the save button
	 * can be clicked.
	 */
	private NewSnappiiRequestor requestor;
	/**
	 * Optional; when it is null a successful update only dismisses the dialog and shows the toast.
	 */
	private LoginListener loginListener;

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestor = new NewSnappiiRequestor();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		final View mainView = inflater.inflate(R.layout.update_user, container, false);

		// Window features must be requested before the dialog's content is set, which is why this
		// runs while the view is being created.
		getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);

		// Any exception while wiring or prefilling is logged and swallowed, so the view is still
		// returned, possibly with parts not set up.
		try {
			config = SnappiiApplication.getConfig();

			btnSave = (Button) mainView.findViewById(R.id.btn_save);
			btnSave.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(final View view) {
					Utils.hideKeyboard(view.getContext(), view);
					// Disabling the button and the dialog's cancelability together blocks double
					// submits and dismissal while the request runs.
					view.setEnabled(false);
					setCancelable(false);

					String newPassword = ((TextView) mainView.findViewById(R.id.txt_signup_password)).getText().toString();
					String verifyPassword = ((TextView) mainView.findViewById(R.id.txt_signup_verify_password)).getText().toString();
					String currentPassword = ((TextView) mainView.findViewById(R.id.txt_current_password)).getText().toString();
					String newEmail = ((TextView) mainView.findViewById(R.id.txt_signup_email)).getText().toString();
					String newName = ((TextView) mainView.findViewById(R.id.txt_signup_username)).getText().toString();

					// An empty message means the input passed; a non-empty one is shown and the
					// form is unlocked without sending anything.
					String errorMessage = LoginUtils.validateUserCredentials(newEmail, newName, newPassword, verifyPassword);
					if (!errorMessage.isEmpty()) {
						Toast.makeText(getActivity(), errorMessage, Toast.LENGTH_LONG).show();
						view.setEnabled(true);
						setCancelable(true);
						return;
					}

					// On success the dialog is dismissed, the toast is shown, and the user info is
					// passed on only if an outside listener was set.
					LoginResponseHandler loginResponseHandler = new LoginResponseHandler(getActivity(), newEmail, newPassword, new LoginListener() {
						@Override
						public void onLogin(UserLoginInfo userInfo) {
							dismiss();
							Toast.makeText(
									getActivity(),
									Utils.getLocalString("updateLoginSuccessMessage", "Your profile was updated successfully."),
									Toast.LENGTH_LONG).show();

							if (loginListener != null) {
								loginListener.onLogin(userInfo);
							}
						}
					});
					// Unlocks the form when the handler reports an error, so the user can edit the
					// fields and retry.
					loginResponseHandler.setErrorListener(new LoginResponseHandler.OnErrorListener() {
						@Override
						public void onError() {
							view.setEnabled(true);
							setCancelable(true);
						}
					});

					// Sends the current user's id, the new values and the current password; the
					// handler's async callback later drives onLogin or onError.
					try {
						// If this call throws, the exception is logged and the button and
						// cancelable state are restored.
						requestor.getUpdateUser(SnappiiApplication.getInstance().getUserInfo().getId(), newEmail, newName, newPassword, currentPassword,
								loginResponseHandler.getAsyncHandler());
					} catch (Exception e) {
						Log.e(TAG, e.getMessage(), e);
						view.setEnabled(true);
						setCancelable(true);
					}
				}
			});

			txtUserName = (EditText) mainView.findViewById(R.id.txt_signup_username);
			txtUserName.setText(SnappiiApplication.getInstance().getUserInfo().getName());

			txtEmail = (EditText) mainView.findViewById(R.id.txt_signup_email);
			txtEmail.setText(SnappiiApplication.getInstance().getUserInfo().getEmail());

			// Must run after btnSave is assigned, because localize also sets the button text.
			localize(mainView);

		} catch (Exception exc) {
			Log.e(TAG, "On update user form", exc);
		}
		return mainView;
	}

	/**
	 * Replaces each label and the button text with a localized string looked up by key.
	 */
	private void localize(View view) {
		TextView txtUserLabel = (TextView) view.findViewById(R.id.textView1);
		txtUserLabel.setText(Utils.getLocalString("userNamePlaceholder"));
		TextView txtEmailLabel = (TextView) view.findViewById(R.id.textView2);
		txtEmailLabel.setText(Utils.getLocalString("emailAddressPlaceholder"));
		TextView txtNewPasLabel = (TextView) view.findViewById(R.id.textView3);
		txtNewPasLabel.setText(Utils.getLocalString("newPasswordPlaceholder"));
		TextView txtVerPasLabel = (TextView) view.findViewById(R.id.textView5);
		txtVerPasLabel.setText(Utils.getLocalString("newPasswordVerifyPlaceholder"));
		TextView txtOldPasLabel = (TextView) view.findViewById(R.id.textView4);
		txtOldPasLabel.setText(Utils.getLocalString("oldpasswordPlaceholder"));
		btnSave.setText(Utils.getLocalString("saveButton"));
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		requestor.destroy();
	}

	public void setLoginListener(LoginListener loginListener) {
		this.loginListener = loginListener;
	}
}
