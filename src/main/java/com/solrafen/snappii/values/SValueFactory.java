/*
 * Builds the starting value for any configured control. createControlValue tests the control's
 * class in a fixed order and returns on the first match: forms, data source lists, inputs, static
 * content, buttons, then full-screen and list screens, with a plain SValue as the fallback. Most
 * of the specific input classes are also FormInput, since they are passed where a FormInput is
 * expected, so the order matters: a new input type must be tested before the FormInput catch-all,
 * and PDFButton before the generic button test. The helpers at the bottom look up a bound field in
 * the item through DataSourceUtils and turn what they find into text or a path with textOf and
 * pathOf. Every method is static and keeps no state.
 */
package com.solrafen.snappii.values;

import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.config.FieldId;
import com.solrafen.snappii.config.UserLoginInfo;
import com.solrafen.snappii.config.controls.AbstractTableInput;
import com.solrafen.snappii.config.controls.AdvancedControl;
import com.solrafen.snappii.config.controls.AudioInput;
import com.solrafen.snappii.config.controls.AudioPlayer;
import com.solrafen.snappii.config.controls.BooleanInput;
import com.solrafen.snappii.config.controls.BrowserButton;
import com.solrafen.snappii.config.controls.CalculatedField;
import com.solrafen.snappii.config.controls.CodeInput;
import com.solrafen.snappii.config.controls.CommunityControl;
import com.solrafen.snappii.config.controls.CommunityQuestionControl;
import com.solrafen.snappii.config.controls.Control;
import com.solrafen.snappii.config.controls.ControlType;
import com.solrafen.snappii.config.controls.DSCalculatedField;
import com.solrafen.snappii.config.controls.DataType;
import com.solrafen.snappii.config.controls.DatetimeInput;
import com.solrafen.snappii.config.controls.DocumentUploadInput;
import com.solrafen.snappii.config.controls.DrawingInput;
import com.solrafen.snappii.config.controls.FileUploadInput;
import com.solrafen.snappii.config.controls.FormInput;
import com.solrafen.snappii.config.controls.HasFieldId;
import com.solrafen.snappii.config.controls.Image;
import com.solrafen.snappii.config.controls.Label;
import com.solrafen.snappii.config.controls.ListButton;
import com.solrafen.snappii.config.controls.ListItemControl;
import com.solrafen.snappii.config.controls.LocationInput;
import com.solrafen.snappii.config.controls.MapButton;
import com.solrafen.snappii.config.controls.MapNearbyControl;
import com.solrafen.snappii.config.controls.MultipleChoiceList;
import com.solrafen.snappii.config.controls.NearbyButton;
import com.solrafen.snappii.config.controls.NearbyItemControl;
import com.solrafen.snappii.config.controls.NotificationItemControl;
import com.solrafen.snappii.config.controls.PDFButton;
import com.solrafen.snappii.config.controls.PDFViewerControl;
import com.solrafen.snappii.config.controls.PdfFormControl;
import com.solrafen.snappii.config.controls.PhotoInput;
import com.solrafen.snappii.config.controls.RSSReaderButton;
import com.solrafen.snappii.config.controls.RadioGroup;
import com.solrafen.snappii.config.controls.RadioInput;
import com.solrafen.snappii.config.controls.ReviewListControl;
import com.solrafen.snappii.config.controls.ScannerDetailControl;
import com.solrafen.snappii.config.controls.TableSelectionControl;
import com.solrafen.snappii.config.controls.TextInput;
import com.solrafen.snappii.config.controls.UniversalForm;
import com.solrafen.snappii.config.controls.VideoButton;
import com.solrafen.snappii.config.controls.VideoInput;
import com.solrafen.snappii.config.controls.VideoPlayer;
import com.solrafen.snappii.database.DataSourceUtils;
import com.solrafen.snappii.database.DatasourceItem;
import com.solrafen.snappii.utils.LocationUtils;
import com.solrafen.snappii.utils.Utils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * Makes the value a control starts with: of the class its view takes, filled from the control's
 * config (titles, images, URLs, defaults) and, where the control is bound to a data source field,
 * from the data source item the form or list cell shows. Inputs take a field's value only when
 * auto fill is on for them; labels, images, players and the like always show their field.
 */
