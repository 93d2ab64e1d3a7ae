/*
 * Lets a form user attach a document to an input control, either any file or, when the control's
 * document type is PDF, a PDF that can also be opened in a full-screen form editor. A tap on the
 * view goes to the strategy object chosen in init: with no document it offers picking one,
 * otherwise it shows a list of actions. Picked files come back either from the local file dialog
 * or, through the activity result bus, from a system content chooser whose URI is resolved to a
 * path in the background. Both paths end in processActivityResult, which checks the file, stores a
 * cloned value with this control's id, swaps the icon and notifies listeners. For PDFs, any saved
 * editor state for the old document is deleted whenever a new file is accepted or the value is
 * cleared.
 */
package com.solrafen.snappii.ui.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.application.activityresultbus.ActivityResultBus;
import com.solrafen.snappii.config.controls.ControlType;
import com.solrafen.snappii.config.controls.DocumentUploadInput;
import com.solrafen.snappii.config.controls.PdfFormControl;
import com.solrafen.snappii.config.controls.SnappiiButton;
import com.solrafen.snappii.config.controls.SnappiiFrame;
import com.solrafen.snappii.config.controls.UniversalForm;
import com.solrafen.snappii.database.orm.SaveFormValueHelper;
import com.solrafen.snappii.database.orm.SaveFormValueRecord;
import com.solrafen.snappii.ui.view.styled.ImageIconInputView;
import com.solrafen.snappii.utils.IOUtils;
import com.solrafen.snappii.utils.ResolveFileContentTask;
import com.solrafen.snappii.utils.Utils;
import com.solrafen.snappii.values.SDocumentValue;
import com.solrafen.snappii.values.SFormValue;
import com.solrafen.snappii.values.SPdfFormValue;
import com.xfusion_media.oregon_athletics.R;

import java.io.File;
import java.sql.SQLException;

import org.apache.commons.lang3.StringUtils;

/**
 * Provide document input parse/choose/etc.
 */
