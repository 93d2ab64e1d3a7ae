/*
 * Shows the details of one scanned QR code and offers actions for it. setValue is the entry point.
 * For coupon contents it takes the coupon stored in the value, the one already held, or one
 * fetched through loadCoupon on a background thread, and showCoupon renders it with its buttons.
 * For other contents it shows the code's type and formatted text, and addButtons adds intent
 * buttons for browser, dialer, contacts, calendar, map and sharing. Redeeming calls the requestor
 * with a handler. Scanning to unlock starts the scanner activity, and onActivityResult reloads the
 * coupon only when the rescanned id matches the stored one.
 */
package com.solrafen.snappii.ui.view.qrscanner;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.CalendarContract;
import android.provider.ContactsContract;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.zxing.Result;
import com.google.zxing.client.android.history.HistoryItem;
import com.google.zxing.client.android.history.HistoryManager;
import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.application.activityresultbus.ActivityResultBus;
import com.solrafen.snappii.common.DrawableManager;
import com.solrafen.snappii.config.Config;
import com.solrafen.snappii.config.controls.ScannerDetailControl;
import com.solrafen.snappii.config.controls.SnappiiFrame;
import com.solrafen.snappii.interfaces.AsyncHandler;
import com.solrafen.snappii.interfaces.SViewListener;
import com.solrafen.snappii.network.NewSnappiiRequestor;
import com.solrafen.snappii.network.transferobjects.QRCodeCoupon;
import com.solrafen.snappii.ui.listeners.UserInputListener;
import com.solrafen.snappii.ui.view.SBundle;
import com.solrafen.snappii.ui.view.SCanBeChanged;
import com.solrafen.snappii.ui.view.SView;
import com.solrafen.snappii.ui.view.WaitActivityResult;
import com.solrafen.snappii.ui.view.styled.SystemButton;
import com.solrafen.snappii.utils.QRCodeUtils;
import com.solrafen.snappii.utils.StylingUtils;
import com.solrafen.snappii.utils.Utils;
import com.solrafen.snappii.utils.ViewUtils;
import com.solrafen.snappii.utils.scanner.ScannerIntentBuilder;
import com.solrafen.snappii.values.SScannerDetailValue;
import com.xfusion_media.oregon_athletics.R;

import java.io.IOException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 * Acts as an editable control (SCanBeChanged), a value view (SView) and a receiver of activity
 * results (WaitActivityResult) routed back to it by its control id.
 */
public class SQRCodeDetailsView extends RelativeLayout implements SCanBeChanged, SView<SScannerDetailValue>, WaitActivityResult {
    public static final String TAG = SQRCodeDetailsView.class.getSimpleName();

    /**
     * Starts as DUMMY, so setValue can call wantReceive and onValueChanged without a null check.
     */
    private SViewListener sViewListener = SViewListener.DUMMY;

    /**
     * Read by showCoupon (isNotShowActions) without a null check, and by the scan button
     * (isUseFrontCamera) with one; setValue stores it before any coupon is shown.
     */
    private SScannerDetailValue value;

    private SnappiiFrame frame;
    private String controlId;

    private Activity activity;
    private UserInputListener userInputListener;

    private TextView title;
    private TextView text;
    private LinearLayout buttonsContainer;

    private NewSnappiiRequestor requestor;

    /**
     * Shared by setValue and loadCoupon; setValue keeps it across calls only while the value's
     * content equals the coupon's content.
     */
    private QRCodeCoupon coupon;