public class SValueFactory {

    /**
     * Only static methods are used, so no instance is ever made.
     */
    private SValueFactory() {
    }

    /**
     * @param control the control, or null
     * @param item    the item to fill bound fields from, or null
     * @return the value keyed by the control id; null only for a null control
     */
    public static SValue createControlValue(Control control, DatasourceItem item) {
        // A null control is the only case that returns null. Every branch below returns a new
        // value whose control id is the control's id.
        if (control == null) {
            return null;
        }
        String controlId = control.getControlId();

        // Forms
        if (control instanceof PdfFormControl) {
            // A PDF form starts empty with no path. The item is not consulted.
            SPdfFormValue value = new SPdfFormValue(controlId);
            value.setEmpty(true);
            return value;
        }
        if (control instanceof UniversalForm) {
            // A universal form that is shown as a button, either through its control type or
            // through the BUTTON_VIEW frame type, gets the same title-and-image value as any other
            // button. Any other universal form becomes a nested form value.
            if (isButton(control) || ((UniversalForm) control).getFrameType() == UniversalForm.FrameType.BUTTON_VIEW) {
                return createButtonValue(control);
            }
            return createFormValue(controlId, item);
        }

        // Data source lists, galleries and maps
        if (control instanceof TableSelectionControl) {
            // It starts with no checked items. Rows are added later through add(row,
            // itemHashCode).
            STableSelectionValue value = new STableSelectionValue(controlId);
            value.setEmpty(true);
            return value;
        }
        // Advanced controls get an untyped empty value, whatever the item holds.
        if (control instanceof AdvancedControl) {
            SValue value = new SValue(controlId);
            value.setEmpty(true);
            return value;
        }

        // Inputs
        if (control instanceof AbstractTableInput) {
            // It starts with no rows. Rows are never filled from the item here.
            STableInputValue value = new STableInputValue(controlId);
            value.setEmpty(true);
            return value;
        }
        if (control instanceof DSCalculatedField) {
            // The value's class follows the field type that the control computes, and that helper
            // leaves the control id unset. The id is therefore assigned here, and the text is
            // cleared so the value starts empty whatever the item holds.
            SValue value = getDSFieldNewValue((DSCalculatedField) control);
            value.setControlId(controlId);
            value.setTextValue("");
            value.setEmpty(true);
            return value;
        }
        if (control instanceof CalculatedField) {
            // No default is passed, so a calculated field gets text only from its bound field when
            // auto fill is on.
            return createTextValue((CalculatedField) control, null, item);
        }
        if (control instanceof TextInput) {
            // A text input starts from its configured default. createTextValue drops the default
            // if it looks like a formula.
            return createTextValue((TextInput) control, ((TextInput) control).getDefaultValue(), item);
        }
        if (control instanceof BooleanInput) {
            return createBooleanValue((BooleanInput) control, item);
        }
        if (control instanceof MultipleChoiceList) {
            return createListValue((MultipleChoiceList) control, item);
        }
        if (control instanceof RadioInput) {
            // A radio option's text is its own option value, never null. It starts unchecked and
            // is grouped by group id. The item is not used.
            RadioInput radioInput = (RadioInput) control;
            SRadioInputValue value = new SRadioInputValue(controlId);
            value.setGroupId(radioInput.getGroupId());
            value.setTextValue(StringUtils.defaultString(radioInput.getValue()));
            value.setChecked(false);
            return value;
        }
        if (control instanceof CodeInput) {
            return createCodeValue((CodeInput) control, item);
        }
        if (control instanceof AudioInput) {
            return fillFileValue(new SAudioValue(controlId), (AudioInput) control, item);
        }
        if (control instanceof VideoInput) {
            return createVideoInputValue((VideoInput) control, item);
        }
        // Photo and drawing inputs share one image value type. Both are filled in the same way as
        // any other file input.
        if (control instanceof PhotoInput || control instanceof DrawingInput) {
            return fillFileValue(new SImageValue(controlId), (FormInput) control, item);
        }
        if (control instanceof LocationInput) {
            return createLocationValue((LocationInput) control, item);
        }
        if (control instanceof DocumentUploadInput) {
            DocumentUploadInput input = (DocumentUploadInput) control;
            // A PDF document gets the PDF form value type, which is itself an SDocumentValue, so
            // fillFileValue treats both types in the same way.
            SDocumentValue value = input.getDocumentType() == DocumentUploadInput.DocumentType.PDF
                    ? new SPdfFormValue(controlId) : new SDocumentValue(controlId);
            return fillFileValue(value, input, item);
        }
        if (control instanceof FileUploadInput) {
            // Never empty: the upload button acts only on a non-empty value.
            SDataUploadValue value = new SDataUploadValue(controlId);
            value.setDocumentType(((FileUploadInput) control).getDocumentType());
            return value;
        }
        if (control instanceof DatetimeInput) {
            return createCalendarValue((DatetimeInput) control, item);
        }
        // A radio group stores its selection as plain text, starting from the group's default.
        if (control instanceof RadioGroup) {
            RadioGroup radioGroup = (RadioGroup) control;
            return createTextValue(radioGroup, radioGroup.getDefaultValue(), item);
        }
        // This is the catch-all for every other form input: a text value with no default. It has
        // to stay below the specific input checks, because those controls are FormInputs as well
        // and would otherwise land here.
        if (control instanceof FormInput) {
            return createTextValue((FormInput) control, null, item);
        }

        // Static content
        if (control instanceof Label) {
            return createLabelValue((Label) control, item);
        }
        if (control instanceof Image) {
            Image image = (Image) control;
            SImageValue value = new SImageValue(controlId);
            // When the item has the bound field, its path wins even if it is blank. For example, a
            // field holding "" gives path "" and an empty value, and the configured image URL is
            // ignored. The URL is used only when the field is absent.
            String path = pathOr(getFieldValue(item, image.getImageFieldId()), image.getImageUrl());
            value.setPath(path);
            value.setEmpty(StringUtils.isBlank(path));
            return value;
        }
        if (control instanceof AudioPlayer) {
            AudioPlayer player = (AudioPlayer) control;
            SAudioValue value = new SAudioValue(controlId);
            String path = pathOr(getFieldValue(item, player.getMediaFieldId()), player.getMediaUrl());
            value.setPath(path);
            value.setEmpty(StringUtils.isBlank(path));
            return value;
        }
        if (control instanceof VideoPlayer) {
            VideoPlayer player = (VideoPlayer) control;
            SVideoValue value = new SVideoValue(controlId);
            String path = pathOr(getFieldValue(item, player.getMediaFieldId()), player.getMediaUrl());
            value.setPath(path);
            // The thumbnail follows the same field-or-URL rule, but only the media path decides
            // whether the value is empty.
            value.setThumbnail(pathOr(getFieldValue(item, player.getThumbnailFieldId()), player.getThumbnailUrl()));
            value.setEmpty(StringUtils.isBlank(path));
            return value;
        }

        // Buttons
        if (control instanceof PDFButton) {
            // This is tested before isButton, so a PDF button whose control type is a button type
            // still gets its PDF value and not the plain button value.
            return createPdfButtonValue((PDFButton) control, item);
        }
        // Any other control whose control type is BUTTON_IMAGE or BUTTON_TEXT is treated as a
        // button, whatever its class.
        if (isButton(control)) {
            return createButtonValue(control);
        }

        // Screens shown in a frame or full screen
        if (control instanceof PDFViewerControl) {
            PDFViewerControl viewer = (PDFViewerControl) control;
            SPdfFormValue value = new SPdfFormValue(controlId);
            // The viewer takes the bound field's path when the field exists, otherwise the
            // configured URL. The value is empty when the resulting path is blank.
            String path = pathOr(getFieldValue(item, viewer.getFieldId()), viewer.getUrl());
            value.setPath(path);
            value.setEmpty(StringUtils.isBlank(path));
            return value;
        }
        if (control instanceof VideoButton) {
            VideoButton videoButton = (VideoButton) control;
            SValue value = new SValue(controlId);
            // The configured video id is the starting point. A bound field replaces it only when
            // the field's text is not blank, and the id is then extracted from that URL by
            // getVideoIdFromUrl. A blank field keeps the configured id, unlike the image rule
            // above.
            String videoId = videoButton.getYoutubeId();
            SValue fieldValue = getFieldValue(item, videoButton.getUrlFieldId());
            if (fieldValue != null && StringUtils.isNotBlank(textOf(fieldValue))) {
                videoId = VideoButton.getVideoIdFromUrl(textOf(fieldValue));
            }
            value.setTextValue(StringUtils.defaultString(videoId));
            value.setEmpty(StringUtils.isBlank(videoId));
            return value;
        }
        if (control instanceof BrowserButton) {
            return createWebViewValue((BrowserButton) control, item);
        }
        if (control instanceof RSSReaderButton) {
            RSSReaderButton rss = (RSSReaderButton) control;
            SValue value = new SValue(controlId);
            // A bound field's text, even blank, replaces the configured feed URL. An empty value
            // results when the chosen URL is blank.
            String url = textOr(getFieldValue(item, rss.getUrlFieldId()), rss.getUrl());
            value.setTextValue(url);
            value.setEmpty(StringUtils.isBlank(url));
            return value;
        }
        if (control instanceof MapButton) {
            return createLocationListValue((MapButton) control, item);
        }
        if (control instanceof MapNearbyControl) {
            // This value type is created with its no-argument constructor, so the control id is
            // set afterwards.
            SBusinessListValue value = new SBusinessListValue();
            value.setControlId(controlId);
            return value;
        }
        if (control instanceof NearbyButton) {
            // The list and business screens below start with fresh typed values keyed by the
            // control id. None of them reads the item.
            return new SListCategoriesValue(controlId);
        }
        if (control instanceof NearbyItemControl || control instanceof ReviewListControl) {
            return new SBusinessValue(controlId);
        }
        if (control instanceof ListButton) {
            return new SListItemValue(controlId);
        }
        if (control instanceof ListItemControl) {
            return new SListItem(controlId);
        }
        if (control instanceof ScannerDetailControl) {
            ScannerDetailControl detailControl = (ScannerDetailControl) control;
            SScannerDetailValue value = new SScannerDetailValue(controlId);
            // The configured content becomes the scanned content, with null turned into "". The
            // front camera flag is copied. The coupon stays null and the actions stay shown.
            value.setContent(StringUtils.defaultString(detailControl.getQrCodeContent()));
            value.setUseFrontCamera(detailControl.isUseFrontCamera());
            return value;
        }
        if (control instanceof NotificationItemControl) {
            return new SDealValue(controlId);
        }
        if (control instanceof CommunityControl) {
            return new SQuestionsValue(controlId);
        }
        if (control instanceof CommunityQuestionControl) {
            return new SResponseValue(controlId);
        }
        // An unrecognised control gets a plain value with "" text that is not marked empty.
        return new SValue(controlId);
    }

