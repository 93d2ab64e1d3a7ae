/*
 * Opens a document that another app hands over in an intent as a form in this app. isCustomStartup
 * treats any intent that carries a data URI as such a launch. doStartup builds a one-use helper
 * that asks the config for the default control for PDF files, prepares the control that should
 * receive the file, resolves the URI to a local file and stores that file's URI string in a new
 * control value. If a form value comes out of this, it is pushed onto the form manager with
 * navigation marked as coming from an external app; otherwise the startup ends with nothing
 * pushed.
 */
package com.solrafen.snappii.utils;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.config.controls.Control;
import com.solrafen.snappii.config.controls.DocumentUploadInput;
import com.solrafen.snappii.config.controls.PdfFormControl;
import com.solrafen.snappii.config.controls.SnappiiButton;
import com.solrafen.snappii.config.controls.UniversalForm;
import com.solrafen.snappii.network.NewSnappiiRequestor;
import com.solrafen.snappii.ui.view.FormManager;
import com.solrafen.snappii.values.SDocumentValue;
import com.solrafen.snappii.values.SFormValue;
import com.solrafen.snappii.values.SPdfFormValue;
import com.solrafen.snappii.values.SValue;
import com.solrafen.snappii.values.SValueFactory;

import java.io.File;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public final class StartupManager {

    /**
     * Only the presence of a data URI is checked, not its scheme or MIME type; a null intent
     * throws NullPointerException here.
     */
    public static boolean isCustomStartup(Intent startupIntent) {
        return startupIntent.getData() != null;
    }

    public static void doStartup(Context context, Intent intent, NewSnappiiRequestor requestor) {
        StartupImpl startup = new StartupImpl(context, intent, requestor);
        startup.doStartup();
    }

    /**
     * Holds the launch intent and context for one startup; the intent's data URI is read when the
     * file is opened.
     */
    private static class StartupImpl {
        private static final String TAG = StartupImpl.class.getSimpleName();

        private Context context;
        private Intent intent;
        private NewSnappiiRequestor requestor;

        public StartupImpl(Context context, Intent intent, NewSnappiiRequestor requestor) {
            this.context = context;
            this.intent = intent;
            this.requestor = requestor;
        }

        /**
         * Returns silently with nothing pushed when no config is loaded, when no default PDF
         * control is set, or when getFormValue yields null.
         */
        public void doStartup() {
            SFormValue formValue = null;
            if (SnappiiApplication.getConfig() != null) {
                // The MIME type is fixed to PDF whatever type the incoming intent declares.
                String pdfFormControlId = SnappiiApplication.getConfig().getDefaultControlForMimeType("application/pdf");

                if (!StringUtils.isEmpty(pdfFormControlId)) {
                    Control controlToStart = SnappiiApplication.getConfig().getControlById(pdfFormControlId);

                    formValue = getFormValue(controlToStart);

                    if (formValue != null) {
                        SnappiiApplication.getFormManager().pushForm(formValue, FormManager.NavigationAction.FROM_EXTERNAL_APP);
                    }
                }
            }


        }

        /**
         * Handles two control kinds and returns null for any other kind. A PdfFormControl is
         * wrapped in a new button whose id is the control id plus "editor-container" (for example
         * "pdf1" gives "pdf1editor-container"), and the form value is keyed by that wrapper id.
         * For a UniversalForm, the first PDF document upload input found in page order receives
         * the file, and the form value is keyed by the form's own id. A form without such an
         * input, or a file that cannot be resolved, also gives null.
         */
        private SFormValue getFormValue(Control controlToStart) {
            SFormValue formValue = null;
            if (controlToStart instanceof PdfFormControl) {
                SnappiiButton wrapper = new SnappiiButton();
                wrapper.setControlId(controlToStart.getControlId() + "editor-container");
                wrapper.setControl(controlToStart);
                //do not loose ad settings
                wrapper.setAdSettings(controlToStart.getAdSettings());
                // Registers the wrapper under its new id, the same id the form value below is
                // keyed by.
                SnappiiApplication.getConfig().addControlToControlMap(wrapper);

                SValue rootControlValue = SValueFactory.createControlValue(SnappiiApplication.getConfig().
                        getControlById(controlToStart.getControlId()), null);
                formValue= new SFormValue(wrapper.getControlId());

                // The wrapper id is passed as the dir argument with an empty extension, while the
                // upload-input case passes "pdf".
                File fileToOpen = openFile(intent.getData(), wrapper.getControlId(), "");

                if (fileToOpen != null) {
                    String filePath = getPathFromFile(fileToOpen);
                    setValue(rootControlValue, filePath);
                    formValue.addControlValue(rootControlValue);
                }
                else {
                    Log.e(TAG, "Unable to resolve pdf file to open");
                    // Dropping the form value makes doStartup push nothing.
                    formValue = null;
                }
            } else if (controlToStart instanceof UniversalForm) {
                DocumentUploadInput documentUploadInput = null;
                List<List<Control>> pages = ((UniversalForm) controlToStart).getPages();
                // The labeled break leaves both loops at the first match, so an input on an
                // earlier page wins over one on a later page.
                outer:
                for(List<Control> page:pages) {
                    for(Control control:page) {
                        if (control instanceof DocumentUploadInput && ((DocumentUploadInput) control).getDocumentType() == DocumentUploadInput.DocumentType.PDF) {
                            documentUploadInput = (DocumentUploadInput) control;
                            break outer;
                        }
                    }
                }
                if (documentUploadInput != null) {

                    formValue = new SFormValue(controlToStart.getControlId());

                    SValue rootControlValue = SValueFactory.createControlValue(SnappiiApplication.getConfig().
                            getControlById(documentUploadInput.getControlId()), null);

                    File fileToOpen = openFile(intent.getData(), documentUploadInput.getControlId(), "pdf");

                    if (fileToOpen != null) {
                        String filePath = getPathFromFile(fileToOpen);
                        setValue(rootControlValue, filePath);
                        formValue.addControlValue(rootControlValue);
                    }
                    else {
                        Log.e(TAG, "Unable to resolve pdf file to open");
                        formValue = null;
                    }
                }
            }
            return formValue;
        }

        /**
         * A "file" URI is used directly through its path without copying; every other scheme, such
         * as content, goes through IOUtils.resolveContent with the context. A null URI gives null.
         */
        private File openFile(Uri fileUri, String dir, String ext) {
            File file = null;
            if (fileUri == null) return null;
            if ("file".equals(fileUri.getScheme())) {
                file = new File(fileUri.getPath());
            } else {
                file = IOUtils.resolveContent(context, dir, ext, fileUri);
            }
            return file;
        }

        private String getPathFromFile(File file) {
            return Uri.fromFile(file).toString();
        }

        /**
         * Only PDF form and document values receive the path and are marked non-empty; any other
         * value type is left as created, yet the caller still adds it to the form.
         */
        private void setValue(SValue sValue, String stringValue){
            if (sValue instanceof SPdfFormValue) {
                ((SPdfFormValue) sValue).setPath(stringValue);
                sValue.setEmpty(false);
            } else if (sValue instanceof SDocumentValue) {
                ((SDocumentValue) sValue).setPath(stringValue);
                sValue.setEmpty(false);
            }
        }
    }

}
