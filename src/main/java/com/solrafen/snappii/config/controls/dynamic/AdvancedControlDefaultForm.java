package com.solrafen.snappii.config.controls.dynamic;

import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.config.AdvancedControlAction;
import com.solrafen.snappii.config.Config;
import com.solrafen.snappii.config.FieldId;
import com.solrafen.snappii.config.FormAction;
import com.solrafen.snappii.config.controls.AdvancedControl;
import com.solrafen.snappii.config.controls.BooleanInput;
import com.solrafen.snappii.config.controls.Control;
import com.solrafen.snappii.config.controls.ControlType;
import com.solrafen.snappii.config.controls.DataType;
import com.solrafen.snappii.config.controls.DatetimeInput;
import com.solrafen.snappii.config.controls.FormInput;
import com.solrafen.snappii.config.controls.Label;
import com.solrafen.snappii.config.controls.PhotoInput;
import com.solrafen.snappii.config.controls.SnappiiButton;
import com.solrafen.snappii.config.controls.SnappiiFrame;
import com.solrafen.snappii.config.controls.TextInput;
import com.solrafen.snappii.config.controls.UniversalFormControl;
import com.solrafen.snappii.database.DataField;
import com.solrafen.snappii.database.DataSource;
import com.solrafen.snappii.utils.DataSourceEnums;
import com.solrafen.snappii.utils.Utils;

import java.util.ArrayList;
import java.util.List;

/**
 * Add or update form of an advanced control that has no custom form: one captioned input for each
 * visible field of the control's data source, stacked down the screen, submitted to that data
 * source. The inputs are made, and registered in the config, the first time the form is looked up.
 */
public class AdvancedControlDefaultForm extends UniversalFormControl implements DynamicControl {

    /**
     * Sizes on the config's canvas, scaled to the screen when the inputs are made.
     */
    private static final int MARGIN = 10;
    private static final int CAPTION_HEIGHT = 20;
    private static final int INPUT_HEIGHT = 30;

    private final AdvancedControl advancedControl;
    private final DataSourceEnums.SubmissionType submissionType;
    /**
     * Guards the one-time build in getControl. It is never reset, so later changes to the data
     * source do not rebuild the form.
     */
    private boolean built = false;

    public AdvancedControlDefaultForm(AdvancedControl advancedControl, DataSourceEnums.SubmissionType submissionType, String formControlId) {
        this.advancedControl = advancedControl;
        this.submissionType = submissionType;
        // The form has its own control id but shows the advanced control's title and name.
        setControlId(formControlId);
        setTitle(advancedControl.getTitle());
        setName(advancedControl.getName());
        setControlType(ControlType.FULL_SCREEN);
        setFrameType(FrameType.FULLSCREEN_VIEW);
        setShowSubmitButton(true);
        setActionAfterSubmit(ActionAfterSubmit.CLOSE);
        List<FormAction> actions = new ArrayList<FormAction>();
        // ADD is mode 1 and every other submission type mode 2, as for custom forms.
        actions.add(AdvancedControlAction.from(advancedControl,
                submissionType == DataSourceEnums.SubmissionType.ADD ? 1 : 2));
        setActions(actions);
    }

    /**
     * 1 marks a form of an advanced control.
     */
    @Override
    public int getControlViewType() {
        return 1;
    }

    @Override
    public Control getControl(Config config) {
        // Built on first lookup because the inputs need the config's scale and data source, which
        // the constructor lacks; later calls return the same pages.
        if (!built) {
            List<List<Control>> pages = new ArrayList<List<Control>>();
            pages.add(createControls(config));
            // All inputs go on a single page.
            setPages(pages);
            // Set only after building, so an exception in createControls leaves it false and the
            // next lookup tries again.
            built = true;
        }
        return this;
    }