    /**
     * An empty value of the type of the field a data source calculated field computes: a number,
     * a date and/or time, a boolean, or text. Its control id is not set.
     */
    public static SValue getDSFieldNewValue(DSCalculatedField control) {
        // NUMBER maps to a numeric value, and DATE, TIME and DATETIME map to a calendar value
        // whose format is that same data type. BOOLEAN maps to a boolean value. Any other type,
        // including null, gets plain text.
        DataType fieldType = control.getFieldType();
        if (fieldType == DataType.NUMBER) {
            return new SNumericValue();
        }
        if (fieldType == DataType.DATE || fieldType == DataType.TIME || fieldType == DataType.DATETIME) {
            SCalendarValue value = new SCalendarValue();
            value.setFormat(fieldType);
            return value;
        }
        if (fieldType == DataType.BOOLEAN) {
            return new SBooleanValue();
        }
        return new SValue();
    }

    /**
     * It checks the configured control type, not the class, so controls of any class can count as
     * buttons.
     */
    private static boolean isButton(Control control) {
        ControlType type = control.getControlType();
        return type == ControlType.BUTTON_IMAGE || type == ControlType.BUTTON_TEXT;
    }

    /**
     * A button shows its title as text and its image as path.
     */
    private static SImageValue createButtonValue(Control control) {
        // A null title or null image URL becomes "". The empty flag is not touched here.
        SImageValue value = new SImageValue(control.getControlId());
        value.setTextValue(StringUtils.defaultString(control.getTitle()));
        value.setPath(StringUtils.defaultString(control.getImageUrl()));
        return value;
    }

