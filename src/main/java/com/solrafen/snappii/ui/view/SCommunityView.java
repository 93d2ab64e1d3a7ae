/*
 * Shows a scrolling list of community questions that it fetches page by page through the
 * requestor, plus an Ask button and a full-size progress overlay. createView builds the view,
 * reads the first-open flag, sets the requestor and calls loadQuestions. loadQuestions puts in a
 * fresh adapter, resets the page to 0 and loads the first page through loadMore; renderList fills
 * the list, and the server's total is kept for paging. Scrolling to the end loads further pages
 * through the same loadMore, and the shared loading flag and overlay keep these requests from
 * overlapping. Tapping a question pushes a form value carrying that question's id and text to the
 * form manager.
 */
package com.solrafen.snappii.ui.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.common.BaseAsyncHandler;
import com.solrafen.snappii.config.UserLoginInfo;
import com.solrafen.snappii.config.controls.CommunityControl;
import com.solrafen.snappii.config.controls.DataType;
import com.solrafen.snappii.config.controls.SnappiiFrame;
import com.solrafen.snappii.interfaces.AsyncHandler;
import com.solrafen.snappii.interfaces.SViewListener;
import com.solrafen.snappii.network.NewSnappiiRequestor;
import com.solrafen.snappii.network.transferobjects.CommunityQuestion;
import com.solrafen.snappii.network.transferobjects.CommunityQuestionsResult;
import com.solrafen.snappii.ui.adapters.QuestionArrayAdapter;
import com.solrafen.snappii.ui.fragments.AddQuestionFragment;
import com.solrafen.snappii.ui.view.styled.SystemButton;
import com.solrafen.snappii.utils.DateTimeUtils;
import com.solrafen.snappii.utils.PreferenceManager;
import com.solrafen.snappii.utils.Utils;
import com.solrafen.snappii.utils.ViewUtils;
import com.solrafen.snappii.values.SFormValue;
import com.solrafen.snappii.values.SQuestionsValue;
import com.solrafen.snappii.values.SResponseValue;
import com.xfusion_media.oregon_athletics.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.apache.commons.lang3.StringUtils;

public class SCommunityView extends RelativeLayout implements AdapterView.OnItemClickListener, SView<SQuestionsValue> {

    private static final String TAG = SCommunityView.class.getName();

    private ListView listView;
    private QuestionArrayAdapter adapter;
    private SQuestionsValue value;
    private String controlId;
    private NewSnappiiRequestor requestor;
    /**
     * Zero-based index of the page last requested; the first load uses 0.
     */
    private int page = 0;
    private int pageSize = 10;
    /**
     * Total count reported by the server for the first page. It stays 0 until that load succeeds,
     * so scrolling cannot request more pages before then.
     */
    private int totalQuestions = 0;
    /**
     * Set by loadMore before a request and cleared in both of its callbacks, so only one page
     * request runs at a time.
     */
    private boolean loading = false;
    private View overlay;
    /**
     * Set from preferences in createView; while true, renderList shows the explanation dialog.
     */
    private boolean isFirstTimeOpened = true;
    private Activity activity;
    private SnappiiFrame frame;

