/*
 * Shows a screen control that lists QR codes in two tabs. One tab holds codes the server offers
 * for the app, loaded asynchronously; the other holds codes scanned on this device, read from the
 * ZXing history store. The control's configuration is looked up by control id in the constructor
 * and decides which tabs and actions appear. Tapping a row goes through showDetails, which either
 * fetches coupon data and shows it or pushes a scanner-detail form. A scan started from the app
 * menu comes back through onActivityResult, which reports it, opens its details and reopens the
 * scanned tab in edit mode.
 */
package com.solrafen.snappii.ui.view.qrscanner;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.zxing.Result;
import com.google.zxing.client.android.history.HistoryItem;
import com.google.zxing.client.android.history.HistoryManager;
import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.application.activityresultbus.ActivityResultBus;
import com.solrafen.snappii.config.controls.QRScannerButton;
import com.solrafen.snappii.config.controls.SnappiiFrame;
import com.solrafen.snappii.interfaces.AsyncHandler;
import com.solrafen.snappii.interfaces.SViewListener;
import com.solrafen.snappii.network.NewSnappiiRequestor;
import com.solrafen.snappii.network.transferobjects.QRCode;
import com.solrafen.snappii.network.transferobjects.QRCodeCoupon;
import com.solrafen.snappii.ui.CustomMenuItem;
import com.solrafen.snappii.ui.view.SBundle;
import com.solrafen.snappii.ui.view.SView;
import com.solrafen.snappii.ui.view.WaitActivityResult;
import com.solrafen.snappii.ui.view.WantToAppMenu;
import com.solrafen.snappii.ui.view.styled.SystemButton;
import com.solrafen.snappii.utils.DateTimeUtils;
import com.solrafen.snappii.utils.QRCodeUtils;
import com.solrafen.snappii.utils.StylingUtils;
import com.solrafen.snappii.utils.Utils;
import com.solrafen.snappii.utils.ViewUtils;
import com.solrafen.snappii.utils.scanner.ScannerIntentBuilder;
import com.solrafen.snappii.values.SFormValue;
import com.solrafen.snappii.values.SScannerDetailValue;
import com.solrafen.snappii.values.SValue;
import com.xfusion_media.oregon_athletics.R;

import java.io.IOException;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * Besides being an SView, it receives activity results as a WaitActivityResult and contributes a
 * Scan entry to the app menu as a WantToAppMenu.
 */
public class SQRScannerView extends RelativeLayout implements SView<SValue>, WaitActivityResult, WantToAppMenu {

    public static final String TAG = SQRScannerView.class.getSimpleName();
    private Activity activity;
    private NewSnappiiRequestor requestor;
    private ListView listView;

    /**
     * Modal progress dialog for the available-codes request; each call to showAvailableCodes
     * replaces it, and both request callbacks dismiss it.
     */
    private ProgressDialog dialog;

    /**
     * 0 means the available-codes list is showing and 1 means scanned history;
     * updateEditButtonState shows the edit button only when this is 1.
     */
    private int currentTab = 0;

    private SystemButton editButton;
    private SystemButton scannedButton;
    private SystemButton availableButton;
    /**
     * Shared by every HistoryItemAdapter built in showScannedCodes, so deletions made through an
     * adapter change the same history store.
     */
    private HistoryManager manager;

    private boolean notShowActions;
    /**
     * When false, both tab buttons are hidden and only scanned history can be shown.
     */
    private boolean loadQRCodeList;