    /**
     * A nested form's item is an empty child of the item the outer form shows.
     */
    private static SFormValue createFormValue(String controlId, DatasourceItem item) {
        SFormValue value = new SFormValue(controlId);
        // Without an item the form value gets no data source item. With one, it gets an empty
        // child of that item built by createEmptyChild, so the inner form edits a new child rather
        // than the outer item.
        if (item != null) {
            value.setDatasourceItem(DatasourceItem.createEmptyChild(item, null));
        }
        return value;
    }

    /**
     * Text value starting with the default, marked as default, then taken from the bound field
     * when auto fill is on. A default that is a formula is left to the default value formulas.
     */
    private static SValue createTextValue(FormInput input, String defaultValue, DatasourceItem item) {
        SValue value = new SValue(input.getControlId());
        // Worked example: the default "Hello" gives text "Hello", not empty, marked default. The
        // default "<today>" gives "" and an empty value. If auto fill finds the field holding
        // "abc", the text becomes "abc" and the default flag turns false. A field holding "" still
        // replaces the default and leaves the value empty.
        String text = literalDefault(defaultValue);
        value.setTextValue(text);
        value.setEmpty(StringUtils.isEmpty(text));
        value.setDefault(true);
        SValue fieldValue = getAutoFillValue(input, item);
        if (fieldValue != null) {
            String fieldText = StringUtils.defaultString(textOf(fieldValue));
            value.setTextValue(fieldText);
            value.setEmpty(StringUtils.isEmpty(fieldText));
            value.setDefault(false);
        }
        return value;
    }