    /**
     * The context must be an Activity and controlId must name a ScannerDetailControl in the
     * config, because both are cast without checks.
     */
    public SQRCodeDetailsView(Context context, String controlId, NewSnappiiRequestor requestor) {
        super(context);

        Config config = SnappiiApplication.getConfig();

        Typeface typeFace = StylingUtils.getAppTypeFace();

        this.requestor = requestor;

        this.controlId = controlId;

        ScannerDetailControl control = (ScannerDetailControl) config.getControlById(controlId);
        frame = control.getFrame();

        // The Activity is needed for the layout inflater, for startActivityForResult in the scan
        // button and for the history manager.
        activity = (Activity) getContext();

        (activity).getLayoutInflater().inflate(R.layout.qr_code_details, this, true);

        title = (TextView) findViewById(R.id.qr_code_label_text);
        title.setTextColor(SnappiiApplication.getAppTheme().getForegroundColor());
        title.setTypeface(typeFace);

        text = (TextView) findViewById(R.id.qr_code_text);
        text.setTextColor(SnappiiApplication.getAppTheme().getForegroundColor());
        // With autoLink set to ALL and LinkMovementMethod, web addresses, phone numbers, emails
        // and map addresses in the shown text become tappable.
        text.setLinksClickable(true);
        text.setClickable(true);
        text.setMovementMethod(LinkMovementMethod.getInstance());
        text.setAutoLinkMask(Linkify.ALL);
        text.setTypeface(typeFace);
        // Holds the action buttons; showCoupon clears it before adding new ones.
        buttonsContainer = (LinearLayout) findViewById(R.id.qr_code_buttons);
    }

    /**
     * Retrieve information about couponId from the server and generate qr-code coupon
     */
    private QRCodeCoupon getQrCodeCoupon(String content) {
        // Runs on the loadCoupon background thread. With no handler, the string returned by
        // scanCoupon is used as the server answer.
        String couponId = QRCodeUtils.getQRCodeIdFromUrl(content);
        String response = null;
        try {
            response = requestor.scanCoupon(couponId, "1", null);
        } catch (Exception exc) {
            // On failure the response stays null and is still passed to updateHistory and to the
            // parser below.
            Log.e(TAG, exc.toString());
        }

        // Writes the answer into scan history before parsing, so the history entry gets the raw
        // response even when it is not a valid coupon.
        updateHistory(content, response);

        // Parses the raw server answer into a coupon object.
        return QRCodeCoupon.getCouponFromString(response);
    }

    /**
     * Asks the server for the coupon off the main thread, then shows it. A null coupon means the
     * request or parsing failed; the view then keeps what it showed before.
     */
    private void loadCoupon(final String content) {
        new AsyncTask<Void, Void, QRCodeCoupon>() {
            @Override
            protected QRCodeCoupon doInBackground(Void... params) {
                return getQrCodeCoupon(content);
            }

            @Override
            protected void onPostExecute(QRCodeCoupon result) {
                if (result != null) {
                    coupon = result;
                    showCoupon(result);
                }
            }
        }.execute();
    }

    /**
     * Rebuilds the whole history list each call and attaches the response to the first entry whose
     * text equals content. If no entry matches, nothing is stored.
     */
    private void updateHistory(String content, String response) {
        HistoryManager historyManager = new HistoryManager(activity);

        List<HistoryItem> historyItems = historyManager.buildHistoryItems();
        for (HistoryItem historyItem : historyItems) {
            Result hir = historyItem.getResult();
            if (content.equals(hir.getText())) {
                historyManager.addHistoryItemDetails(historyItem.getResult().getText(), response);
                break;
            }
        }
    }

