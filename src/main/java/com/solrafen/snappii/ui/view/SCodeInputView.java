/*
 * Collects a QR code or barcode by launching a scanner activity and showing the result in a
 * confirmation dialog. A click opens the dialog for the current code, or starts the scanner
 * directly when there is no scanned image path. The scanner's result comes back through
 * onActivityResult, matched by the control id in an SBundle whose request code comes from
 * ActivityResultBus. A result of the expected format is encoded by EncodeCodeAsync at the frame
 * size and shown in the dialog, where OK stores it, Clear empties the input and Scan relaunches
 * the scanner. A format mismatch shows an error dialog instead.
 */
package com.solrafen.snappii.ui.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.application.activityresultbus.ActivityResultBus;
import com.solrafen.snappii.asynctask.EncodeCodeAsync;
import com.solrafen.snappii.common.DrawableManager;
import com.solrafen.snappii.config.controls.CodeInput;
import com.solrafen.snappii.config.controls.SnappiiFrame;
import com.solrafen.snappii.interfaces.AsyncHandler;
import com.solrafen.snappii.ui.view.styled.ImageIconInputView;
import com.solrafen.snappii.utils.Utils;
import com.solrafen.snappii.utils.scanner.ScannerIntentBuilder;
import com.solrafen.snappii.values.SCodeValue;
import com.xfusion_media.oregon_athletics.R;

import org.apache.commons.lang3.StringUtils;

public class SCodeInputView extends ImageIconInputView<SCodeValue> implements SCanBeChanged,SCanBeCleared, SView<SCodeValue>, WaitActivityResult {

    public static final String TAG = SCodeInputView.class.getSimpleName();
    private SCodeValue value;


    public SCodeInputView(Context context)
    {
        super(context);
    }

    public SCodeValue getValue() {
        // Hands out a clone, or null when nothing has been set.
        return value != null ? value.clone(getControlId()) : null;
    }

    public void setValue(SCodeValue value) {
        // The listener is notified before the preview updates; the image is shown only for a
        // non-empty value with a non-blank path, otherwise it is hidden.
        this.value = value.clone(getControlId());
        if(getSViewListener().wantReceive())
            getSViewListener().onValueChanged(this);
        if(this.value != null && !this.value.isEmpty() && !StringUtils.isBlank(this.value.getPath()))
        {
            showImage(this.value.getPath());
        }else
            hideImage();
        super.setValue(this.value);
    }

    public static SCodeInputView createView(Context context, CodeInput CodeInput)
        {
            SCodeInputView view = new SCodeInputView(context);
            view.setControlId(CodeInput.getControlId());
            view.setFrame(CodeInput.getFrame());
            view.setRequired(CodeInput.isRequired());
            // The input icon follows the configured code type.
            if(CodeInput.isQRCode())
                view.setIconResourceId(R.drawable.qrcode_input_icon);
            else
                view.setIconResourceId(R.drawable.barcode_input_icon);
            return view;
        }

    @Override
    protected void onClickInternal(View v) {
        Utils.hideKeyboard(getContext(), v);
        // Casts the context to Activity, so the view must be created with an Activity context.
        showScanDialog(getValue(), (Activity) getContext());
    }

    @Override
    public boolean onActivityResult(SBundle sbundle) {
            // Results for other controls are ignored here; every path returns false.
            if(getControlId().equals(sbundle.getControlId())) {
                Log.d(TAG, sbundle.toString());
                CodeInput input = (CodeInput) SnappiiApplication.getConfig().getControlById(getControlId());
                if(sbundle.getResultCode() == Activity.RESULT_OK) {
                    boolean isqr = BarcodeFormat.QR_CODE.toString().equals(sbundle.getData().getStringExtra("SCAN_RESULT_FORMAT"));
                    // Passes only when the scan and the input agree: e.g. a QR input with an
                    // EAN_13 scan gives true XOR false, which is negated to false, so the bad
                    // format dialog shows.
                    if (!(input.isQRCode() ^ isqr)) {
                        SnappiiFrame frame = getFrame();
                        // The encoded value is not stored here; a non-null result opens the
                        // dialog, where the user must press OK, and a null result offers a retry.
                        new EncodeCodeAsync(getContext(), getValue(), sbundle.getData(), (int) frame.getWidth(), (int) frame.getHeight(), new AsyncHandler<SCodeValue>() {
                            @Override
                            public void onSuccess(SCodeValue value) {
                                if (value != null)
                                    showScanDialog(value, (Activity) getContext());
                                else
                                    showRetryDialog();
                            }

                            @Override
                            public void onError(Exception exc) {
                                Log.e(TAG, exc.getMessage(), exc);
                            }
                        }).execute();
                    } else {
                        showBadFormatDialog();
                    }
                    // Runs for every matching OK result, including bad formats and before the
                    // async encoding finishes; cancelled scans notify nothing.
                    notifyUserInputListener();
                }
            }
        return false;
    }