    /**
     * Starts with the "no" state; a bound field's "1"/"0" count as "true"/"false".
     */
    private static SBooleanValue createBooleanValue(BooleanInput input, DatasourceItem item) {
        SBooleanValue value = new SBooleanValue(input.getControlId());
        // It starts empty. The text is set only when the bound field's text is not blank. That
        // text is trimmed first, so " 1 " becomes "1" and then "true", and "0" becomes "false".
        // Any other text, such as "yes", is stored as it is after trimming.
        value.setEmpty(true);
        SValue fieldValue = getAutoFillValue(input, item);
        if (fieldValue != null && StringUtils.isNotBlank(fieldValue.getTextValue())) {
            String text = fieldValue.getTextValue().trim();
            if ("1".equals(text)) {
                text = Boolean.TRUE.toString();
            } else if ("0".equals(text)) {
                text = Boolean.FALSE.toString();
            }
            value.setTextValue(text);
        }
        return value;
    }

    private static SListValue createListValue(MultipleChoiceList input, DatasourceItem item) {
        SListValue value = new SListValue(input.getControlId());
        value.setEmpty(true);
        SValue fieldValue = getAutoFillValue(input, item);
        if (fieldValue != null) {
            // A list field's data is copied into a new list, so later changes to this value do not
            // touch the item's list. Any other field hands over its text. In both cases, emptiness
            // is then judged from getData().
            if (fieldValue instanceof SListValue) {
                value.setData(new ArrayList<String>(((SListValue) fieldValue).getData()));
            } else {
                value.setTextValue(fieldValue.getTextValue());
            }
            value.setEmpty(value.getData().isEmpty());
        }
        return value;
    }

    private static SCodeValue createCodeValue(CodeInput input, DatasourceItem item) {
        SCodeValue value = SCodeValue.createEmpty();
        value.setControlId(input.getControlId());
        // Code inputs read two bound fields, data and image, so auto fill is checked here directly
        // instead of through getAutoFillValue. The value is empty only when both the text and the
        // path are empty.
        if (input.isEnableAutoFill() && item != null) {
            SValue dataValue = getFieldValue(item, input.getCodeDataFieldId());
            SValue imageValue = getFieldValue(item, input.getCodeImageFieldId());
            if (dataValue != null) {
                value.setTextValue(textOf(dataValue));
            }
            if (imageValue != null) {
                value.setPath(pathOf(imageValue));
            }
            value.setEmpty(StringUtils.isEmpty(value.getTextValue()) && StringUtils.isEmpty(value.getPath()));
        }
        return value;
    }

