/*
 * Hosts a web view running the bundled form page and keeps the current fields in WebAppInterface.
 * setValue stores the value, hands its fields to the interface and then either reloads the page,
 * when the PDF path changed or no document is loaded yet, or pushes the fields into the loaded
 * page; onDocumentLoaded pushes them once loading ends. A tapped or added field reaches
 * showActions through Listener, which offers the ways to fill that kind of field, and the chosen
 * action reports back through setFieldValue. Actions that open another screen wait in
 * pendingActions until onActivityResult hands them the photo or location.
 */
package com.solrafen.snappii.ui.view.PDFForms;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.InputType;
import android.util.Base64;
import android.util.Log;
import android.view.Gravity;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.google.gson.JsonArray;
import com.google.gson.JsonPrimitive;
import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.config.controls.Control;
import com.solrafen.snappii.config.controls.PdfFormControl;
import com.solrafen.snappii.config.controls.SnappiiFrame;
import com.solrafen.snappii.interfaces.SViewListener;
import com.solrafen.snappii.ui.view.SBundle;
import com.solrafen.snappii.ui.view.SView;
import com.solrafen.snappii.ui.view.WaitActivityResult;
import com.solrafen.snappii.utils.Utils;
import com.solrafen.snappii.utils.ViewUtils;
import com.solrafen.snappii.values.SLocationValue;
import com.solrafen.snappii.values.SPdfFormValue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 * Shows a PDF form and lets the user fill it in: the PDF is drawn by the form page (assets
 * {@value #FORM_PAGE_URL}) in a web view, which talks to the app through WebAppInterface. Tapping a
 * field offers the ways to fill it (typing text, a photo, a location); the filled fields make up
 * the value, submitted with the form.
 * <p>
 * The page gets the PDF's path from Android.getPdfPath() and reports fields through the
 * interface. The app calls these page functions: setFieldValue(fieldId, value) to fill a field,
 * restoreFields(fields) to put back the fields of a saved value (a JSON array of PdfField JSON),
 * and clearFields() to drop every filled-in or added field.
 */
public class PdfViewer extends FrameLayout implements SView<SPdfFormValue>, WaitActivityResult {

    public static final String TAG = PdfViewer.class.getSimpleName();

    static final String FORM_PAGE_URL = "file:///android_asset/pdfforms/index.html";

    /**
     * Marks both ends of a path that submission must upload, so "/a.jpg" becomes "%%/a.jpg%%".
     */
    private static final String NOT_UPLOADED_LINK_TAG = "%%";
    /**
     * Longest side, in pixels, that prepareImage lets an image keep after sampling.
     */
    private static final int MAX_IMAGE_SIZE = 1024;

    private final WebView webView;
    private final WebAppInterface webAppInterface;
    private final ProgressBar progressBar;

    private String controlId;
    private SnappiiFrame frame;
    private SPdfFormValue value;
    private SViewListener sViewListener = SViewListener.DUMMY;
    private String templatePath;
    /**
     * Set to false by each loadDocument and to true when the page reports onDocumentLoaded. While
     * false, getValue keeps the stored fields and setValue reloads instead of pushing fields.
     */
    private boolean documentLoaded = false;
    /**
     * Keyed by field id, so a later action for the same field replaces the one still waiting.
     */
    private final Map<Integer, SetValueFromActivityAction> pendingActions = new HashMap<>();

    @SuppressLint("SetJavaScriptEnabled")
    public PdfViewer(Context context) {
        super(context);
        webView = new WebView(context);
        WebSettings settings = webView.getSettings();
        // JavaScript runs the form page, and the file settings let that page, loaded from a file
        // address, read the PDF path it is given.
        settings.setJavaScriptEnabled(true);
        settings.setAllowFileAccess(true);
        settings.setAllowFileAccessFromFileURLs(true);
        settings.setAllowUniversalAccessFromFileURLs(true);
        settings.setBuiltInZoomControls(true);
        settings.setDisplayZoomControls(false);
        // Setting a WebViewClient keeps page navigation inside this view instead of handing it to
        // a browser.
        webView.setWebViewClient(new WebViewClient());
        webView.setWebChromeClient(new WebChromeClient());
        addView(webView, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        // Horizontal bar over the top edge, driven by renderProgress while the page renders.
        progressBar = new ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal);
        progressBar.setVisibility(GONE);
        addView(progressBar, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP));

        // Page calls arrive through the interface and are passed on to Listener.
        webAppInterface = new WebAppInterface(webView);
        webAppInterface.setWebAppListener(new Listener());
    }

    public static PdfViewer createView(Context context, Control control) {
        PdfViewer view = new PdfViewer(context);
        view.setControlId(control.getControlId());
        view.setFrame(control.getFrame());
        if (control instanceof PdfFormControl) {
            // Only a PdfFormControl supplies a template; for other controls the document path
            // comes from the value alone.
            view.templatePath = ((PdfFormControl) control).getPdfFormTemplate();
        }
        return view;
    }

    /**
     * Wraps a local file path so that form submission uploads the file and puts its address in
     * its place.
     */
    public static String coverNotUploadedLink(String path) {
        if (path == null) {
            return null;
        }
        return NOT_UPLOADED_LINK_TAG + path + NOT_UPLOADED_LINK_TAG;
    }

    /**
     * Turns an image file into the value of an image field: the picture, scaled down to at most
     * 1024 pixels a side, as a JPEG data URL. Anything that is not a readable image file (such as
     * a wrapped link) is returned unchanged.
     */
    public static String prepareImage(String path) {
        if (StringUtils.isBlank(path)) {
            return path;
        }
        String filePath = path.startsWith("file://") ? Uri.parse(path).getPath() : path;
        File file = new File(filePath);
        // A wrapped link such as "%%/a.jpg%%" is not a file and comes back unchanged.
        if (!file.isFile()) {
            return path;
        }
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        // Reads only the size; no pixels are decoded here.
        BitmapFactory.decodeFile(filePath, bounds);
        int sampleSize = 1;
        // Doubles the sample until both sides fit: for 3000 x 2000, 2 gives 1500 wide, still too
        // big, and 4 gives 750 x 500. A file that cannot be decoded leaves the sizes at -1, so the
        // loop stops at 1 and the decode below returns null.
        while (bounds.outWidth / sampleSize > MAX_IMAGE_SIZE || bounds.outHeight / sampleSize > MAX_IMAGE_SIZE) {
            sampleSize *= 2;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = sampleSize;
        Bitmap bitmap = BitmapFactory.decodeFile(filePath, options);
        if (bitmap == null) {
            return path;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // NO_WRAP keeps the Base64 text on one line, as a data URL needs.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 85, out);
        return "data:image/jpeg;base64," + Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
    }

    /**
     * Saves the picture as a JPEG file beside the app's other files, named after the source it
     * came from, and returns the file's path; an empty string when it cannot be saved.
     */
    public static String saveBitmapToFile(Bitmap bitmap, String sourcePath) {
        if (bitmap == null) {
            return "";
        }
        OutputStream out = null;
        try {
            // The same source path always gives the same name; String.valueOf turns a null source
            // into "null" before hashing.
            String name = "pdf_image_" + Math.abs(String.valueOf(sourcePath).hashCode());
            File file = SnappiiApplication.getInstance().getFileManager().fileToStorage("pdfforms", name, "jpg");
            out = new FileOutputStream(file);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
            return file.getAbsolutePath();
        } catch (IOException e) {
            Log.e(TAG, e.getMessage(), e);
            return "";
        } finally {
            // Runs on success and on failure; closeQuietly accepts the null left when the file was
            // never opened.
            org.apache.commons.io.IOUtils.closeQuietly(out);
        }
    }

    /**
     * The PDF and the fields as filled in so far.
     */
    @Override
    public SPdfFormValue getValue() {
        if (value == null) {
            return null;
        }
        SPdfFormValue result = value.clone(getControlId());
        // A value with no PDF of its own reports the template, which is the document shown.
        if (StringUtils.isBlank(result.getPath()) && StringUtils.isNotBlank(templatePath)) {
            result.setPath(templatePath);
        }
        // Until the page has loaded, the fields already in the value are kept.
        if (documentLoaded) {
            result.setPdfFormFields(webAppInterface.getFields());
            // A non-empty field list marks the result as filled; an empty list leaves the empty
            // flag as the stored value had it.
            if (!result.getPdfFormFields().isEmpty()) {
                result.setEmpty(false);
            }
        }
        return result;
    }

    @Override
    public void setValue(SPdfFormValue value) {
        // The old path is read before the value is replaced, to decide between a reload and a
        // field push.
        String oldPath = this.value != null ? this.value.getPath() : null;
        // A null value becomes an empty one, so later code can rely on this.value being set.
        this.value = value != null ? value.clone(getControlId()) : SPdfFormValue.createEmpty();
        // The interface gets the fields first, since both the reload route (through
        // onDocumentLoaded) and restoreFields push them from there.
        webAppInterface.setFields(this.value.getPdfFormFields());
        // For example, a value for the same PDF arriving after the page has loaded only pushes its
        // fields, while a new PDF path reloads the page.
        if (!StringUtils.equals(oldPath, this.value.getPath()) || !documentLoaded) {
            loadDocument();
        } else {
            restoreFields();
        }
        // Listeners hear about values set from code as well as changes made by the user.
        if (sViewListener.wantReceive()) {
            sViewListener.onValueChanged(this);
        }
    }

    private void loadDocument() {
        documentLoaded = false;
        // With neither a value path nor a template, an empty page is shown and documentLoaded
        // stays false.
        if (StringUtils.isBlank(getDocumentPath())) {
            webView.loadData("<html><body></body></html>", "text/html", "UTF-8");
            return;
        }
        progressBar.setVisibility(VISIBLE);
        // The page then asks pathRequested for the PDF to draw.
        webView.loadUrl(FORM_PAGE_URL);
    }

    /**
     * The value's PDF, or the form's template while the value has none.
     */
    private String getDocumentPath() {
        if (value != null && StringUtils.isNotBlank(value.getPath())) {
            return value.getPath();
        }
        return templatePath;
    }

    private void restoreFields() {
        // Sends the interface's fields as one JSON array of field objects to the page's
        // restoreFields function.
        JsonArray fields = new JsonArray();
        for (PdfField field : webAppInterface.getFields()) {
            fields.add(field.toJson());
        }
        webAppInterface.callJavascript("restoreFields(" + fields.toString() + ")");
    }

    /**
     * Drops the fields filled in on the document. Called by the form's clear; the document stays.
     */
    public void clear(boolean initiatedByUser) {
        // The interface's list and the stored value both lose their fields before the page is told
        // to drop its own.
        webAppInterface.setFields(null);
        if (value != null) {
            value.setPdfFormFields(null);
        }
        webAppInterface.callJavascript("clearFields()");
    }

    /**
     * Puts the form back to its blank document, as the form's reset asks.
     */
    public void reset(boolean initiatedByUser) {
        clear(initiatedByUser);
        // The page is reloaded with the same document path, the value's PDF or else the template.
        loadDocument();
    }

    private void setFieldValue(PdfField field, String fieldValue) {
        // JsonPrimitive quotes and escapes the text as a script string, so He said "hi" is sent as
        // "He said \"hi\""; null is sent as an empty string.
        String call = "setFieldValue(" + field.fieldId + ", " + new JsonPrimitive(fieldValue != null ? fieldValue : "").toString() + ")";
        webAppInterface.callJavascript(call);
    }

    private void showActions(final PdfField field) {
        final List<SetItemValueAction> actions = getActions(field);
        // A check box gets no actions, so a tap on it opens nothing here.
        if (actions.isEmpty()) {
            return;
        }
        // A single way of filling the field runs at once without a menu.
        if (actions.size() == 1) {
            runAction(actions.get(0));
            return;
        }
        CharSequence[] titles = new CharSequence[actions.size()];
        for (int i = 0; i < actions.size(); i++) {
            titles[i] = actions.get(i).getTitle();
        }
        // A blank field title shows the menu with no title.
        new AlertDialog.Builder(getContext())
                .setTitle(StringUtils.isNotBlank(field.title) ? field.title : null)
                .setItems(titles, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        runAction(actions.get(which));
                    }
                })
                .setNegativeButton(Utils.getLocalString("cancelButton", "Cancel"), null)
                .show();
    }

    private void runAction(SetItemValueAction action) {
        // Every result an action produces goes to the page through setFieldValue.
        action.setValueChangedListener(new SetItemValueAction.ValueChangedListener() {
            @Override
            public void onValueChanged(PdfField field, String fieldValue) {
                setFieldValue(field, fieldValue);
            }
        });
        if (action instanceof SetValueFromActivityAction) {
            // Registered before run, because run can start another screen whose result comes back
            // through onActivityResult.
            pendingActions.put(action.getItemOptions().fieldId, (SetValueFromActivityAction) action);
        }
        action.run();
    }

    /**
     * The ways of filling a field of the given kind.
     */
    private List<SetItemValueAction> getActions(PdfField field) {
        List<SetItemValueAction> actions = new ArrayList<>();
        Context context = getContext();
        // The control id is what the actions receive as the element title.
        String elementTitle = getControlId();
        switch (field.itemType) {
            case IMAGE:
                actions.add(new SetPhotoValueAction(context, elementTitle,
                        Utils.getLocalString("takePhoto", "Take photo"), field, SetPhotoValueAction.PHOTO_TYPE));
                break;
            case TEXT_IMAGE:
                actions.add(new SetTextValueAction(Utils.getLocalString("enterText", "Enter text"), field));
                actions.add(new SetPhotoValueAction(context, elementTitle,
                        Utils.getLocalString("photoLink", "Link to photo"), field, SetPhotoValueAction.LINK_TYPE));
                break;
            case TEXT_LOCATION:
                actions.add(new SetTextValueAction(Utils.getLocalString("enterText", "Enter text"), field));
                actions.add(new SetMapValueAction(context, elementTitle,
                        Utils.getLocalString("mapCoordinates", "Location coordinates"), field, SetMapValueAction.MAP_COORDINATES));
                actions.add(new SetMapValueAction(context, elementTitle,
                        Utils.getLocalString("mapAddress", "Location address"), field, SetMapValueAction.MAP_ADDRESS));
                actions.add(new SetMapValueAction(context, elementTitle,
                        Utils.getLocalString("mapImageLink", "Link to map image"), field, SetMapValueAction.MAP_IMAGE_LINK));
                break;
            case CHECKBOX:
                break;
            // Text, fixed text and unknown kinds all get text entry.
            default:
                actions.add(new SetTextValueAction(Utils.getLocalString("enterText", "Enter text"), field));
                break;
        }
        return actions;
    }

    /**
     * A photo or a location picked for a field comes back here.
     */
    @Override
    public boolean onActivityResult(SBundle bundle) {
        // Results meant for other controls are left for them by returning false.
        if (!StringUtils.equals(getControlId(), bundle.getControlId())) {
            return false;
        }
        Bundle extras = bundle.getBundle();
        int fieldId = extras.getInt("fieldId", -1);
        // The action is removed before the result code is checked, so a cancelled result also ends
        // the wait; an unknown field id finds no action.
        SetValueFromActivityAction action = pendingActions.remove(fieldId);
        if (action == null || bundle.getResultCode() == null || bundle.getResultCode() != Activity.RESULT_OK) {
            return false;
        }
        String type = extras.getString("activityResultType");
        if ("photo".equals(type)) {
            // The photo's location comes from the output address in the extras, converted to a
            // file path.
            String output = extras.getString(MediaStore.EXTRA_OUTPUT);
            if (output != null) {
                action.setExternalValue(Uri.parse(output).getPath());
            }
        } else if ("map".equals(type) && bundle.getData() != null && bundle.getData().getExtras() != null) {
            // Latitude, longitude, address and map image file come from the result's data extras.
            Bundle data = bundle.getData().getExtras();
            SLocationValue location = new SLocationValue(data.getDouble("latitude"), data.getDouble("longitude"), "");
            location.setDescription(data.getString("address"));
            location.setPath(data.getString("file"));
            action.setExternalValue(location);
        }
        // Once a matching action and an OK result are found, the result counts as handled even
        // when no usable data came with it.
        return true;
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
    public void setVisible(boolean visible) {
        ViewUtils.setVisible(this, visible);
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
        // DUMMY stands in for null, so callers use the listener without a null check.
        this.sViewListener = listener != null ? listener : SViewListener.DUMMY;
    }

    /**
     * Typing a text into the field.
     */
    private class SetTextValueAction extends SetItemValueAction {

        SetTextValueAction(String title, PdfField field) {
            super(title, field);
        }

        @Override
        public int getIcon() {
            return android.R.drawable.ic_menu_edit;
        }

        @Override
        public void run() {
            super.run();
            final EditText input = new EditText(getContext());
            input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
            // The dialog opens with the field's current value, ready to edit.
            input.setText(getItemOptions().value);
            new AlertDialog.Builder(getContext())
                    .setTitle(getItemOptions().title)
                    .setView(input)
                    .setPositiveButton(Utils.getLocalString("okButton", "OK"), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // OK passes the typed text on; Cancel leaves the field as it was.
                            notifyValueChanged(input.getText().toString());
                        }
                    })
                    .setNegativeButton(Utils.getLocalString("cancelButton", "Cancel"), null)
                    .show();
        }
    }

    private class Listener implements WebAppInterface.WebAppListener {

        @Override
        public void newFieldRequest(int x, int y) {
        }

        @Override
        public void scaleChanged(float minScale, float scale, float maxScale) {
        }

        @Override
        public void requestValue(PdfField itemOptions) {
            showActions(itemOptions);
        }

        @Override
        public void setCurrentField(PdfField itemOptions) {
        }

        /**
         * Only the listener is told; the changed fields are read from the interface on the next
         * getValue.
         */
        @Override
        public void reportFieldChanged(boolean isChanged, PdfField pdfField) {
            if (sViewListener.wantReceive()) {
                sViewListener.onValueChanged(PdfViewer.this);
            }
        }

        @Override
        public void renderProgress(int total, int loaded) {
            // The maximum is kept at least 1 when the total is 0; the bar hides once loaded
            // reaches total.
            progressBar.setMax(Math.max(total, 1));
            progressBar.setProgress(loaded);
            progressBar.setVisibility(loaded < total ? VISIBLE : GONE);
        }

        @Override
        public String pathRequested() {
            String path = getDocumentPath();
            // The page gets an empty string rather than null when there is no document path.
            return path != null ? path : "";
        }

        @Override
        public void reportPdfInfo(PdfInfo pdfInfo) {
            // The warning shows only when every permission is denied.
            if (!pdfInfo.permissions.isAnythingPermitted()) {
                Toast.makeText(getContext(), Utils.getLocalString("pdfNotEditable", "This document cannot be edited"),
                        Toast.LENGTH_LONG).show();
            }
        }

        @Override
        public void requestPassword(final String callbackMethod) {
            final EditText input = new EditText(getContext());
            input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
            new AlertDialog.Builder(getContext())
                    .setTitle(Utils.getLocalString("passwordTitle", "Password"))
                    .setView(input)
                    .setPositiveButton(Utils.getLocalString("okButton", "OK"), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The password goes to the page function the page named, as a quoted
                            // string: callback "unlock" with password ab runs unlock("ab").
                            webAppInterface.callJavascript(callbackMethod + "("
                                    + new JsonPrimitive(input.getText().toString()).toString() + ")");
                        }
                    })
                    .setNegativeButton(Utils.getLocalString("cancelButton", "Cancel"), null)
                    .show();
        }

        @Override
        public void onDocumentLoaded() {
            // Fields handed over by setValue before loading finished are pushed into the page now.
            documentLoaded = true;
            progressBar.setVisibility(GONE);
            if (!webAppInterface.getFields().isEmpty()) {
                restoreFields();
            }
        }

        @Override
        public void reportError(String error) {
            // Hides the bar, logs the page's message and shows it to the user.
            progressBar.setVisibility(GONE);
            Log.e(TAG, "PDF form page: " + error);
            Toast.makeText(getContext(), error, Toast.LENGTH_LONG).show();
        }

        @Override
        public void fieldAdded(PdfField field) {
            // A field the user has just added gets the ways of filling it right away.
            if (field != null) {
                showActions(field);
            }
        }

        @Override
        public void stateRestored() {
        }

        @Override
        public void interactionWithField(boolean interacted) {
            // While a field is being worked with, the page keeps the touches.
            requestDisallowInterceptTouchEvent(interacted);
        }

        @Override
        public void pageSizeChanged(int pageNumber, float oldWidth, float oldHeight, float newWidth, float newHeight) {
        }
    }
}
