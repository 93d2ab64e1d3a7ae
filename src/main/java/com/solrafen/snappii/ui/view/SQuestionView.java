/*
 * Shows a community question with its list of responses and a button for adding a response. The
 * constructor inflates the layout, wires the button and places a hidden progress overlay on top.
 * createView then injects the requestor, and setValue stores a copy of the value, shows the
 * question text and starts loadResponses. loadResponses asks the requestor for the responses to
 * the question id, rewrites each response date from GMT to local display form, and hands the list
 * to renderList, showing the overlay while the request runs. Adding a response needs a logged-in
 * user, and a successful add reloads the list.
 */
package com.solrafen.snappii.ui.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.common.BaseAsyncHandler;
import com.solrafen.snappii.config.UserLoginInfo;
import com.solrafen.snappii.config.controls.CommunityQuestionControl;
import com.solrafen.snappii.config.controls.DataType;
import com.solrafen.snappii.config.controls.SnappiiFrame;
import com.solrafen.snappii.interfaces.SViewListener;
import com.solrafen.snappii.network.NewSnappiiRequestor;
import com.solrafen.snappii.network.transferobjects.CommunityResponse;
import com.solrafen.snappii.ui.adapters.ResponseArrayAdapter;
import com.solrafen.snappii.ui.fragments.AddResponseFragment;
import com.solrafen.snappii.ui.view.styled.SystemButton;
import com.solrafen.snappii.utils.DateTimeUtils;
import com.solrafen.snappii.utils.StylingUtils;
import com.solrafen.snappii.utils.Utils;
import com.solrafen.snappii.utils.ViewUtils;
import com.solrafen.snappii.values.SResponseValue;
import com.xfusion_media.oregon_athletics.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

public class SQuestionView extends RelativeLayout implements SView<SResponseValue> {
    private static final String TAG = SQuestionView.class.getName();

    private SnappiiFrame frame;
    private Activity activity;
    private NewSnappiiRequestor requestor;
    private SResponseValue value;
    private String controlId;
    private TextView question;
    private ListView listView;
    private View overlay;

    public SQuestionView(Context context, final CommunityQuestionControl control) {
        super(context);
        // The context is cast to Activity because the button handler needs its fragment manager to
        // show the add-response dialog; a context that is not an Activity fails here with
        // ClassCastException.
        activity = (Activity) context;
        controlId = control.getControlId();
        frame = control.getFrame();
        activity.getLayoutInflater().inflate(R.layout.question_layout, this, true);

        listView = (ListView) findViewById(R.id.list);
        question = (TextView) findViewById(R.id.question);
        Typeface tf = StylingUtils.getAppTypeFace();
        question.setTypeface(tf);
        question.setTextColor(SnappiiApplication.getAppTheme().getForegroundColor());

        SystemButton btnSend = (SystemButton) findViewById(R.id.button_question);
        btnSend.setText(Utils.getLocalString("discResponseTitle", "Ask"));
        btnSend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both a null user and the EMPTY_USER marker count as logged out, and either one
                // leads to the alert instead of the add-response dialog.
                UserLoginInfo userInfo = SnappiiApplication.getInstance().getUserInfo();
                if (userInfo != null && userInfo != UserLoginInfo.EMPTY_USER) {
                    // The Runnable reloads the list so that a newly posted response appears; it
                    // reads value, so setValue must have run before the button is used.
                    new AddResponseFragment(requestor, value.getQuestionId(), new Runnable() {
                        @Override
                        public void run() {
                            loadResponses();
                        }
                    }).show(activity.getFragmentManager(), "question");
                } else {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                    builder.setMessage(Utils.getLocalString("loginFieldsHeader"))
                            .setPositiveButton(Utils.getLocalString("okButton"), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.cancel();
                                }
                            });
                    AlertDialog alert = builder.create();
                    alert.show();

                }
            }
        });
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The overlay is inflated without attaching, then added last with full-size params so it
        // covers the inflated question layout; being focusable in touch mode lets it take focus
        // while it is shown.
        overlay = inflater.inflate(R.layout.progress_overlay, this, false);
        overlay.setFocusableInTouchMode(true);
        overlay.setVisibility(GONE);
        addView(overlay, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

    }

    @Override
    public SnappiiFrame getFrame() {
        return frame;
    }

    @Override
    public void setFrame(SnappiiFrame frame) {
        this.frame = frame;
    }

    @Override
    public boolean isVisible() {
        return ViewUtils.isVisible(this);
    }

    @Override
    public SResponseValue getValue() {
        return value;
    }

    @Override
    public void setValue(SResponseValue value) {
        // The stored copy carries this view's control id, while the question text is read from the
        // value that was passed in.
        this.value = value.clone(controlId);
        question.setText(value.getTextValue());
        loadResponses();
    }

    private void loadResponses() {
        // The overlay stays up until onSuccess, onError or a thrown exception hides it; the
        // requestor must already be set, as createView does.
        showOverlay();
        try {
            requestor.getResponses(
                    value.getQuestionId(),
                    new BaseAsyncHandler<List<CommunityResponse>>() {
                        @Override
                        public void onSuccess(List<CommunityResponse> result) {
                            // Server dates are read as US-locale, 12-hour text in GMT, so a time
                            // of 02:30:00 PM becomes 14:30 GMT before it is formatted in local
                            // time; a date that fails to parse keeps its original text, and the
                            // failure is only logged.
                            SimpleDateFormat dateFormatter = new SimpleDateFormat("MM/dd/yyyy hh:mm:ss a", Locale.US);
                            dateFormatter.setTimeZone(TimeZone.getTimeZone("GMT"));
                            for (CommunityResponse response : result) {
                                try {
                                    Date date = dateFormatter.parse(response.getDate());
                                    response.setDate(DateTimeUtils.formatDateToLocalString(date, DataType.DATETIME));
                                } catch (ParseException e) {
                                    Log.e(TAG, e.getMessage());
                                }
                            }
                            renderList(result);
                            goneOverlay();
                        }

                        @Override
                        public void onError(Exception e) {
                            goneOverlay();
                        }
                    }
            );
        } catch (Exception e) {
            // This catches failures thrown while the request is being started, so the overlay does
            // not stay visible.
            Log.e(TAG, e.getMessage(), e);
            goneOverlay();
        }
    }

    @Override
    public String getControlId() {
        return controlId;
    }

    @Override
    public void setControlId(String controlId) {
        this.controlId = controlId;
    }

    @Override
    public void setSViewListener(SViewListener listener) {
        // do nothing
    }

    @Override
    public void setVisible(boolean visible) {
        ViewUtils.setVisible(this, visible);
    }

    protected void renderList(List<CommunityResponse> value) {
        // The count is shown as a toast, so three responses give "3 items loaded.", and then any
        // previous adapter is replaced with one over the new list.
        Toast.makeText(getContext(), value.size() + " items loaded.", Toast.LENGTH_LONG).show();
        ResponseArrayAdapter adapter = new ResponseArrayAdapter(getContext(), value);
        listView.setAdapter(adapter);
    }

    public void setRequestor(NewSnappiiRequestor requestor) {
        this.requestor = requestor;
    }

    private void showOverlay() {
        overlay.setVisibility(VISIBLE);
    }

    private void goneOverlay() {
        overlay.setVisibility(GONE);
    }

    /**
     * The requestor is set right after construction, before any setValue call can start a load.
     */
    public static SView createView(Context context, CommunityQuestionControl control, NewSnappiiRequestor requestor) {
        SQuestionView result = new SQuestionView(context, control);
        result.setRequestor(requestor);
        return result;
    }
}