    /**
     * An empty file value, or the file of the bound field when auto fill is on.
     */
    private static SFileValue fillFileValue(SFileValue value, FormInput input, DatasourceItem item) {
        // The value starts empty. A bound field supplies a path through pathOf, so a file's path
        // or else the field's text, and a path of only spaces still counts as empty.
        value.setEmpty(true);
        SValue fieldValue = getAutoFillValue(input, item);
        if (fieldValue != null) {
            String path = StringUtils.defaultString(pathOf(fieldValue));
            value.setPath(path);
            value.setEmpty(StringUtils.isBlank(path));
        }
        return value;
    }

    private static SVideoValue createVideoInputValue(VideoInput input, DatasourceItem item) {
        SVideoValue value = new SVideoValue(input.getControlId());
        // The media file is filled first. The thumbnail field is read only when auto fill is on,
        // and getFieldValue returns null for a null item, so no item check is needed here.
        fillFileValue(value, input, item);
        if (input.isEnableAutoFill()) {
            SValue thumbnailValue = getFieldValue(item, input.getThumbnailFieldId());
            if (thumbnailValue != null) {
                value.setThumbnail(StringUtils.defaultString(pathOf(thumbnailValue)));
            }
        }
        return value;
    }

    /**
     * Empty unless filled from the bound fields. An input set to start at the device location
     * is marked default, so its view fills in the current location.
     */
    private static SLocationValue createLocationValue(LocationInput input, DatasourceItem item) {
        SLocationValue value = SLocationValue.createEmpty();
        value.setControlId(input.getControlId());
        // Marking the value default is what tells the view to use the device location. The flag is
        // cleared again below if the item supplies a location.
        if (input.isDefaultValue()) {
            value.setDefault(true);
        }
        SValue fieldValue = getAutoFillValue(input, item);
        if (fieldValue != null) {
            // A location field is used as it is. Any other field's text is parsed with no
            // description, and that parse may return null, which leaves the value empty.
            SLocationValue location = fieldValue instanceof SLocationValue
                    ? (SLocationValue) fieldValue
                    : LocationUtils.parseLocation(fieldValue.getTextValue(), null);
            if (location != null && !location.isEmpty()) {
                value.setLatitude(location.getLatitude());
                value.setLongitude(location.getLongitude());
                value.setDescription(location.getDescription());
                value.setPath(location.getPath());
                value.setEmpty(false);
                value.setDefault(false);
                // The address and map image fields override the location's own description and
                // path only when they are not blank. They are read only once a non-empty location
                // was found.
                SValue addressValue = getFieldValue(item, input.getAddressFieldId());
                if (addressValue != null && StringUtils.isNotBlank(addressValue.getTextValue())) {
                    value.setDescription(addressValue.getTextValue());
                }
                SValue mapImageValue = getFieldValue(item, input.getMapImageFieldId());
                if (mapImageValue != null && StringUtils.isNotBlank(pathOf(mapImageValue))) {
                    value.setPath(pathOf(mapImageValue));
                }
            }
        }
        return value;
    }

    /**
     * Starts with the default text, if any and not a formula, in the input's format; a bound
     * field's date is taken when auto fill is on.
     */
    private static SCalendarValue createCalendarValue(DatetimeInput input, DatasourceItem item) {
        SCalendarValue value = new SCalendarValue(input.getControlId());
        // The format is set only when the input has one, so otherwise the calendar value keeps its
        // own format.
        if (input.getFormat() != null) {
            value.setFormat(input.getFormat());
        }
        String text = literalDefault(input.getDefaultValue());
        value.setTextValue(text);
        value.setEmpty(StringUtils.isBlank(text));
        value.setDefault(true);
        SValue fieldValue = getAutoFillValue(input, item);
        if (fieldValue != null) {
            if (fieldValue instanceof SCalendarValue) {
                // The field's Calendar is cloned, so changing this input's date cannot change the
                // item's stored value. Emptiness is copied from the field value.
                value.setCalendar((Calendar) ((SCalendarValue) fieldValue).getCalendar().clone());
                value.setEmpty(fieldValue.isEmpty());
            } else {
                // A non-calendar field hands over its text. null becomes "", and blank text marks
                // the value empty.
                value.setTextValue(StringUtils.defaultString(fieldValue.getTextValue()));
                value.setEmpty(StringUtils.isBlank(fieldValue.getTextValue()));
            }
            value.setDefault(false);
        }
        return value;
    }