    private String controlId;
    private SnappiiFrame frame;
    /**
     * Read by getCustomMenuItem to decide whether a Scan menu entry is offered.
     */
    private boolean showScanButton;
    /**
     * The context must be an Activity because it is cast to one. The layout is inflated into this
     * view before any findViewById call, because the lookups below need those children.
     */
    public SQRScannerView(Context context, String controlId, NewSnappiiRequestor requestor) {
        super(context);
        this.requestor = requestor;
        activity = (Activity) getContext();
        activity.getLayoutInflater().inflate(R.layout.qr_scanner_list_layout, this, true);

        this.controlId = controlId;
        // The control looked up for this id must be a QRScannerButton, or the cast throws
        // ClassCastException. Most settings are copied into fields once here, but the front-camera
        // flag is read again from config whenever it is needed.
        QRScannerButton button = (QRScannerButton) SnappiiApplication.getConfig().getControlById(controlId);
        frame = button.getFrame();
        showScanButton = button.getShowScanButton();
        loadQRCodeList = button.getLoadQRCodeLeft();
        notShowActions = button.getNotShowActions();



        manager = new HistoryManager(activity);

        StylingUtils.getAppTypeFace();
        scannedButton = (SystemButton) findViewById(R.id.codes_scanned_button);
        scannedButton.setText(Utils.getLocalString("scannedCodesButtonTitle", "Codes I Scanned"));
        scannedButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                showScannedCodes();
            }

        });

        availableButton = (SystemButton) findViewById(R.id.available_codes_button);
        availableButton.setText(Utils.getLocalString("appCodesButtonTitle", "Available Codes"));
        // Only the available button gets a listener, and only when the list is enabled. Otherwise
        // both buttons are hidden, so the user cannot switch tabs.
        if(loadQRCodeList) {
            availableButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    showAvailableCodes();
                }
            });
        }
        else{
            availableButton.setVisibility(GONE);
            scannedButton.setVisibility(GONE);
        }

        listView = (ListView) findViewById(R.id.scan_history_list);
        listView.setFocusable(false);
        listView.setFocusableInTouchMode(false);
        // The adapter is either a HistoryItemAdapter holding HistoryItem rows or a QRCodeAdapter
        // holding QRCode rows, so the item's type picks the path. A scanned coupon whose details
        // are already cached in history is shown from that cache without a server call.
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View childView, int position, long id) {
                Adapter adapter = adapterView.getAdapter();
                Object obj = adapter.getItem(position);
                if (obj instanceof HistoryItem) {
                    HistoryItem result = (HistoryItem) obj;
                    Result rawResult = result.getResult();
                    String qrCodeData = rawResult.getText();
                    if (QRCodeUtils.isCoupon(qrCodeData)) {
                        String couponData = result.getDisplayAndDetails();
                        if (StringUtils.isNotBlank(couponData)) {
                            showCouponJson(qrCodeData, couponData);
                        } else {
                            showDetails(qrCodeData);
                        }
                    } else {
                        showDetails(qrCodeData);
                    }
                } else if (obj instanceof QRCode) {
                    showDetails(((QRCode) obj).getContent());

                }
            }
        });
        // Editing applies only to scanned history; on the available tab the adapter is a
        // QRCodeAdapter and a tap does nothing.
        editButton = (SystemButton) findViewById(R.id.edit_button);
        editButton.setText(Utils.getLocalString("editButton", "Edit"));
        editButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                ListAdapter adapter = listView.getAdapter();
                if (adapter instanceof HistoryItemAdapter) {
                    toggleAdapterEditMode(adapter);
                }
            }
        });

        // currentTab is still 0 at this point, so the choice rests on loadQRCodeList alone: true
        // starts a network load of available codes, false shows scanned history.
        if (loadQRCodeList && (currentTab == 0)) {
            showAvailableCodes();
        } else {
            showScannedCodes();
        }

    }

    /**
     * Flips the adapter's flag, relabels the button, then calls notifyDataSetChanged so every row
     * redraws with or without its delete icon.
     */
    private void toggleAdapterEditMode(ListAdapter adapter) {
        boolean isEdit = !((HistoryItemAdapter) adapter).isEdit();
        ((HistoryItemAdapter) adapter).setEdit(isEdit);
        updateEditButtonState(isEdit);
        ((HistoryItemAdapter) adapter).notifyDataSetChanged();
    }

    /**
     * Builds a fresh HistoryManager just to ask whether any history exists. For example, on tab 0,
     * or on tab 1 with empty history, the button is hidden whatever isEdit is. Otherwise it reads
     * Done while editing and Edit when not.
     */
    private void updateEditButtonState(boolean isEdit) {
        if (currentTab == 1 && new HistoryManager(activity).hasHistoryItems()) {
            editButton.setVisibility(View.VISIBLE);
            editButton.setText(isEdit ? Utils.getLocalString("doneButton", "Done") : Utils.getLocalString("editButton", "Edit"));
        } else {
            editButton.setVisibility(View.GONE);
        }

    }

    /**
     * Builds a scanner intent limited to QR codes that also saves each scan to history, and uses
     * the front camera if the control's config asks for it. The request code comes from
     * ActivityResultBus for a bundle holding this control id, so the result returns to
     * onActivityResult, where the id is matched.
     */
    private void startScanner() {
        ScannerIntentBuilder builder = new ScannerIntentBuilder(getContext())
                .qrMode()
                .saveHistory();
        QRScannerButton button = (QRScannerButton) SnappiiApplication.getConfig().getControlById(controlId);
        if(button.isUseFrontCamera()) {
            builder.useFrontCamera();
        }
        SBundle sBundle = new SBundle(getControlId());
        int requestCode = ActivityResultBus.getInstance().generateRequestCode(sBundle);
        activity.startActivityForResult(builder.build(), requestCode);
    }

    /**
     * Non-coupon content needs no server call; a form holding one scanner-detail value with the
     * raw content is pushed directly.
     */
    private void showQRCoreDetails(String qrCodeData) {
        SScannerDetailValue  value = new SScannerDetailValue();
        value.setControlId("scanner-detail");
        value.setContent(qrCodeData);
        value.setNotShowActions(notShowActions);
        QRScannerButton button = (QRScannerButton) SnappiiApplication.getConfig().getControlById(controlId);
        value.setUseFrontCamera(button.isUseFrontCamera());
        SFormValue formValue = new SFormValue(getControlId());
        formValue.addControlValue(value);
        SnappiiApplication.getFormManager().pushForm(formValue);
    }



    /**
     * Switches to tab 0: disables its own button, enables the other, and hides the edit button
     * because currentTab is now 0. The list adapter is replaced only on success; on error the
     * dialog closes and the previous list stays.
     */
    private void showAvailableCodes() {
        currentTab = 0;
        availableButton.setEnabled(false);
        scannedButton.setEnabled(true);
        updateEditButtonState(false);
        dialog = ProgressDialog
                .show(getContext(), "", Utils.getLocalString("loadingLabel"), true);
        Integer appId = SnappiiApplication.getConfig().getAppDbId();
        String deviceId = Utils.getDeviceId();
        requestor.getQRCodes(appId, deviceId, new AsyncHandler<List<QRCode>>() {
            public void onSuccess(List<QRCode> result) {
                listView.setAdapter(new QRCodeAdapter(getContext(), result));
                dialog.dismiss();
            }

            public void onError(Exception e) {
                dialog.dismiss();
            }
        });
    }

    /**
     * Adapter for server-provided codes. Rows are read-only: the date and delete button are
     * hidden, and the value line shows the code's tag rather than its content.
     */
    public class QRCodeAdapter extends ArrayAdapter<QRCode> {
        public QRCodeAdapter(Context context, List<QRCode> users) {
            super(context, R.layout.qr_scan_history_item, users);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            SnappiiApplication.getConfig();
            Typeface customTypeface = StylingUtils.getAppTypeFace();
            int fondColor = SnappiiApplication.getAppTheme().getForegroundColor();

            if (convertView == null) {
                LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(R.layout.qr_scan_history_item, parent, false);
            }

            // Alternating row colours: even positions such as 0 and 2 use the list background, and
            // odd positions such as 1 and 3 use the alternate one.
            if (position % 2 == 0) {
                convertView.setBackgroundColor(SnappiiApplication.getAppTheme().getListBackgroundColor());
            } else {
                convertView.setBackgroundColor(SnappiiApplication.getAppTheme().getListAltBackgroundColor());
            }
            QRCode qrCode = getItem(position);
            String content = qrCode.getContent();

            TextView typeTitle = (TextView) convertView.findViewById(R.id.typeTitle);
            typeTitle.setTextColor(fondColor);
            typeTitle.setTypeface(customTypeface);

            // The "COUPON" label overrides the type name, but the icon below still comes from the
            // detected type.
            boolean isCoupon = QRCodeUtils.isCoupon(content);

            QRCodeUtils.QRCodeType type = QRCodeUtils.getType(content);
            typeTitle.setText(isCoupon ? "COUPON" : type.toString());

            ImageView typeIcon = (ImageView) convertView.findViewById(R.id.typeIcon);
            assignDescriptionIcon(typeIcon, type);

            TextView typeValueText = (TextView) convertView.findViewById(R.id.typeValue);
            typeValueText.setTypeface(customTypeface);
            typeValueText.setText(qrCode.getTag());
            typeValueText.setTextColor(fondColor);

            TextView dateText = (TextView) convertView.findViewById(R.id.date);
            dateText.setTypeface(customTypeface);
            dateText.setVisibility(View.GONE);
            dateText.setTextColor(fondColor);

            // Views may be recycled, so the delete button is hidden explicitly on every bind.
            View deleteButton = convertView.findViewById(R.id.removeButton);
            if (deleteButton != null) {
                deleteButton.setVisibility(View.GONE);
            }

            return convertView;
        }
    }


    private void showScannedCodes() {
        showScannedCodes(false);
    }

    /**
     * Each switch to tab 1 builds a new adapter from a fresh buildHistoryItems, so the list
     * reflects the current history, including new scans and deletions. Passing true keeps the
     * delete icons showing, as after a scan or a deletion.
     */
    private void showScannedCodes(boolean isEdit) {
        currentTab = 1;
        scannedButton.setEnabled(false);
        availableButton.setEnabled(true);
        HistoryItemAdapter historyItemAdapter = new HistoryItemAdapter(activity, manager);
        historyItemAdapter.setEdit(isEdit);
        listView.setAdapter(historyItemAdapter);
        updateEditButtonState(isEdit);
    }

    /**
     * Claims the result only when the bundle's control id matches this view. A matched result with
     * any code other than RESULT_OK, such as a cancel, is still claimed but does nothing.
     */
    @Override
    public boolean onActivityResult(SBundle sBundle) {
        boolean isMyControl = controlId.equals(sBundle.getControlId());
        if (isMyControl) {
            switch (sBundle.getResultCode()) {
                case Activity.RESULT_OK: {
                    // The scanned text and its barcode format name are read from the scanner's
                    // result intent extras.
                    String qrCodeData = sBundle.getData().getStringExtra("SCAN_RESULT");
                    String format = sBundle.getData().getStringExtra("SCAN_RESULT_FORMAT");
                    updateEditButtonState(false);
                    processQRCodeResult(qrCodeData, format);
                    break;
                }
            }
        }
        return isMyControl;
    }

    /**
     * Reports the scan to the server with the argument "1" and no callback; an IOException is only
     * logged, so details and history still appear. Details open only when the format is QR_CODE;
     * other formats just refresh the history list, which is then shown in edit mode.
     */
    public void processQRCodeResult(String qrCodeData, String format) {
        String qrCodeId = QRCodeUtils.getQRCodeIdFromUrl(qrCodeData);
        try {
            requestor.scanCoupon(qrCodeId, "1", null);
        } catch (IOException e) {
            Log.e(TAG, e.getMessage(), e);
        }
        if (format.equals("QR_CODE")) {
            showDetails(qrCodeData);
        }
        showScannedCodes(true);
    }

    /**
     * Coupons need a server fetch before anything is shown; other content goes straight to the
     * detail form.
     */
    private void showDetails(String qrCodeData) {
        if (QRCodeUtils.isCoupon(qrCodeData)) {
            showCouponDetails(qrCodeData);
        } else {
            showQRCoreDetails(qrCodeData);
        }
    }

    /**
     * Branches on the response text: empty shows the coupon scan error title; a "<html>" prefix is
     * rendered in a WebView alert; an "<error>" prefix is parsed as an XML error and its message
     * shown. Anything else is treated as coupon JSON.
     */
    private void showCouponJson(String qrCodeData, String result) {
        String couponJSON = result;
        if (StringUtils.isEmpty(couponJSON)) {
            Utils.showAlertMessage(Utils.getLocalString("couponScanErrorTitle"), getContext());
            return;
        }
        if (couponJSON.startsWith("<html>")) {
            AlertDialog.Builder alert = new AlertDialog.Builder(getContext());
            WebView wv = new WebView(getContext());
            wv.loadData(couponJSON, "text/html", "utf-8");
            wv.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            alert.setView(wv);

            alert.show();
        } else if (!couponJSON.startsWith("<error>")) {
            // store the coupon data with the matching history item

            HistoryManager manager = new HistoryManager(activity);
            // Caches the coupon data with the first history entry whose text equals the scanned
            // data. Later row taps and the row's value text then use getDisplayAndDetails without
            // refetching. If no entry matches, nothing is cached, but the form is still pushed.
            List<HistoryItem> items = manager.buildHistoryItems();
            for (HistoryItem item : items) {
                Result rawResult = item.getResult();
                if (qrCodeData.equals(rawResult.getText())) {
                    manager.addHistoryItemDetails(item.getResult().getText(), couponJSON);
                    break;
                }
            }
            // The detail form receives both the raw scanned content and the coupon JSON, along
            // with the actions flag.
            SFormValue formValue = new SFormValue(controlId);
            SScannerDetailValue value = new SScannerDetailValue();
            value.setControlId("scanner-detail");
            value.setContent(qrCodeData);
            value.setCoupon(couponJSON);
            value.setNotShowActions(notShowActions);
            formValue.addControlValue(value);
            SnappiiApplication.getFormManager().pushForm(formValue);

        } else {
            com.solrafen.snappii.utils.Error err = com.solrafen.snappii.utils.Error.GetErrorFromXML(couponJSON);
            Utils.showAlertMessage(err.getError(), getContext());
        }

    }

    /**
     * Extracts the coupon id from the scanned URL and requests it with the argument "0". Success
     * passes the response on to showCouponJson, and failure shows the exception message.
     * qrCodeData is final so the callback can use it.
     */
    private void showCouponDetails(final String qrCodeData) {
        String qrCodeId = QRCodeUtils.getQRCodeIdFromUrl(qrCodeData);
        requestor.getCoupon
                (qrCodeId, "0", new AsyncHandler<String>() {
                    @Override
                    public void onSuccess(String result) {
                        String couponJSON = result;
                        showCouponJson(qrCodeData, couponJSON);
                    }

                    @Override
                    public void onError(Exception e) {
                        Utils.showAlertMessage(e.getMessage(), getContext());
                    }
                });
    }

    /**
     * Lists a snapshot of history taken when the adapter is built; the edit flag decides whether
     * rows show delete icons. Deletions do not change this snapshot; showScannedCodes replaces the
     * adapter instead.
     */
    public class HistoryItemAdapter extends ArrayAdapter<HistoryItem> {
        private HistoryManager manager;
        private boolean edit;

        public HistoryItemAdapter(Context context, HistoryManager manager) {
            // The history list is built once here, at construction.
            super(context, R.layout.qr_scan_history_item, manager.buildHistoryItems());
            this.manager = manager;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            SnappiiApplication.getConfig();
            Typeface customTypeface = StylingUtils.getAppTypeFace();
            int fondColor = SnappiiApplication.getAppTheme().getForegroundColor();
            if (convertView == null) {
                LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(R.layout.qr_scan_history_item, parent, false);
            }

            if (position % 2 == 0) {
                convertView.setBackgroundColor(SnappiiApplication.getAppTheme().getListBackgroundColor());
            } else {
                convertView.setBackgroundColor(SnappiiApplication.getAppTheme().getListAltBackgroundColor());
            }
            HistoryItem item = getItem(position);

            String qrCodeData = item.getResult().getText();

            TextView typeTitle = (TextView) convertView.findViewById(R.id.typeTitle);
            QRCodeUtils.QRCodeType type = QRCodeUtils.getType(qrCodeData);
            boolean isCoupon = QRCodeUtils.isCoupon(qrCodeData);
            typeTitle.setText(isCoupon ? "COUPON" : type.toString());
            typeTitle.setTextColor(fondColor);
            typeTitle.setTypeface(customTypeface);


            ImageView typeIcon = (ImageView) convertView.findViewById(R.id.typeIcon);
            assignDescriptionIcon(typeIcon, type);

            TextView typeValue = (TextView) convertView.findViewById(R.id.typeValue);
            typeValue.setTypeface(customTypeface);
            typeValue.setTextColor(fondColor);
            // For coupons the value line starts empty and is filled only from cached details.
            // YouTube, phone and URL codes show their raw text; other types show the short
            // HTML-formatted form.
            if (isCoupon) {

                typeValue.setText("");
                String couponData = item.getDisplayAndDetails();
                if (StringUtils.isNotBlank(couponData)) {
                    // The coupon tag is shown only when the cached details parse. If parsing
                    // fails, the failure is logged and the value is left empty.
                    QRCodeCoupon coupon = QRCodeCoupon.getCouponFromString(couponData);
                    if (coupon != null) {
                        typeValue.setText(coupon.getTag());
                    } else {
                        Log.e(TAG, "Coupon parsing error: " + couponData);
                    }
                }
            } else {
                if (type == QRCodeUtils.QRCodeType.YOUTUBE || type == QRCodeUtils.QRCodeType.PHONE || type == QRCodeUtils.QRCodeType.URL) {
                    typeValue.setText(qrCodeData);
                } else {
                    typeValue.setText(Html.fromHtml(QRCodeUtils.toStringShort(qrCodeData)));
                }
            }

            TextView dateView = (TextView) convertView.findViewById(R.id.date);
            dateView.setTypeface(customTypeface);
            // The scan result's timestamp, in milliseconds, becomes the date shown in local
            // "datetime" format.
            Date itemUpdateDate = new Date(item.getResult().getTimestamp());
            dateView.setText(DateTimeUtils.formatDateToLocalString(itemUpdateDate, "datetime"));
            dateView.setTextColor(fondColor);

            ImageView deleteButton = (ImageView) convertView.findViewById(R.id.removeButton);

            // Delete icons appear only in edit mode. The confirmed delete removes the history
            // entry at this row's position, which the listener captures as a final value.
            if (isEdit()) {
                deleteButton.setVisibility(View.VISIBLE);
                deleteButton.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        new AlertDialog.Builder(getContext())
                                .setIcon(android.R.drawable.ic_dialog_alert)
                                .setMessage(Utils.getLocalString("deleteConfirmation", "Do you want to delete this record?"))
                                .setPositiveButton(Utils.getLocalString("yesButton", "Yes"), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        manager.deleteHistoryItem(position);
                                        // Rebuilds the list from history in edit mode, since this
                                        // adapter's snapshot still holds the deleted entry.
                                        showScannedCodes(true);
                                        // edit is this old adapter's flag, which is true here
                                        // because delete icons exist only in edit mode. After the
                                        // last entry is removed, hasHistoryItems is false and the
                                        // button is hidden.
                                        updateEditButtonState(edit);
                                    }
                                })
                                .setNegativeButton(Utils.getLocalString("noButton", "No"), null)
                                .show();
                    }
                });
            } else {
                deleteButton.setVisibility(View.GONE);
            }

            return convertView;
        }

        public boolean isEdit() {
            return edit;
        }

        public void setEdit(boolean edit) {
            this.edit = edit;
        }
    }

    /**
     * Any type without a case keeps the clipboard icon. The YOUTUBE case has no break of its own
     * and falls into the default break, which leaves its icon unchanged.
     */
    private static int getIconIdByType(QRCodeUtils.QRCodeType type) {
        int ico = R.drawable.ic_clipboard_text;
        switch (type) {
            case CONTACT:
                ico = R.drawable.ic_account;
                break;
            case EMAIL:
                ico = R.drawable.ic_email;
                break;
            case URL:
                ico = R.drawable.ic_web;
                break;
            case PHONE:
                ico = R.drawable.ic_phone;
                break;
            case EVENT:
                ico = R.drawable.ic_calendar;
                break;
            case GEO:
                ico = R.drawable.ic_map_marker;
                break;
            case YOUTUBE:
                ico = R.drawable.ic_youtube_play;
            default:
                break;
        }
        return ico;
    }

    /**
     * Tints the icon with the theme's foreground colour using SRC_ATOP, so icons match the row
     * text colour.
     */
    private void assignDescriptionIcon(ImageView view, QRCodeUtils.QRCodeType type) {
        final int imgResId = getIconIdByType(type);
        view.setImageResource(imgResId);
        view.setColorFilter(SnappiiApplication.getAppTheme().getForegroundColor(), PorterDuff.Mode.SRC_ATOP);
    }

    @Override
    public SnappiiFrame getFrame() {
        return frame;
    }

    @Override
    public void setFrame(SnappiiFrame frame) {
        this.frame = frame;
    }

    /**
     * Visibility is delegated to ViewUtils, paired with setVisible below.
     */
    @Override
    public boolean isVisible() {
        return ViewUtils.isVisible(this);
    }

    /**
     * The listener, getValue and setValue hold nothing: this view produces no form value, and
     * getValue returns null.
     */
    @Override
    public void setSViewListener(SViewListener listener) {
    }

    @Override
    public SValue getValue() {
        return null;
    }

    @Override
    public void setValue(SValue value) {
    }

    @Override
    public String getControlId() {
        return controlId;
    }

    /**
     * Replaces the id used for config lookups and for matching activity results, so changing it
     * affects later scans and detail forms.
     */
    @Override
    public void setControlId(String controlId) {
        this.controlId = controlId;
    }

    @Override
    public void setVisible(boolean visible) {
        ViewUtils.setVisible(this, visible);
    }

    /**
     * Returns either an empty list or a one-item list whose Scan action calls startScanner. Both
     * lists come from Collections and are immutable, so callers cannot add to them.
     */
    @Override
    public List<CustomMenuItem> getCustomMenuItem() {
        List<CustomMenuItem> items = Collections.emptyList();
        if(showScanButton){
            CustomMenuItem item = new CustomMenuItem(Utils.getLocalString("scanButton", "Scan"), new Runnable() {
                @Override
                public void run() {
                    startScanner();
                }
            });
            items = Collections.singletonList(item);
        }
        return items;
    }
}