    private void showRetryDialog()
    {
        final AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setMessage("Code scanned incorrectly. Please, try again")
                .setCancelable(false)
                .setPositiveButton(Utils.getLocalString("retryButton","Retry"), new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, final int id) {
                        dialog.dismiss();
                        // Retry dismisses this dialog and relaunches the scanner directly.
                        startScanner((Activity) getContext());
                    }
                })
                .setNegativeButton(Utils.getLocalString("cancelButton","Cancel"), new DialogInterface.OnClickListener()  {
                    public void onClick(final DialogInterface dialog, final int id) {
                        dialog.cancel();
                    }
                });
        final AlertDialog alert = builder.create();
        alert.show();
    }

    private void showBadFormatDialog()
    {
        final AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setMessage(Utils.getLocalString("badCodeFormat","Bad code format"))
                .setCancelable(false)
                .setPositiveButton(Utils.getLocalString("okButton","OK"), new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, final int id) {
                        dialog.cancel();
                    }
                });
        final AlertDialog alert = builder.create();
        alert.show();
    }

    public void showScanDialog(final SCodeValue value, final Activity activity) {
        // With no stored image there is nothing to confirm, so the scanner opens directly.
        if( value == null ||  value.isEmpty() || StringUtils.isBlank(value.getPath()))
        {
            startScanner(activity);
            return;
        }
        final Dialog dialog = new Dialog(activity);
        dialog.setContentView(R.layout.scan_code);
        dialog.setTitle("Scan Result");

        ImageView fl = (ImageView) dialog.findViewById(R.id.image_view);

        DisplayImageOptions options = DrawableManager.getDisplayOptions(false);
        ImageLoader.getInstance().displayImage(imageUri(value.getPath()), fl, options);
        TextView txt = (TextView) dialog.findViewById(R.id.contents_text_view);
        txt.setText(value.getTextValue());

        dialog.setCancelable(true);

        View scan = dialog.findViewById(R.id.scan);

        scan.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(final View v) {
                // Hides the soft keyboard before the scanner activity takes over, then closes the
                // dialog.
                final InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                startScanner(activity);
                dialog.cancel();
            }
        });

        View clear = dialog.findViewById(R.id.clear);

        clear.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(final View v) {
                clear();
                dialog.cancel();
            }
        });
        View ok = dialog.findViewById(R.id.ok);

        ok.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(final View v) {
                // Commits whichever value this dialog shows, either the current one or a freshly
                // encoded scan.
                setValue(value);
                dialog.cancel();
            }
        });
        dialog.show();
    }

    @Override
    public void clear()
    {
        // An empty value makes setValue hide the preview image.
        setValue(SCodeValue.createEmpty());
    }

    private void startScanner(Activity activity)
    {
        CodeInput codeInput = (CodeInput) SnappiiApplication.getConfig().getControlById(getControlId());
        SBundle sBundle = new SBundle(getControlId());
        // The request code is generated from the bundle carrying this control id, which is how
        // onActivityResult recognises its own result.
        int requestId = ActivityResultBus.getInstance().generateRequestCode(sBundle);
        ScannerIntentBuilder intentBuilder = new ScannerIntentBuilder(getContext());
        // Front camera and QR or bar mode come from this control's configuration.
        if(codeInput.isUseFrontCamera())
            intentBuilder.useFrontCamera();
        if (codeInput.isQRCode())
            intentBuilder.qrMode();
        else
            intentBuilder.barMode();
        activity.startActivityForResult(intentBuilder.build(), requestId);
    }

    @Override
    public void setEnabled(boolean enabled) {
        // Acts only on a real change and passes the new state to the held value; with no value
        // yet, only the view changes.
        if(isEnabled() != enabled)
        {
            super.setEnabled(enabled);
            if(value != null)
                value.setEnabled(enabled);
        }
    }
}