public class SDocumentInputView extends ImageIconInputView<SDocumentValue>
        implements SCanBeChanged, SView<SDocumentValue>, WaitActivityResult {

    /**
     * Strategy chosen once in init from the control's document type; every click, file result and
     * clear is routed through it.
     */
    private Implementation IMPL;
    private DocumentUploadInput input;
    /**
     * Stays null until setValue is first called, which is why the click handler treats null the
     * same as an empty value.
     */
    private SDocumentValue value;

    /**
     * The order matters: input must be assigned before init runs, because init reads its document
     * type to pick the strategy.
     */
    public static SDocumentInputView createView(Context context, DocumentUploadInput input) {
        SDocumentInputView sDocumentInputView = new SDocumentInputView(context);
        sDocumentInputView.setFrame(input.getFrame());
        sDocumentInputView.setControlId(input.getControlId());
        sDocumentInputView.setRequired(input.isRequired());
        sDocumentInputView.input = input;
        sDocumentInputView.init();

        return sDocumentInputView;
    }

    public SDocumentInputView(Context context) {
        super(context);
    }

    @Override
    public boolean onActivityResult(SBundle result) {
        // Only results tagged with this control's id and a successful result code are handled;
        // cancelled picks and results for other controls fall through untouched.
        if (result.getControlId().equals(getControlId()) && result.getResultCode() == Activity.RESULT_OK) {

            // The returned content URI is turned into a local file path off the UI thread, and
            // onPostExecute hands that path on as a File.
            new ResolveFileContentTask(getContext()) {
                @Override
                protected void onPostExecute(String path) {
                    File file = new File(path);
                    // sets the file and notifies listeners when the document is accepted
                    IMPL.processActivityResult(file);
                }
            }.execute(result.getData().getData());
        }

        // Other handlers still can be notified
        return false;
    }

    private void init() {

        // Any type other than PDF falls back to the generic strategy, which accepts every file and
        // offers no edit action.
        IMPL = input.getDocumentType() == DocumentUploadInput.DocumentType.PDF ? new PdfImplementation(input) : new AnyDocumentImplementation(input);
        setIconResourceId(getEmptyDrawableRes());
        setOnClickListener(this);
    }

    private int getEmptyDrawableRes() {
        return R.drawable.ic_input_attachment;
    }

    @Override
    public SDocumentValue getValue() {
        return value;
    }

    @Override
    public void setValue(SDocumentValue value) {
        // The incoming value must be non-null, since clone is called on it; the stored copy is
        // re-tagged with this control's id, so values coming from elsewhere belong to this view.
        this.value = value.clone(getControlId());

        // A filled value shows the strategy's document icon; an empty one restores the attachment
        // icon and hides any shown image.
        if (!this.value.isEmpty()) {
            setIconResourceId(IMPL.getIconRes());
        } else {
            setIconResourceId(getEmptyDrawableRes());
            hideImage();
        }
        super.setValue(this.value);

        // Listeners are told about every change, including clears and restored values, but only
        // when they report they want events.
        if (getSViewListener().wantReceive()) {
            getSViewListener().onValueChanged(this);
        }
    }

    @Override
    protected void onClickInternal(View v) {
        Utils.hideKeyboard(getContext(), v);
        IMPL.onClick(v, value);
    }

    @Override
    protected ImageView.ScaleType scaleType() {
        return ImageView.ScaleType.CENTER_INSIDE;
    }

    private void clear() {
        // The strategy is cleared first, so for PDFs the saved editor state is deleted before the
        // empty value is published.
        IMPL.clear();
        setValue(IMPL.createEmptyValue());
    }

    private void setFile(File file) {
        // Files over the limit are rejected with a toast and the current value is kept unchanged.
        if (checkMaxFileSize(file)) {

            // A fresh empty value of the strategy's type is filled in, so PDF controls keep
            // producing SPdfFormValue instances.
            SDocumentValue newValue = IMPL.createEmptyValue();
            newValue.setControlId(getControlId());
            newValue.setPath(file.getAbsolutePath());
            newValue.setEmpty(false);
            setValue(newValue);
        } else {
            Toast.makeText(getContext(), "The file is too large. Maximum 130 MB available", Toast.LENGTH_LONG).show();
        }
    }

    private boolean checkMaxFileSize(File file) {
        // The limit is 130 × 1048576 = 136,314,880 bytes, which still fits in an int, so the
        // product does not overflow.
        return file.length() <= 130 * 1048576; // 130 Mb
    }

    private abstract class Implementation {

        private final DocumentUploadInput control;

        public Implementation(DocumentUploadInput control) {
            this.control = control;
        }

        public abstract int getIconRes();

        public abstract String getFileMask();

        public abstract String getMimeType();

        public void chooseDocument() {
            // Import-enabled controls get a two-item chooser; item 0 starts the system content
            // picker and item 1 the local file browser. Other controls go straight to the local
            // browser.
            if (input.isUseForImport()) {
                final String[] items = {"From cloud storage", "From local storage"};
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int position) {
                        switch (position) {
                            case 0:
                                startIntent();
                                break;
                            case 1:
                                startFileDialog();
                                break;
                        }
                    }
                };
                new AlertDialog.Builder(getContext())
                        .setItems(items, listener)
                        .setTitle(getChooseDialogTitle())
                        .setCancelable(true)
                        .setNegativeButton(Utils.getLocalString("cancelButton", "Cancel"),
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        dialog.cancel();
                                    }
                                })
                        .create()
                        .show();
            } else {
                startFileDialog();
            }
        }

        public void clear() {
        }

        public void processActivityResult(File file) {
            // setFile shows a toast and keeps the old value when the file is too large, but the
            // user-input listener is notified either way.
            setFile(file);
            notifyUserInputListener();
        }

        public void onClick(View v, SDocumentValue value) {
            if (value == null || value.isEmpty()) {
                chooseDocument();
            } else {
                showDocumentActions(value);
            }
        }

        /**
         * The tapped item's index is passed unchanged to processDocumentAction, so each subclass
         * must keep its action labels in the same order as the indices it handles.
         */
        protected void showDocumentActions(final SDocumentValue value) {
            DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    processDocumentAction(which);
                }
            };
            new AlertDialog.Builder(getContext())
                    .setItems(getDocumentActions(), listener)
                    .setCancelable(true)
                    .setNegativeButton(Utils.getLocalString("cancelButton", "Cancel"),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.cancel();
                                }
                            })
                    .create()
                    .show();
        }

        protected abstract CharSequence[] getDocumentActions();

        protected abstract void processDocumentAction(int which);

        protected abstract String getChooseDialogTitle();

        public abstract SDocumentValue createEmptyValue();

        protected void startIntent() {
            Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
            intent.setType(IMPL.getMimeType());

            // The request code comes from the shared ActivityResultBus for a bundle carrying this
            // control's id. onActivityResult later accepts only results whose bundle carries the
            // same id.
            SBundle resultBus = new SBundle(SDocumentInputView.this.getControlId());
            final ActivityResultBus bus = ActivityResultBus.getInstance();
            int requestCode = bus.generateRequestCode(resultBus);

            Activity activity = ((Activity) getContext());
            Intent chooserIntent = Intent.createChooser(intent, "");
            // When no app can handle the chooser, a toast is shown instead of starting it.
            if (chooserIntent.resolveActivity(getContext().getPackageManager()) != null) {
                activity.startActivityForResult(chooserIntent, requestCode);
            } else {
                Toast.makeText(getContext(), "No document sources", Toast.LENGTH_LONG).show();
            }
        }

        protected void startFileDialog() {

            File mPath = new File(Environment.getExternalStorageDirectory() + "//DIR//");

            FileDialog fileDialog = new FileDialog((Activity) getContext(), mPath);
            // The strategy's mask limits the listed files, for example "*.pdf" for the PDF
            // strategy.
            fileDialog.setFileEndsWith(IMPL.getFileMask());
            fileDialog.addFileListener(new FileDialog.FileSelectedListener() {
                public void fileSelected(File file) {
                    // A file picked locally goes through processActivityResult, so the PDF MIME
                    // check and the reset of saved edits run on this path too.
                    IMPL.processActivityResult(file);
                }
            });
            // Only files can be picked, not folders.
            fileDialog.setSelectDirectoryOption(false);
            fileDialog.showDialog();
        }
    }

    private class AnyDocumentImplementation extends Implementation {

        public AnyDocumentImplementation(DocumentUploadInput control) {
            super(control);
        }

        @Override
        public String getFileMask() {
            return "*.*";
        }

        @Override
        public String getMimeType() {
            return "*/*";
        }

        @Override
        public SDocumentValue createEmptyValue() {
            return SDocumentValue.createEmpty();
        }

        @Override
        public int getIconRes() {
            return R.drawable.ic_document_file;
        }

        @Override
        protected CharSequence[] getDocumentActions() {
            return new String[]{
                    Utils.getLocalString("selectButton", "Select"),
                    Utils.getLocalString("clearButton", "Clear")
            };
        }

        @Override
        protected void processDocumentAction(int which) {
            // Index 0 is "Select" and 1 is "Clear"; any other index does nothing.
            if (which == 0) {
                chooseDocument();
            } else if (which == 1) {
                SDocumentInputView.this.clear();
            }
        }

        @Override
        protected String getChooseDialogTitle() {
            return "Select file from";
        }
    }

    private class PdfImplementation extends Implementation {

        public PdfImplementation(DocumentUploadInput control) {
            super(control);
        }

        @Override
        public String getFileMask() {
            return "*.pdf";
        }

        @Override
        public String getMimeType() {
            return "application/pdf";
        }

        @Override
        public void processActivityResult(File file) {
            String mimeType = IOUtils.getMimeType(getContext(), file);

            // The comparison is against "application/pdf" from getMimeType; a file whose detected
            // type differs is rejected with a toast and the current value stays.
            boolean exportMimeTypeIsPdf = input.getDocumentType() == DocumentUploadInput.DocumentType.PDF;
            boolean invalidImportDocumentType = exportMimeTypeIsPdf && !getMimeType().equals(mimeType);

            if (invalidImportDocumentType) {
                Toast.makeText(
                        getContext(),
                        Utils.getLocalString("errorDocumentFormat", "Wrong document format"),
                        Toast.LENGTH_LONG
                ).show();
            } else {
                // Saved edits belong to the previous document, so they are deleted before the new
                // file is stored.
                resetSavedPdfFormValue(getPdfEditorControlId());
                super.processActivityResult(file);
            }
        }

        @Override
        public void clear() {
            resetSavedPdfFormValue(getPdfEditorControlId());
        }

        @Override
        public SDocumentValue createEmptyValue() {
            return SPdfFormValue.createEmpty();
        }

        @Override
        public int getIconRes() {
            return R.drawable.ic_document_pdf;
        }

        @Override
        protected CharSequence[] getDocumentActions() {
            return new String[]{
                    Utils.getLocalString("selectButton", "Select"),
                    Utils.getLocalString("editButton", "Edit"),
                    Utils.getLocalString("clearButton", "Clear")
            };
        }

        @Override
        protected void processDocumentAction(int which) {
            // Index 0 is Select, 1 is Edit, and every other index, which is 2 in this list, clears
            // the value.
            if (which == 0) {
                chooseDocument();
            } else if (which == 1) {
                editDocument(value);
            } else {
                SDocumentInputView.this.clear();
            }
        }

        @Override
        protected String getChooseDialogTitle() {
            return "Select where to load PDF from";
        }

        private void editDocument(SDocumentValue value) {
            // The editor control and its wrapper are registered in the app config before the form
            // is pushed, so the form manager can find both by id. Their ids are derived from this
            // control's id, so each document input gets its own editor.
            PdfFormControl editControl = new PdfFormControl();
            String pdfFormEditorId = getPdfEditorControlId();
            editControl.setControlId(pdfFormEditorId);
            editControl.setFrameType(UniversalForm.FrameType.FULLSCREEN_VIEW);
            editControl.setControlType(ControlType.FULL_SCREEN);
            editControl.setFrame(new SnappiiFrame(0, 0, -1, -1));
            editControl.setControlForEdit(true);
            editControl.setShowDefaultControlAction(input.isShowActionForAddedElements());
            editControl.setHelpMessageUrl(input.getHelpMessageUrl());
            editControl.setHelpMessageMode(input.getHelpMessageMode());
            SnappiiApplication.getConfig().addControlToControlMap(editControl);

            SnappiiButton pdfFormEditorWrapper = new SnappiiButton();
            pdfFormEditorWrapper.setControlId(getPdfEditorWrapperId());
            pdfFormEditorWrapper.setControl(editControl);
            SnappiiApplication.getConfig().addControlToControlMap(pdfFormEditorWrapper);


            // The value is cast to SPdfFormValue; the PDF strategy's empty values are built with
            // SPdfFormValue.createEmpty. The clone is re-tagged with the editor's id so the editor
            // form treats it as its own value.
            SPdfFormValue cloneValue = ((SPdfFormValue) value).clone(pdfFormEditorId);
            String pdfPath = cloneValue.getPath();
            Uri uri = Uri.parse(pdfPath);
            String scheme = uri.getScheme();
            if (StringUtils.isEmpty(scheme)) {
                pdfPath = "file://" + value.getPath();
            }
            cloneValue.setPath(pdfPath);

            SFormValue formValue = new SFormValue(pdfFormEditorWrapper.getControlId());
            formValue.addControlValue(cloneValue);

            Bundle outBundle = new Bundle();
            // The parent id travels with the request so the result can be matched back to this
            // input.
            outBundle.putString("parentControlId", getControlId());

            SnappiiApplication.getFormManager().pushFormForResult(formValue, FormManager.NavigationAction.DOCUMENT_UPLOAD_PDF_EDIT, outBundle);
        }

        private String getPdfEditorWrapperId() {
            return getControlId() + "pdfFormEditor-container";
        }

        private String getPdfEditorControlId() {
            return getControlId() + "pdfFormEditor";
        }

        private void resetSavedPdfFormValue(String pdfEditorControlId) {
            // The editor control is registered only by editDocument, so before the first edit
            // there is no saved state and the database is not opened.
            boolean isExists = SnappiiApplication.getConfig().getControlById(pdfEditorControlId) != null;
            if (!isExists) return;

            SaveFormValueHelper helper = SaveFormValueHelper.getHelper(getContext());

            // The stored record is looked up by the editor id and deleted if present; an
            // SQLException just ends the reset, and the helper is closed in every case by the
            // finally block.
            try {
                String dSourcePrimaryKey = "";
                SaveFormValueRecord record = helper.selectOne(pdfEditorControlId, dSourcePrimaryKey);
                if (record != null) {
                    helper.delete(record);
                }
            } catch (SQLException e) {
                return;
            } finally {
                helper.close();
            }
        }
    }
}
