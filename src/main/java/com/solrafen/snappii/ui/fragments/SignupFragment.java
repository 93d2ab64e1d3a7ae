/*
 * Shows a dialog with a sign-up form and sends a sign-up request for the entered email, password,
 * username and optional member ID. The form is checked locally by LoginUtils before anything is
 * sent. The reply goes through a LoginResponseHandler: on success it closes the dialog, shows a
 * toast and passes the user info on to the listener set through setListener; on error it
 * re-enables the button. The requestor is created in onCreate and released in onDestroy, so one
 * fragment instance sends all its requests through the same requestor.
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
import android.widget.CheckedTextView;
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
import com.solrafen.snappii.utils.ViewUtils;
import com.xfusion_media.oregon_athletics.R;

import org.apache.commons.lang3.StringUtils;

public class SignupFragment extends DialogFragment
{

	private static final String TAG = SignupFragment.class.getName();
	Config config;
	private NewSnappiiRequestor requestor;
	/**
	 * Optional outer callback; when it is null, a successful sign-up only closes the dialog and
	 * shows the toast.
	 */
	private LoginListener listener;
	/**
	 * Root of the inflated form, kept so the sign-up click handler can look up the input fields
	 * when it runs.
	 */
	private View view;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		requestor = new NewSnappiiRequestor();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		view = inflater.inflate(R.layout.signup_layout, container, false);

		// Hides the dialog's title bar; window features have to be requested before the window's
		// content is added, so this runs while the view is being built.
		getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);

		// Any exception during setup is logged and the view is still returned, so the dialog can
		// open with part of its setup missing.
		try
		{
			config = SnappiiApplication.getConfig();

			Button btnSignup = (Button) view.findViewById(R.id.btn_signup);

			// CheckedTextView does not toggle itself on click, so this one shared listener flips
			// the checked state of whichever option was tapped.
			View.OnClickListener checkedTextViewOnClickListener = new View.OnClickListener()
			{
				@Override
				public void onClick(View view)
				{
					CheckedTextView checkedTextView = (CheckedTextView) view;
					checkedTextView.setChecked(!checkedTextView.isChecked());
				}
			};

			CheckedTextView receiveEmails = ((CheckedTextView) view.findViewById(R.id.checkBox_receive_emails));
			receiveEmails.setOnClickListener(checkedTextViewOnClickListener);

			CheckedTextView showLocation = ((CheckedTextView) view.findViewById(R.id.checkBox_use_location));
			showLocation.setOnClickListener(checkedTextViewOnClickListener);

			config = SnappiiApplication.getConfig();
			// The member ID label and field become visible only when the member type is exactly
			// "ownerAssigned"; a null member type leaves the layout's default visibility.
			if (config.getMemberType() != null)
			{
				if (config.getMemberType().equals("ownerAssigned"))
				{
					TextView memIdLabel = (TextView) view.findViewById(R.id.textView5);
					memIdLabel.setVisibility(View.VISIBLE);
					((EditText) view.findViewById(R.id.txt_member_id)).setVisibility(View.VISIBLE);
				}
			}

			btnSignup.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {

					Utils.hideKeyboard(v.getContext(), v);
					// The button stays disabled while a request is running; a failed local check
					// or the handler's error callback re-enables it, and a success closes the
					// dialog.
					v.setEnabled(false);
					try
					{
						EditText txtLogin = (EditText) view.findViewById(R.id.txt_signup_email);
						EditText txtPass = (EditText) view.findViewById(R.id.txt_signup_password);
						EditText txtName = (EditText) view.findViewById(R.id.txt_signup_username);
						EditText memberId = (EditText) view.findViewById(R.id.txt_member_id);

						String password = txtPass.getText().toString();
						final String username = txtName.getText().toString();
						String email = txtLogin.getText().toString();

						// An empty result means the credentials passed the check; otherwise the
						// returned text is shown to the user as a toast.
						String errorMessage = LoginUtils.validateUserCredentials(email, username, password);
						if (!errorMessage.isEmpty())
						{
							Toast.makeText(getActivity(), errorMessage, Toast.LENGTH_LONG).show();
							v.setEnabled(true);
						}
						else
						{
							LoginResponseHandler loginResponseHandler = new LoginResponseHandler(getActivity(), username, password, new LoginListener()
							{
								@Override
								public void onLogin(UserLoginInfo userInfo)
								{
									// The reply arrives asynchronously, so the fragment may
									// already be detached; getActivity() is checked for null
									// before showing the toast.
									dismiss();
									if (getActivity() != null) Toast.makeText(getActivity(), Utils.getLocalString("signupSuccessMessage", "You have successfully registered"), Toast.LENGTH_LONG).show();
									if (listener != null) listener.onLogin(userInfo);
								}
							});
                            loginResponseHandler.setErrorListener(new LoginResponseHandler.OnErrorListener() {
                                @Override
                                public void onError() {
                                    v.setEnabled(true);
                                }
                            });
                            String appId = SnappiiApplication.getConfig().getAppId();
							// An empty member ID field is sent as null rather than as an empty
							// string; the email is read from txtLogin again, so it is the same
							// text that was validated.
							requestor.signupUser(txtLogin.getText().toString(), password, username, null, null, null, null, null,
									StringUtils.isEmpty(memberId.getText())?null:memberId.getText().toString(), null, appId, loginResponseHandler.getAsyncHandler());
						}
					}
					catch (Exception e)
					{
						Log.e(TAG, "On signup", e);
					}
				}

			});

			localize(view);
		}
		catch (Exception e)
		{
			Log.e(TAG, "Signup activity", e);
		}
		return view;
	}

	public void setListener(LoginListener listener)
	{
		this.listener = listener;
	}

	/**
	 * Replaces the text of three labels and the sign-up button with localized strings looked up by
	 * these keys.
	 */
	private void localize(View view)
	{
		ViewUtils.localizeView(view, R.id.textView1, "userNamePlaceholder");
		ViewUtils.localizeView(view, R.id.textView2, "sortEmailAddressHeader");
		ViewUtils.localizeView(view, R.id.textView3, "passwordPlaceholder");
		ViewUtils.localizeView(view, R.id.btn_signup, "signupButton");
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
		// Releases the requestor created in onCreate.
		requestor.destroy();
	}
}