    /**
     * The context is cast to Activity, so any other Context throws ClassCastException. The
     * requestor is not set here; createView supplies it before the first load.
     */
    public SCommunityView(Context context, final CommunityControl control) {
        super(context);
        this.activity = (Activity) context;
        this.controlId = control.getControlId();
        this.frame = control.getFrame();
        activity.getLayoutInflater().inflate(R.layout.community_layout, this, true);
        listView = (ListView) findViewById(R.id.list);
        listView.setOnItemClickListener(this);
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, final int visibleItemCount, final int totalItemCount) {
                // Fires when the last visible row reaches the end of the list. For example, with
                // first=5, visible=5 and total=10, 5+5 >= 10 holds.
                if (firstVisibleItem + visibleItemCount >= totalItemCount) {
                    // onScroll is called repeatedly, and the loading flag stops a second request
                    // while one is in flight. For example, 10 rows shown of 23 in total loads page
                    // 1.
                    if (adapter != null && adapter.getCount() < totalQuestions && !loading) {
                        // The page is advanced before the request and stepped back if the load
                        // fails, so the next scroll asks for the same page again.
                        page++;
                        loadMore(new AsyncHandler<CommunityQuestionsResult>() {
                            @Override
                            public void onSuccess(final CommunityQuestionsResult result) {
                                // Appends to the rows already shown, unlike renderList, which
                                // replaces them.
                                adapter.addQuestions(result.getQuestions());
                            }

                            @Override
                            public void onError(Exception e) {
                                page--;
                            }
                        });
                    }
                }
            }
        });
        final SystemButton btnSend = (SystemButton) findViewById(R.id.button_question);
        btnSend.setVisibility(control.getDisableAddDiscussions() ? GONE : VISIBLE);
        btnSend.setText(Utils.getLocalString("askButton", "Ask"));
        btnSend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final UserLoginInfo userInfo = SnappiiApplication.getInstance().getUserInfo();
                // A null user info and EMPTY_USER both count as signed out, so a message dialog is
                // shown instead of the question form.
                if (userInfo == null || userInfo == UserLoginInfo.EMPTY_USER) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                    builder.setMessage(Utils.getLocalString("loginFieldsHeader"))
                            .setPositiveButton(Utils.getLocalString("okButton"), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.cancel();
                                }
                            });
                    AlertDialog alert = builder.create();
                    alert.show();
                } else {
                    // Once a question is added, the runnable reloads everything from page 0.
                    new AddQuestionFragment(requestor, new Runnable() {
                        @Override
                        public void run() {
                            loadQuestions();
                        }
                    }).show(activity.getFragmentManager(), "question");
                }
            }
        });
        // The overlay is inflated unattached and then added last at full size, so it is drawn
        // above the list and the button. Being focusable in touch mode lets it take focus while it
        // is visible.
        overlay = ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                .inflate(R.layout.progress_overlay, this, false);
        overlay.setFocusableInTouchMode(true);
        overlay.setVisibility(GONE);
        addView(overlay, new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
    }

    public SnappiiFrame getFrame() {
        return frame;
    }

    public void setFrame(SnappiiFrame frame) {
        this.frame = frame;
    }

    public boolean isVisible() {
        return ViewUtils.isVisible(this);
    }

    @Override
    public SQuestionsValue getValue() {
        return value;
    }

    @Override
    public void setValue(SQuestionsValue value) {
        //ignore
    }

    @Override
    public String getControlId() {
        return this.controlId;
    }

    @Override
    public void setControlId(String controlId) {
        this.controlId = controlId;
    }

    @Override
    public void setSViewListener(SViewListener listener) {
        //ignore
    }

    @Override
    public void setVisible(boolean isVisible) {
        ViewUtils.setVisible(this, isVisible);
    }

    /**
     * Shows a toast with the row count, then shows the explanation dialog if the list is empty or
     * this is the first open, and finally replaces the adapter's contents.
     */
    protected void renderList(List<CommunityQuestion> value) {

        String message = value.size() + " items loaded.";
        Toast.makeText(getContext(), message, Toast.LENGTH_LONG).show();

        String initialMessage;
        String initialTitle;
        if (value.isEmpty() || isFirstTimeOpened) {
            // The control is looked up again by id, and the result is cast to CommunityControl.
            // Its configured message and title each fall back to a localized string when empty.
            final CommunityControl config = (CommunityControl) SnappiiApplication.getConfig().getControlById(controlId);

            initialMessage = config.getExplainCommunityMessage();
            if (StringUtils.isEmpty(initialMessage)) {
                initialMessage = Utils.getLocalString("initialDiscussionExplanationMessage");
            }
            initialTitle = config.getExplainCommunityTitle();
            if (StringUtils.isEmpty(initialTitle)) {
                initialTitle = Utils.getLocalString("initialDiscussionExplanationTitle");
            }
            AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
            builder.setMessage(initialMessage).setTitle(initialTitle)
                    .setPositiveButton(Utils.getLocalString("okButton", "OK"), null);
            builder.show();
        }

        adapter.setQuestions(value);

    }

    public void setRequestor(NewSnappiiRequestor requestor) {
        this.requestor = requestor;
    }

    /**
     * The order matters: isFirstTimeOpened must be set before loadQuestions because renderList
     * reads it, and the requestor must be set because loadMore calls it straight away.
     */
    public static SView createView(Context context, CommunityControl communityControl, NewSnappiiRequestor requestor) {
        SCommunityView communityView = new SCommunityView(context, communityControl);
        communityView.isFirstTimeOpened = isFirstTimeOpenTab();
        communityView.setRequestor(requestor);
        communityView.loadQuestions();
        return communityView;
    }

    private static boolean isFirstTimeOpenTab() {
        return PreferenceManager.getInstance().isCommunityTabFirstOpened();
    }

    // Converts the GMT dates sent by the server into local date-time strings.
    private void fixDateTime(List<CommunityQuestion> communityQuestions) {
        // Parses month/day/year times on a 12-hour clock with an AM/PM marker, as GMT. Locale.US
        // lets the marker parse whatever the device locale is.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("M/d/yyyy h:m:s a", Locale.US);
        simpleDateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
        for (CommunityQuestion question : communityQuestions) {
            try {
                Date date = simpleDateFormat.parse(question.getDate());
                question.setDate(DateTimeUtils.formatDateToLocalString(date, DataType.DATETIME));
            } catch (ParseException e) {
                // An unparseable date is logged and left as the server sent it, and the loop goes
                // on to the next question.
                Log.e(TAG, e.getMessage());
            }
        }
    }

    /**
     * Shows the overlay, marks loading, and asks the requestor for the current page. Exceptions
     * thrown synchronously by getQuestions get the same cleanup and error callback as asynchronous
     * failures.
     */
    private void loadMore(final AsyncHandler<CommunityQuestionsResult> afterLoad) {
        showOverlay();
        try {
            loading = true;
            requestor.getQuestions(page, new BaseAsyncHandler<CommunityQuestionsResult>() {
                @Override
                public void onSuccess(CommunityQuestionsResult result) {
                    // Dates are converted before afterLoad runs, so the adapter only ever receives
                    // local strings.
                    fixDateTime(result.getQuestions());
                    afterLoad.onSuccess(result);
                    // On success, loading is cleared only after afterLoad has run.
                    loading = false;
                    goneOverlay();
                }

                @Override
                public void onError(Exception e) {
                    loading = false;
                    goneOverlay();
                    afterLoad.onError(e);
                }
            });
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
            goneOverlay();
            loading = false;
            afterLoad.onError(e);
        }
    }

    /**
     * A new adapter discards every row shown so far. On error the list stays empty and
     * totalQuestions keeps its previous value.
     */
    private void loadQuestions() {
        adapter = new QuestionArrayAdapter(getContext());
        listView.setAdapter(adapter);
        page = 0;
        loadMore(new AsyncHandler<CommunityQuestionsResult>() {
            @Override
            public void onSuccess(final CommunityQuestionsResult result) {
                renderList(result.getQuestions());
                // Set after renderList. The scroll listener compares the adapter count against
                // this value to decide whether more pages exist.
                totalQuestions = result.getTotal();
            }

            @Override
            public void onError(Exception e) {


            }
        });

    }

    private void showOverlay() {
        overlay.setVisibility(VISIBLE);
    }

    private void goneOverlay() {
        overlay.setVisibility(GONE);
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
        // Reads the row at position i from the list's current adapter.
        CommunityQuestion communityQuestion = (CommunityQuestion) listView.getAdapter().getItem(i);
        SResponseValue responseValue = new SResponseValue();
        // Sends a fixed "question-item" control id with the question id and text, inside a form
        // keyed by this view's control id.
        responseValue.setControlId("question-item");
        responseValue.setQuestionId(communityQuestion.getId());
        responseValue.setTextValue(communityQuestion.getText());
        SFormValue formValue = new SFormValue(getControlId());
        formValue.addControlValue(responseValue);
        SnappiiApplication.getFormManager().pushForm(formValue);
    }

}