    /**
     * Adds nothing for a redeemed coupon, where getRedeemed is "1". Otherwise it adds a redeem
     * button when scansToUnlock is exactly 0, and a scan button for any other count. For example,
     * scansToUnlock 3 gives the scan button.
     */
    private void addCouponButtons(LinearLayout container, final QRCodeCoupon oldCoupon) {
        if (!"1".equals(oldCoupon.getRedeemed())) {
            if (oldCoupon.getScansToUnlock() == 0) {
                SystemButton redeemCoupon = createButton(Utils.getLocalString("QRCodeRedeemCouponAction", "Redeem Coupon"), new android.view.View.OnClickListener() {
                    public void onClick(android.view.View v) {
                        try {
                            // A confirmation dialog that cannot be cancelled by back or outside
                            // touch must be answered before the redeem request is sent.
                            final AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                            builder.setMessage(Utils.getLocalString("RedeemCouponMessage"))
                                    .setCancelable(false)
                                    .setPositiveButton(Utils.getLocalString("yesButton"), new DialogInterface.OnClickListener() {
                                        public void onClick(final DialogInterface dialog, int id) {
                                            try {
                                                //get coupon id from content
                                                final String content = oldCoupon.getContent();
                                                String couponId = QRCodeUtils.getQRCodeIdFromUrl(content);
                                                // This overload takes a handler, so the answer
                                                // arrives through onSuccess or onError rather than
                                                // as a return value.
                                                requestor.scanCoupon(couponId, "1", new AsyncHandler<String>() {
                                                    @Override
                                                    public void onSuccess(String response) {
                                                        // Stores the answer in history first, as
                                                        // getQrCodeCoupon does, then re-renders the coupon,
                                                        // which clears and rebuilds the buttons.
                                                        updateHistory(content, response);
                                                        QRCodeCoupon updatedCoupon = QRCodeCoupon.getCouponFromString(response);
                                                        // An answer that is no coupon keeps the
                                                        // old view, as a failed request does.
                                                        if (updatedCoupon != null) {
                                                            showCoupon(updatedCoupon);
                                                        }
                                                    }

                                                    @Override
                                                    public void onError(Exception exc) {
                                                        Log.e(TAG, "On redeem coupon button", exc);
                                                        // On error the dialog is closed and the coupon view
                                                        // stays unchanged.
                                                        dialog.dismiss();
                                                    }
                                                });
                                            } catch (IOException e) {
                                                Log.e(TAG, "On redeem coupon button", e);
                                            }
                                        }
                                    }).setNegativeButton(Utils.getLocalString("noButton"),
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            // Declining closes the dialog without any request.
                                            dialog.cancel();
                                        }
                                    });

                            AlertDialog alert = builder.create();
                            alert.show();
                        } catch (Exception exc) {
                            Log.e(TAG, "On redeem coupon", exc);
                        }
                    }
                });
                container.addView(redeemCoupon);
            } else {
                SystemButton scanButton = createButton(Utils.getLocalString("QRCodeScanAction", "Scan QR Code Image"),
                        new android.view.View.OnClickListener() {
                            @Override
                            public void onClick(android.view.View v) {
                                // Opens the scanner in QR mode, using the front camera only when
                                // the current value asks for it.
                                ScannerIntentBuilder intentBuilder = new ScannerIntentBuilder(getContext()).qrMode();
                                if (value != null && value.isUseFrontCamera()) {
                                    intentBuilder.useFrontCamera();
                                }

                                String content = oldCoupon.getContent();
                                String couponId = QRCodeUtils.getQRCodeIdFromUrl(content);
                                Bundle bundle = new Bundle();
                                // Stores the coupon id under QR_CODE_ID so onActivityResult can
                                // check that the next scan is the same coupon.
                                bundle.putString("QR_CODE_ID", couponId);
                                SBundle sb = new SBundle(getControlId());
                                sb.setBundle(bundle);
                                // The request code is generated from an SBundle carrying this
                                // control's id and the stored id, which is how the result later
                                // finds this view.
                                int requestCode = ActivityResultBus.getInstance().generateRequestCode(sb);
                                activity.startActivityForResult(intentBuilder.build(), requestCode);
                            }
                }
                );
                container.addView(scanButton);
            }
        }
    }

    /**
     * The URL and phone buttons take their target from the parsed data map and fall back to the
     * whole content for plain URL or PHONE codes. The browser, image and share buttons are added
     * only for non-coupon contents.
     */
    private void addButtons(LinearLayout buttonsContainer, QRCodeUtils.QRCodeType type, String content) {
        boolean isCoupon = QRCodeUtils.isCoupon(content);
        Map<String, String> data = QRCodeUtils.parseContent(content);

        String url = data.get("URL");
        // A code whose type is URL but has no URL key is itself the address, so the full content
        // is opened.
        if (StringUtils.isBlank(url) && type == QRCodeUtils.QRCodeType.URL) {
            url = content;
        }

        if (!isCoupon && StringUtils.isNotBlank(url)) {
            final String finalUrl = url;
                SystemButton btnViewBrowser = createButton("View in Browser", new android.view.View.OnClickListener() {
                    public void onClick(android.view.View v) {
                        Intent intent = new Intent(Intent.ACTION_VIEW).setData(Uri.parse(finalUrl));
                        getContext().startActivity(intent);
                    }
                });
                buttonsContainer.addView(btnViewBrowser);
        }

        String tel = data.get("TEL");
        // The same fallback applies to phone codes: the whole content becomes the number when no
        // TEL key exists.
        if (StringUtils.isBlank(tel) && type == QRCodeUtils.QRCodeType.PHONE) {
            tel = content;
        }

        if (StringUtils.isNotBlank(tel)) {
            // Adding the tel: scheme lets ACTION_VIEW hand the number to the dialer.
            final String finalUrl = "tel:" + tel;
                SystemButton btnCall = createButton("Call", new android.view.View.OnClickListener() {
                    public void onClick(android.view.View v) {
                        Intent intent = new Intent(Intent.ACTION_VIEW).setData(Uri.parse(finalUrl));
                        getContext().startActivity(intent);
                    }
                });
                buttonsContainer.addView(btnCall);
        }

        if (!isCoupon) {
            SystemButton btnShowQRCode = createButton("Show QR Code Image",
                    new android.view.View.OnClickListener() {
                        public void onClick(android.view.View v) {
                            // The image address carries the URL-encoded content as a query value,
                            // and the DrawableManager loads it into the dialog's image on a
                            // separate thread.
                            String url = "http://chart.apis.google.com/chart?cht=qr&chs=500x500&chld=L&choe=UTF-8&chl=" + URLEncoder.encode(content);


                            Dialog dialog = new Dialog(getContext());
                            dialog.setContentView(R.layout.image_dialog_layout);
                            dialog.setTitle("QR Code");

                            ImageView image = (ImageView) dialog.findViewById(R.id.image);

                            DrawableManager dm = SnappiiApplication.getInstance().getDrawableManager();
                            dm.fetchDrawableOnThread(url, image);

                            dialog.setCancelable(true);
                            dialog.show();
                        }
                    });
            buttonsContainer.addView(btnShowQRCode);

            SystemButton shareByEmail = createButton("Share by Email", new android.view.View.OnClickListener() {
                        public void onClick(android.view.View v) {
                            // Shares the same image address as plain text through the system
                            // chooser.
                            String html = "Download this QR code: http://chart.apis.google.com/chart?cht=qr&chs=500x500&chld=L&choe=UTF-8&chl="
                                    + URLEncoder.encode(content);

                            Intent sharingIntent = new Intent(Intent.ACTION_SEND);
                            sharingIntent.setType("text/plain");
                            sharingIntent.putExtra(Intent.EXTRA_TEXT, html);
                            getContext().startActivity(Intent.createChooser(sharingIntent, "Share using"));
                        }
            });
            buttonsContainer.addView(shareByEmail);
        }

        // Shown when a phone number exists or the code is a contact. The fields come from the
        // parsed keys N, TEL, EMAIL, ORG, NOTE and ADR, and absent keys give null extras.
        if (StringUtils.isNotBlank(tel) || type == QRCodeUtils.QRCodeType.CONTACT) {
                SystemButton btnAddToContact = createButton("Add to Contacts", new android.view.View.OnClickListener() {
                    public void onClick(android.view.View v) {
                        Intent i = new Intent(android.content.Intent.ACTION_INSERT);
                        i.setType("vnd.android.cursor.dir/contact");
                        i.putExtra(ContactsContract.Intents.Insert.NAME, data.get("N"));
                        i.putExtra(ContactsContract.Intents.Insert.PHONE, data.get("TEL"));
                        i.putExtra(ContactsContract.Intents.Insert.EMAIL, data.get("EMAIL"));
                        i.putExtra(ContactsContract.Intents.Insert.COMPANY, data.get("ORG"));
                        i.putExtra(ContactsContract.Intents.Insert.NOTES, data.get("NOTE"));
                        i.putExtra(ContactsContract.Intents.Insert.POSTAL, data.get("ADR"));

                        getContext().startActivity(i);
                    }
                });
                buttonsContainer.addView(btnAddToContact);

        }

        if (type == QRCodeUtils.QRCodeType.EVENT) {
                SystemButton btnAddEvent = createButton("Add Event", new android.view.View.OnClickListener() {
                    public void onClick(android.view.View v) {
                        try {
                            SimpleDateFormat sdf;
                            // An all-day event is parsed with a date-only pattern. Any other event
                            // uses a pattern with a literal T between date and time and a literal
                            // Z at the end.
                            if (data.get("allDays").equals("true")) {
                                sdf = new SimpleDateFormat("yyyyMMdd");
                            } else {
                                sdf = new SimpleDateFormat("yyyyMMdd'T'HHmmss'Z'");
                            }

                            Date startDate = sdf.parse(data.get("DTSTART"));
                            // Without DTEND the event ends when it starts.
                            Date endDate = data.get("DTEND") != null ? sdf.parse(data.get("DTEND")) : startDate;
                            Intent intent = new Intent(Intent.ACTION_EDIT);
                            intent.setType("vnd.android.cursor.item/event");
                            intent.putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, startDate.getTime());
                            intent.putExtra(CalendarContract.EXTRA_EVENT_ALL_DAY, Boolean.parseBoolean(data.get("allDays")));

                            intent.putExtra(CalendarContract.EXTRA_EVENT_END_TIME, endDate.getTime());
                            intent.putExtra(CalendarContract.Events.TITLE, data.get("SUMMARY"));
                            intent.putExtra(CalendarContract.Events.EVENT_LOCATION, data.get("LOCATION"));

                            getContext().startActivity(intent);
                        } catch (Exception exc) {
                            Log.e(TAG, "On qr code event action", exc);
                        }
                    }
                });
                buttonsContainer.addView(btnAddEvent);
        }

        if (type == QRCodeUtils.QRCodeType.GEO) {
            // For geo codes the whole content is used as the URI, so ACTION_VIEW passes it to a
            // map app.
            final String geo = content;
                SystemButton buttonShowMap = createButton("Show on Map", new android.view.View.OnClickListener() {
                    public void onClick(android.view.View v) {
                        Intent intent = new Intent(android.content.Intent.ACTION_VIEW).setData(Uri.parse(geo));
                        getContext().startActivity(intent);
                    }
                });
                buttonsContainer.addView(buttonShowMap);
        }
    }

    /**
     * Gives every action button full width, wrapped height and a 5-pixel margin on each side.
     */
    private SystemButton createButton(String text, OnClickListener listener) {
        SystemButton button = new SystemButton(getContext());
        button.setText(text);
        button.setOnClickListener(listener);

        LinearLayout.LayoutParams linearParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        linearParams.setMargins(5, 5, 5, 5);
        button.setLayoutParams(linearParams);
        return button;
    }


    /**
     * Clears the buttons first so repeated calls, for example after a redeem, do not stack
     * duplicates. The text is built as HTML, which is why line breaks are written as br tags.
     */
    private void showCoupon(final QRCodeCoupon coupon) {
        buttonsContainer.removeAllViews();
        title.setText("COUPON");
        StringBuilder builder = new StringBuilder();
        if ("1".equals(coupon.getRedeemed())) {
            builder.append(Utils.getLocalString("CouponRedeemedText", "You have redeemed this coupon!"));
        } else {
            // For example, scanCount 2 and scansToUnlock 3 show both counts. With scansToUnlock 0,
            // the tag (if any) and the decoded content are shown instead.
            int scansCount = coupon.getScanCount();
            int scansToUnlock = coupon.getScansToUnlock();

            if (scansToUnlock > 0) {
                builder.append(Utils.getLocalString("CouponNumberOfScansText", "Number of times you have scanned the coupon"))
                        .append(": ").append(scansCount).append("<br/><br/>");
                builder.append(Utils.getLocalString("CouponNumberOfScansToUnlockText", "Number of scans needed to unlock")).append(": ").append(scansToUnlock).append("<br/><br/>");
            } else {
                String couponTag = coupon.getTag();
                if (StringUtils.isNotBlank(couponTag)) {
                      builder.append(coupon.getTag()).append("<br/>");
                }

                builder.append(QRCodeUtils.toString(coupon.getDecodedContent())).append("<br/>");
            }
        }

        text.setText(Html.fromHtml(builder.toString()));

        // The value can hide all actions; here it is read without a null check.
        if (!value.isNotShowActions()) {
            addCouponButtons(buttonsContainer, coupon);
        }
    }




    /**
     * WaitActivityResult methods implementation
     */
    @Override
    public boolean onActivityResult(SBundle bundle) {
        // Handles only results for this control id, and only RESULT_OK; cancelled or other results
        // are ignored.
        if (controlId.equals(bundle.getControlId())) {
            switch (bundle.getResultCode()) {
                case Activity.RESULT_OK: {
                    if (userInputListener != null) {
                        // Tells the listener that the user acted before the scan is checked.
                        userInputListener.onUserInput();
                    }
                    String contents = bundle.getData().getStringExtra("SCAN_RESULT");

                    // The id stored by the scan button, or empty if it is missing.
                    String oldCouponId = bundle.getBundle().getString("QR_CODE_ID", "");
                    String couponId = QRCodeUtils.getQRCodeIdFromUrl(contents);

                    // A new scan reloads the coupon only if it is the same coupon. A null id or a
                    // different id shows an error alert instead.
                    if (couponId != null && couponId.equals(oldCouponId)) {
                        loadCoupon(contents);
                    } else {
                        Utils.showAlertMessage(Utils.getLocalString("couponScanErrorTitle"), getContext());
                    }

                }
                break;
            }
        }

        // Always reports false, whatever was handled.
        return false;
    }

    /**
     * SCanBeChanged methods implementation
     */
    @Override
    public void setUserInputListener(UserInputListener userInputListener) {
        // Called on each successful scan result.
        this.userInputListener = userInputListener;
    }

    @Override
    public String getControlId() {
        return controlId;
    }

    @Override
    public void setControlId(String controlId) {
        // Changing the id changes which activity results onActivityResult accepts.
        this.controlId = controlId;
    }

    /**
     * SView methods implementation
     */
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
        // Visibility is read and set through ViewUtils on this layout itself.
        return ViewUtils.isVisible(this);
    }

    @Override
    public void setVisible(boolean visible) {
        ViewUtils.setVisible(this, visible);
    }

    @Override
    public void setSViewListener(SViewListener sViewListener) {
        this.sViewListener = sViewListener;
    }

    @Override
    public SScannerDetailValue getValue() {
        return this.value;
    }

    @Override
    public void setValue(SScannerDetailValue value) {
        // The listener is notified before anything is rendered, and it also hears about null
        // values.
        this.value = value;

        if (sViewListener.wantReceive()) {
            sViewListener.onValueChanged(this);
        }

        if (value != null) {
            // Null values are stored but render nothing, so the old display remains.
            boolean isCoupon = QRCodeUtils.isCoupon(value.getContent());
            if (isCoupon) {
                // The coupon field survives across setValue calls, for the same code only.
                if (coupon != null && !value.getContent().equals(coupon.getContent())) {
                    coupon = null;
                }
                String sc = value.getCoupon();
                // A coupon string saved in the value overrides the held coupon. Only when neither
                // exists is the server asked.
                if (StringUtils.isNotBlank(sc)) {
                    coupon = QRCodeCoupon.getCouponFromString(sc);
                }
                if (coupon == null) {
                    loadCoupon(value.getContent());
                }
            }

            // The type is worked out for both paths but only used when the content is not a
            // coupon.
            QRCodeUtils.QRCodeType type = QRCodeUtils.getType(value.getContent());
            if (isCoupon) {
                // Without a coupon yet, loadCoupon shows it once the server answers
                if (coupon != null) {
                    showCoupon(coupon);
                }
            } else {
                // For non-coupons, the title shows the code type's name and the text shows the
                // formatted content.
                title.setText(type.toString());
                text.setText(Html.fromHtml(QRCodeUtils.toString(value.getContent())));
                if (!value.isNotShowActions()) {
                    addButtons(buttonsContainer, type, value.getContent());
                }
            }
        }
    }
}