    /**
     * Hidden fields and the system fields (ids starting with "snappii_") get no input. An update
     * form fills its inputs from the item it is opened with.
     */
    private List<Control> createControls(Config config) {
        List<Control> controls = new ArrayList<Control>();
        DataSource dataSource = config.getDataSourceById(advancedControl.getDataSourceId());
        // An unknown data source id gives an empty page, and the form is still marked built, so it
        // is not retried.
        if (dataSource == null) {
            return controls;
        }
        // For example, at scale 2 and a screen width of 720, left is 20 and width is 680, leaving
        // equal side margins.
        double left = MARGIN * config.getScaleX();
        double width = config.getScreenWidth() - 2 * left;
        // The first caption begins one scaled margin below the top.
        double top = MARGIN * config.getScaleY();
        for (DataField field : dataSource.getFields()) {
            // A null id is skipped as well, since it cannot build a control id or be tested with
            // startsWith.
            if (field.isHidden() || field.getId() == null || field.getId().startsWith("snappii_")) {
                continue;
            }
            // Ids combine the form id and field id; form "f1" and field "price" give "f1_price"
            // and caption "f1_price_caption", so forms with different ids do not collide.
            String baseId = getControlId() + "_" + field.getId();

            SnappiiButton captionBase = createBase(baseId + "_caption", field.getName(),
                    new SnappiiFrame(left, top, width, CAPTION_HEIGHT * config.getScaleY()));
            Label caption = new Label(captionBase);
            caption.setText(field.getName());
            caption.setColor(SnappiiApplication.getAppTheme().getForegroundColor());
            // Text size is scaled by the vertical factor, like the heights.
            caption.setFontSize(config.getInitTextSize() * config.getScaleY());
            caption.setControlType(ControlType.FRAME);
            // The input starts straight below its caption, and the margin is added only after the
            // input.
            top += CAPTION_HEIGHT * config.getScaleY();

            SnappiiButton inputBase = createBase(baseId, field.getName(),
                    new SnappiiFrame(left, top, width, INPUT_HEIGHT * config.getScaleY()));
            FormInput input = createInput(inputBase, field);
            input.setControlType(ControlType.FRAME);
            // The input is submitted under the field's own id.
            input.setParameterName(field.getId());
            // Only update forms fill their inputs from the opened item; an add form starts blank.
            input.setEnableAutoFill(submissionType != DataSourceEnums.SubmissionType.ADD);
            // Each field advances top by (20 + 30 + 10) times scaleY in all, which is 120 pixels
            // at scale 2.
            top += (INPUT_HEIGHT + MARGIN) * config.getScaleY();

            // Registered so the inputs can be found by id like configured controls; because of
            // built this happens once per form.
            config.addControlToControlMap(caption);
            config.addControlToControlMap(input);
            controls.add(caption);
            controls.add(input);
        }
        return controls;
    }

    private static SnappiiButton createBase(String controlId, String name, SnappiiFrame frame) {
        // A fresh base each time, with the field name as both name and label.
        SnappiiButton base = new SnappiiButton();
        base.setControlId(controlId);
        base.setName(name);
        base.setLabel(name);
        base.setFrame(frame);
        return base;
    }

    /**
     * Boolean fields get a yes/no input, date and time fields a date/time input, image fields a
     * photo input, numeric fields a number input and every other field a text input.
     */
    private static FormInput createInput(SnappiiButton base, DataField field) {
        FieldId fieldId = new FieldId(field.getId());
        // A field without a type is treated as text.
        String fieldType = field.getFieldType() != null ? field.getFieldType() : "text";
        switch (fieldType) {
            case "boolean": {
                BooleanInput input = new BooleanInput(base);
                input.setYesLabel(Utils.getLocalString("yesButton", "Yes"));
                input.setNoLabel(Utils.getLocalString("noButton", "No"));
                // The stored values are the strings "true" and "false"; the labels are localised,
                // falling back to Yes and No.
                input.setYesValue("true");
                input.setNoValue("false");
                input.setFieldId(fieldId);
                return input;
            }
            case "date":
            case "time":
            case "datetime": {
                DatetimeInput input = new DatetimeInput(base);
                // dataFieldToDataType gets the raw type, so each of the three cases keeps its own
                // format.
                input.setFormat(DataType.dataFieldToDataType(fieldType));
                input.setFieldId(fieldId);
                return input;
            }
            case "image": {
                PhotoInput input = new PhotoInput(base);
                input.setFieldId(fieldId);
                return input;
            }
            default: {
                TextInput input = new TextInput(base);
                // Only "numeric" switches to number entry; any unknown type falls through to text.
                input.setDataType("numeric".equals(fieldType) ? DataType.NUMBER : DataType.TEXT);
                input.setFieldId(fieldId);
                return input;
            }
        }
    }
}