    /**
     * The label's text (tags replaced), or the bound field's text.
     */
    private static SValue createLabelValue(Label label, DatasourceItem item) {
        SValue value = new SValue(label.getControlId());
        // A bound field's text wins even when blank. Tags are replaced only in the label's own
        // configured text, never in text that comes from the item.
        String text = textOr(getFieldValue(item, label.getTextFieldId()),
                replaceTags(StringUtils.defaultString(label.getText())));
        value.setTextValue(text);
        value.setEmpty(StringUtils.isEmpty(text));
        return value;
    }

    /**
     * The PDF comes from the bound field when there is one, otherwise from the button's URL. The
     * button's image is shown until the PDF is stored, then its second image.
     */
    private static SPdfButtonValue createPdfButtonValue(PDFButton button, DatasourceItem item) {
        SPdfButtonValue value = new SPdfButtonValue(button.getControlId());
        // The first image is shown at first and is also stored as the image for the not-loaded
        // state. The second image is stored for the loaded state.
        String imageUrl = StringUtils.defaultString(button.getImageUrl());
        value.setTextValue(StringUtils.defaultString(button.getTitle()));
        value.setPath(imageUrl);
        value.setNotLoadedImageUrl(imageUrl);
        value.setLoadedImageUrl(StringUtils.defaultString(button.getImageUrl2()));
        // A present bound field supplies the PDF URL even when blank. The button's URL is used
        // only without the field.
        value.setPdfUrl(textOr(getFieldValue(item, button.getFieldId()), button.getUrl()));
        return value;
    }

    private static SWebViewValue createWebViewValue(BrowserButton browser, DatasourceItem item) {
        SWebViewValue value = new SWebViewValue(browser.getControlId());
        // The URL follows the field-or-config rule. The HTML field, when present, replaces the
        // configured HTML even if its text is blank or null, in which case the HTML becomes "".
        String url = textOr(getFieldValue(item, browser.getUrlFieldId()), browser.getUrl());
        String html = StringUtils.defaultString(browser.getHtml());
        SValue htmlValue = getFieldValue(item, browser.getHtmlFieldId());
        if (htmlValue != null) {
            html = StringUtils.defaultString(htmlValue.getTextValue());
        }
        value.setUrl(url);
        value.setHtml(html);
        value.setZipFileUrl(StringUtils.defaultString(browser.getZipFileUrl()));
        value.setIndexPath(StringUtils.defaultString(browser.getIndexPath()));
        value.setCodeSource(StringUtils.defaultString(browser.getCodeSource()));
        value.setNewWebTab(browser.isNewWebTab());
        return value;
    }

    /**
     * The point of the bound location field (with the pin field as its description), or else the
     * map's fixed location; no point when there is neither.
     */
    private static SLocationListValue createLocationListValue(MapButton map, DatasourceItem item) {
        SLocationListValue value = new SLocationListValue(map.getControlId());
        List<SLocationValue> locations = new ArrayList<SLocationValue>();
        // Worked cases: a location field gives a copy of it, with the pin text as its description
        // when a pin field exists. A text field is parsed together with the pin. With no bound
        // location at all, the map's fixed location is used. A bound field that yields an empty
        // location object gives no point, and the fixed location is not tried.
        SLocationValue location = null;
        SValue locationValue = getFieldValue(item, map.getLocationFieldId());
        if (locationValue != null) {
            SValue pinValue = getFieldValue(item, map.getPinFieldId());
            String pin = pinValue != null ? pinValue.getTextValue() : null;
            if (locationValue instanceof SLocationValue) {
                // The clone is keyed by the map's control id, so the pin description is set on
                // that copy and not on the item's value.
                location = ((SLocationValue) locationValue).clone(map.getControlId());
                if (pin != null) {
                    location.setDescription(pin);
                }
            } else {
                location = LocationUtils.parseLocation(locationValue.getTextValue(), pin);
            }
        }
        // The fixed location is a fallback only when nothing was produced from the item, not when
        // the item's location turned out empty.
        if (location == null && map.getLocation() != null) {
            location = map.getLocation().clone(map.getControlId());
        }
        if (location != null && !location.isEmpty()) {
            locations.add(location);
        }
        value.setData(locations);
        value.setEmpty(locations.isEmpty());
        return value;
    }

