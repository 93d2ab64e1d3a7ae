/*
 * Describes a form control backed by a PDF template, parsed from its JSON config. It carries help
 * settings and a map from PDF field ids to data-source field mappings. Static helpers find the PDF
 * control behind a generic control: the control itself, its single child, or a fullscreen PDF
 * control on a universal form's first page. Actions are inherited from the universal form control,
 * but those of type "email" are removed, and users are never offered a format choice.
 */
package com.solrafen.snappii.config.controls;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.solrafen.snappii.config.Config;
import com.solrafen.snappii.config.FormAction;
import com.solrafen.snappii.config.HelpMessageMode;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class PdfFormControl extends UniversalFormControl {

    private String pdfFormTemplate;
    private String pdfUrlFieldId;

    private boolean importFormAnotherApp = false;
    private boolean showDefaultControlAction = true;

    private HelpMessageMode helpMessageMode;
    private String helpMessageUrl;

    /**
     * Null when the JSON has no dataSourceSubmitMapping key. This is distinct from an empty map,
     * which results when every entry is skipped.
     */
    private Map<String, PdfFormDataMapping> pdfFormDataMappings = null;

    private boolean isControlForEdit = false;

    /**
     * Leaves every field at its default, and no JSON is parsed.
     */
    public PdfFormControl() {
    }

    public PdfFormControl(SnappiiButton frameSnappiiButton, JsonObject ctrlObj) {
        super(frameSnappiiButton);

        parse(ctrlObj);
    }

    private void parse(JsonObject ctrlObj) {
        if (ctrlObj.has("pdfFormTemplate")) {
            setPdfFormTemplate(ctrlObj.get("pdfFormTemplate").getAsString());
        }

        if (ctrlObj.has("pdfUrlFieldId")) {
            // Angle brackets are stripped anywhere in the value, so "<fieldA>" is stored as
            // "fieldA".
            String pdfUrlFieldId = ctrlObj.get("pdfUrlFieldId").getAsString().replace("<", "").replace(">", "");
            setPdfUrlFieldId(pdfUrlFieldId);
        }

        if (ctrlObj.has("allowToUploadOwnPdf")) {
            setImportFormAnotherApp(ctrlObj.get("allowToUploadOwnPdf").getAsInt() == 1);
        }

        if (ctrlObj.has("helpMode")) {
            setHelpMessageMode(HelpMessageMode.fromInt(ctrlObj.get("helpMode").getAsInt()));

            // helpMessageUrl is read whenever helpMode is present, so the two keys must appear
            // together.
            setHelpMessageUrl(ctrlObj.get("helpMessageUrl").getAsString());
        }

        if (ctrlObj.has("dataSourceSubmitMapping")) {
            pdfFormDataMappings = new HashMap<>();
            JsonArray dataMappingJson = ctrlObj.getAsJsonArray("dataSourceSubmitMapping");
            // Mappings are keyed by PDF field id. A later entry with the same id replaces an
            // earlier one, and entries that report dontUse are skipped.
            for (int i = 0; i < dataMappingJson.size(); i++) {
                PdfFormDataMapping dataMapping = PdfFormDataMapping
                        .fromJson(dataMappingJson.get(i).getAsJsonObject());
                if (!dataMapping.dontUse()) {
                    pdfFormDataMappings.put(dataMapping.getInputFieldId(), dataMapping);
                }
            }
        }
    }

    public String getPdfFormTemplate() {
        return pdfFormTemplate;
    }

    public void setPdfFormTemplate(String pdfFormTemplate) {
        this.pdfFormTemplate = pdfFormTemplate;
    }

    public String getPdfUrlFieldId() {
        return pdfUrlFieldId;
    }

    public void setPdfUrlFieldId(String pdfUrlFieldId) {
        this.pdfUrlFieldId = pdfUrlFieldId;
    }

    public static boolean isPdfFormControl(Control control) {
        // The null check must come first, because getPdfControl dereferences its argument.
        return control != null && (getPdfControl(control) != null);
    }

    @Override
    public List<FormAction> getActions() {
        // Removing from a copy leaves the list returned by the superclass untouched.
        final List<FormAction> actions = new ArrayList<>(super.getActions());
        for (Iterator<FormAction> iter = actions.iterator(); iter.hasNext(); ) {
            FormAction action = iter.next();
            if (action.getActionType().equals("email")) {
                iter.remove();
            }
        }
        return actions;
    }

    public static PdfFormControl getPdfControl(Control control) {
        PdfFormControl resultControl = null;

        // Checks run in order: the control itself, then a container whose only child is a PDF
        // control, then a universal form's fullscreen PDF control. The first match wins, and null
        // means none was found.
        if (control instanceof PdfFormControl) {
            resultControl = (PdfFormControl) control;
        } else if (control.getControls() != null && control.getControls().size() == 1
                && control.getControls().get(0) instanceof PdfFormControl) {
            resultControl = (PdfFormControl) control.getControls().get(0);
        } else if (control instanceof UniversalForm) {
            resultControl = getFullscreenPdfForm((UniversalForm) control);
        }

        return resultControl;
    }

    private static PdfFormControl getFullscreenPdfForm(UniversalForm control) {
        if (!control.getPages().isEmpty()) {
            PdfFormControl resultControl = null;
            // Only the first page is scanned, and the first PDF control framed as FULLSCREEN_VIEW
            // is returned. PDF controls with other frame types are passed over.
            List<Control> firstPage = control.getPages().get(0);

            for (Control button : firstPage) {
                if (button instanceof PdfFormControl &&
                        ((PdfFormControl) button).getFrameType() == UniversalForm.FrameType.FULLSCREEN_VIEW) {
                    resultControl = (PdfFormControl) button;
                    break;
                }
            }

            return resultControl;
        }
        return null;
    }

    @Override
    public boolean isAllowUserChooseFormat() {
        // Always false, whatever the superclass would report.
        return false;
    }

    public void setControlForEdit(boolean controlForEdit) {
        isControlForEdit = controlForEdit;
    }

    public boolean isImportFormAnotherApp() {
        return importFormAnotherApp;
    }

    public void setImportFormAnotherApp(boolean importFormAnotherApp) {
        this.importFormAnotherApp = importFormAnotherApp;
    }

    public HelpMessageMode getHelpMessageMode() {
        return helpMessageMode;
    }

    public void setHelpMessageMode(HelpMessageMode helpMessageMode) {
        this.helpMessageMode = helpMessageMode;
    }

    public String getHelpMessageUrl() {
        return helpMessageUrl;
    }

    public void setHelpMessageUrl(String helpMessageUrl) {
        this.helpMessageUrl = helpMessageUrl;
    }

    public boolean isShowDefaultControlAction() {
        return showDefaultControlAction;
    }

    public void setShowDefaultControlAction(boolean showDefaultControlAction) {
        this.showDefaultControlAction = showDefaultControlAction;
    }

    public Map<String, PdfFormDataMapping> getPdfFormDataMappings() {
        return pdfFormDataMappings;
    }

    public void matchDataSourceTypes(Config config) {
    }
}