    /**
     * The bound field's value for an input with auto fill on, or null.
     */
    private static SValue getAutoFillValue(FormInput input, DatasourceItem item) {
        // Auto fill needs all three: an item, the input's auto fill flag, and a control that names
        // a bound field through HasFieldId. Otherwise the input keeps its configured start.
        if (item == null || !input.isEnableAutoFill() || !(input instanceof HasFieldId)) {
            return null;
        }
        return getFieldValue(item, ((HasFieldId) input).getFieldId());
    }

    /**
     * The item's value of the field bound in its data source, or null when there is no item, no
     * field or no value.
     */
    private static SValue getFieldValue(DatasourceItem item, FieldId fieldId) {
        // A field id that reports isDontUse counts as no binding at all.
        if (item == null || fieldId == null || fieldId.isDontUse()) {
            return null;
        }
        // When the item knows its data source, the field id is resolved for that data source.
        // Otherwise the field id's plain id is used.
        return getFieldValue(item, item.getDataSourceId() != null ? fieldId.getId(item.getDataSourceId()) : fieldId.getId());
    }

    private static SValue getFieldValue(DatasourceItem item, String fieldId) {
        // A blank resolved id gives null instead of a lookup.
        if (item == null || StringUtils.isBlank(fieldId)) {
            return null;
        }
        return DataSourceUtils.getValueFromDSByFiledId(item, fieldId);
    }

    /**
     * The path of the field value, or the given default when there is no field value; never null.
     */
    private static String pathOr(SValue fieldValue, String defaultPath) {
        // Only a missing field value falls back to the default. A present field with a blank path
        // yields "", for example an image field holding "" hides the configured URL.
        return StringUtils.defaultString(fieldValue != null ? pathOf(fieldValue) : defaultPath);
    }

    /**
     * The text of the field value, or the given default when there is no field value; never null.
     */
    private static String textOr(SValue fieldValue, String defaultText) {
        return StringUtils.defaultString(fieldValue != null ? textOf(fieldValue) : defaultText);
    }

    /**
     * A field value as text: its text, or the path of a file value with no text.
     */
    private static String textOf(SValue value) {
        // Example: a file value with text "" and path "a.jpg" gives "a.jpg". With text "x" it
        // gives "x". A non-file value always gives its text, which may be null.
        String text = value.getTextValue();
        if (StringUtils.isBlank(text) && value instanceof SFileValue) {
            return ((SFileValue) value).getPath();
        }
        return text;
    }

    /**
     * A field value as a file path or URL: the path of a file value (not of a location's map),
     * otherwise the text.
     */
    private static String pathOf(SValue value) {
        // For a file value with a blank path, and for every location value, the text is returned
        // instead.
        if (value instanceof SFileValue && !(value instanceof SLocationValue)
                && StringUtils.isNotBlank(((SFileValue) value).getPath())) {
            return ((SFileValue) value).getPath();
        }
        return value.getTextValue();
    }

    /**
     * The default as text, or "" for none or for a formula (a default with "<" or "(", which
     * the default value formulas compute).
     */
    private static String literalDefault(String defaultValue) {
        // Examples: "10" stays "10", while "<user.name>" and "max(a,b)" both give "". Any literal
        // that merely contains "(" also gives "", because only these two characters are checked.
        if (defaultValue == null || defaultValue.contains("<") || defaultValue.contains("(")) {
            return "";
        }
        return defaultValue;
    }

    /**
     * Replaces user tags (e.g. "&lt;user.emailAddress&gt;") and device tags in a text that has
     * any.
     */
    private static String replaceTags(String text) {
        String result = text;
        // User tags are looked for case-sensitively and filled from the logged-in user info of the
        // application instance. Device tags are looked for without regard to case. Text without
        // either marker is returned unchanged.
        if (result.contains("<user")) {
            result = UserLoginInfo.replaceUserTags(result, SnappiiApplication.getInstance().getUserInfo());
        }
        if (StringUtils.containsIgnoreCase(result, "<device")) {
            result = Utils.replaceDeviceTags(result);
        }
        return result;
    }
}
