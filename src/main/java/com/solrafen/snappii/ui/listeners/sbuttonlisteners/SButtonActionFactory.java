/*
 * Turns a clicked button view into an Executor that carries out that button's action. getListener
 * reports the click, looks up the configured Control by the view's control id and walks one long
 * instanceof chain in which the first matching branch wins, so the order of branches decides which
 * listener a control gets. The fluent setters store the control list, the form value, the
 * requestor and the parent view, and every listener built afterwards shares these objects, so they
 * must be set before getListener is called. Many branches let a field of the form value's data
 * source item override a configured value, and any control that matches nothing ends as an
 * SFormButtonClick that opens its form.
 */
package com.solrafen.snappii.ui.listeners.sbuttonlisteners;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.Log;
import android.view.View;

import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.common.UserActivitySender;
import com.solrafen.snappii.config.Config;
import com.solrafen.snappii.config.FormAction;
import com.solrafen.snappii.config.controls.AddToContactsButton;
import com.solrafen.snappii.config.controls.AddToFavoritesButton;
import com.solrafen.snappii.config.controls.BrowserButton;
import com.solrafen.snappii.config.controls.CalculateButton;
import com.solrafen.snappii.config.controls.CallButton;
import com.solrafen.snappii.config.controls.ClearButton;
import com.solrafen.snappii.config.controls.Control;
import com.solrafen.snappii.config.controls.DrawingInput;
import com.solrafen.snappii.config.controls.EmailButton;
import com.solrafen.snappii.config.controls.EmailPhotoButton;
import com.solrafen.snappii.config.controls.FileUploadInput;
import com.solrafen.snappii.config.controls.ForgotPasswordButton;
import com.solrafen.snappii.config.controls.GetDirectionsButton;
import com.solrafen.snappii.config.controls.LoginButton;
import com.solrafen.snappii.config.controls.LogoutButton;
import com.solrafen.snappii.config.controls.MultipleChoiceList;
import com.solrafen.snappii.config.controls.NavigationButton;
import com.solrafen.snappii.config.controls.PDFButton;
import com.solrafen.snappii.config.controls.PdfFormControl;
import com.solrafen.snappii.config.controls.PhotoInput;
import com.solrafen.snappii.config.controls.PostFacebookButton;
import com.solrafen.snappii.config.controls.PostTwitterButton;
import com.solrafen.snappii.config.controls.QRCodeButton;
import com.solrafen.snappii.config.controls.RemoveAccountButton;
import com.solrafen.snappii.config.controls.ResetButton;
import com.solrafen.snappii.config.controls.SelectButton;
import com.solrafen.snappii.config.controls.SelectContactButton;
import com.solrafen.snappii.config.controls.SendSMSButton;
import com.solrafen.snappii.config.controls.ShareButton;
import com.solrafen.snappii.config.controls.SignupButton;
import com.solrafen.snappii.config.controls.SubmitButton;
import com.solrafen.snappii.config.controls.SubscriptionButton;
import com.solrafen.snappii.config.controls.TableInput;
import com.solrafen.snappii.config.controls.TableSelectionControl;
import com.solrafen.snappii.config.controls.TrackingButton;
import com.solrafen.snappii.config.controls.UniversalForm;
import com.solrafen.snappii.database.DataSource;
import com.solrafen.snappii.database.DataSourceUtils;
import com.solrafen.snappii.database.DatasourceItem;
import com.solrafen.snappii.database.relationship.Relationship;
import com.solrafen.snappii.interfaces.InvalidateListener;
import com.solrafen.snappii.interfaces.SViewListener;
import com.solrafen.snappii.interfaces.ServerFilteredControl;
import com.solrafen.snappii.network.NewSnappiiRequestor;
import com.solrafen.snappii.ui.activities.TabBottomAppActivity;
import com.solrafen.snappii.ui.view.SCanBeCleared;
import com.solrafen.snappii.ui.view.SCustomButtonView;
import com.solrafen.snappii.ui.view.SImageInputView;
import com.solrafen.snappii.ui.view.STableInputView;
import com.solrafen.snappii.ui.view.STrackingButtonView;
import com.solrafen.snappii.ui.view.SView;
import com.solrafen.snappii.ui.view.WaitActivityResult;
import com.solrafen.snappii.ui.view.advanced.list.view.SAdvancedListView;
import com.solrafen.snappii.ui.view.form.FormView;
import com.solrafen.snappii.utils.LogUtils;
import com.solrafen.snappii.utils.Utils;
import com.solrafen.snappii.values.SFormValue;
import com.solrafen.snappii.values.SValue;

import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * Builds Executors for button views; one instance is configured through its chained setters and
 * then asked for listeners, and the fields it holds are handed to the listeners without being
 * copied.
 */
public class SButtonActionFactory {

    private static final String TAG = SButtonActionFactory.class.getSimpleName();

    /**
     * Controls shown alongside the button; ShareSubmit, CalculateButtonListener, SelectButtonClick
     * and MultichoiceClickListener receive this list.
     */
    private List<Control> buttons;

    /**
     * Form value of the current screen; most branches read its data source item and many pass this
     * same object to the listener.
     */
    private SFormValue formValue;

    private NewSnappiiRequestor requestor;

    private View parentView;

    /**
     * The click is reported before any lookup, so it is sent even when a later cast or a missing
     * setter makes this method throw. The control comes from the global config by the view's id,
     * and the chosen Executor is also attached to custom button views that wait for an activity
     * result.
     */
    public Executor getListener(SView button) {
        UserActivitySender.sendActivity("ClickedTabNative", button.getControlId());
        Control control = SnappiiApplication.getConfig().getControlById(button.getControlId());
        Log.i(TAG, "Action on control: " + LogUtils.makeLogInfoForControl(control));

        // Every SView passed in must also be an Android View, or this cast throws
        // ClassCastException.
        Context context = ((View) button).getContext();

        Executor result;
        if (control instanceof ShareButton) {
            if (buttons == null) {
                // Share buttons need the control list, so setButtons or setButtonsFromPages must
                // be called before a share button is clicked.
                throw new InvalidParameterException();
            }
            result = new ShareSubmit((ShareButton) control, button, formValue, buttons, parentView);
        } else if (control instanceof SelectContactButton) {
            result = new SelectContactListener(context, control.getControlId());
        } else if (control instanceof AddToContactsButton) {
            AddToContactsButton contactsControl = (AddToContactsButton) control;
            // formValue must be set for this branch. Each detail is read from the bound item's
            // field when the button names one (a missing value becomes an empty string), and is
            // the configured one otherwise.
            DatasourceItem item = formValue.getDatasourceItem();
            result = new AddToContactListener(context,
                    contactDetail(item, contactsControl.getNameFieldId(), contactsControl.getName()),
                    contactDetail(item, contactsControl.getAddressFieldId(), contactsControl.getAddress()),
                    contactDetail(item, contactsControl.getPhoneFieldId(), contactsControl.getPhone()),
                    contactDetail(item, contactsControl.getEmailFieldId(), contactsControl.getEmail()),
                    contactDetail(item, contactsControl.getCompanyFieldId(), contactsControl.getCompany()));

        } else if (control instanceof PostTwitterButton) {
            result = new PostTwitterListener(context, (PostTwitterButton) control, formValue);

        } else if (control instanceof EmailButton) {
            EmailButton emailButton = (EmailButton) control;
            // Configured address and text; the block below may replace either one on its own, so
            // an item holding only the text field keeps the configured address.
            String emailText = emailButton.getEmailText();
            String emailAddress = emailButton.getEmailAddress();
            String emailFieldId = emailButton.getEmailFieldId();
            // formValue is dereferenced here, so email buttons need a form value even when it
            // carries no item.
            DatasourceItem datasourceItem = formValue.getDatasourceItem();
            // Config values are kept unless the item exists, the field id is not blank and the
            // item holds a value for that field id.
            if (datasourceItem != null) {
                if (StringUtils.isNotBlank(emailFieldId)) {
                    SValue sValue = datasourceItem.getValues().get(emailFieldId);
                    if (sValue != null) {
                        emailAddress = sValue.getTextValue();
                    }
                }

                String emailTextFieldId = emailButton.getEmailTextFieldId();
                if (StringUtils.isNotBlank(emailTextFieldId)) {
                    SValue sValue = datasourceItem.getValues().get(emailTextFieldId);
                    if (sValue != null) {
                        emailText = sValue.getTextValue();
                    }
                }
            }
            result = new SendEmailListener(context, emailText, emailAddress);
        } else if (control instanceof PostFacebookButton) {
            PostFacebookButton postFacebookButton = (PostFacebookButton) control;
            result = new PostFacebookListener(context, postFacebookButton, formValue);
        } else if (control instanceof EmailPhotoButton) {
            EmailPhotoButton emailPhotoButton = (EmailPhotoButton) control;
            result = new SelectImageListener(context, emailPhotoButton);
        } else if (control instanceof PDFButton) {
            PDFButton pdfButton = (PDFButton) control;
            // The URL comes from the item's field only when an item exists and the field id is not
            // flagged as unused; if the item holds no value for that field, the configured URL is
            // used instead.
            if (formValue.getDatasourceItem() != null && !pdfButton.getFieldId().isDontUse()) {
                SValue value = DataSourceUtils.getValueFromDSByFiledId(formValue.getDatasourceItem(), pdfButton.getFieldId().getId());
                result = new PDFRunListener(context, value != null ? value.getTextValue() : pdfButton.getUrl(), button);
            } else {
                result = new PDFRunListener(context, pdfButton.getUrl(), button);
            }
        } else if (control instanceof LoginButton) {
            // Login, signup, logout and remove-account buttons cast the context to
            // TabBottomAppActivity, so they only work in views hosted by that activity; any other
            // context throws ClassCastException.
            result = new LoginClickListener((TabBottomAppActivity) context);
        } else if (control instanceof SignupButton) {
            result = new SignupClickListener((TabBottomAppActivity) context);

        } else if (control instanceof LogoutButton) {
            result = new LogoutClickListener((TabBottomAppActivity) context);

        } else if (control instanceof RemoveAccountButton) {
            // The requestor is whatever setRequestor stored, or null if it was never called.
            result = new RemoveAccountButtonListener((TabBottomAppActivity) context, requestor);
        } else if (control instanceof SubmitButton) {
            // Submit, reset and clear listeners act on the parent view rather than on the button
            // itself.
            result = new SubmitButtonListener((SubmitButton) control, parentView);
        } else if (control instanceof ResetButton) {
            result = new ResetButtonListener(parentView);
        } else if (control instanceof ClearButton) {
            result = new ClearButtonListener(parentView);
        } else if (control instanceof TrackingButton) {
            // Tracking buttons must be STrackingButtonView instances, since the view is cast here.
            result = new TrackingButtonListener(context, parentView, (STrackingButtonView) button, (TrackingButton) control);
        } else if (control instanceof ForgotPasswordButton) {
            result = new ForgotPasswordListener(button, formValue, requestor);
        } else if (control instanceof CallButton) {
            DatasourceItem item = formValue.getDatasourceItem();
            // A field id that is set but has no value in the item falls back to the configured
            // number, unlike contactDetail, which returns an empty string in that case. For
            // example, phoneFieldId "tel" on an item without "tel" dials the configured phone
            // number.
            if (item != null && StringUtils.isNotBlank(((CallButton) control).getPhoneFieldId())) {
                SValue value = DataSourceUtils.getValueFromDSByFiledId(item, ((CallButton) control).getPhoneFieldId());
                result = new CallButtonClick(context, value != null ? value.getTextValue() : ((CallButton) control).getPhoneNumber());
            } else {
                result = new CallButtonClick(context, ((CallButton) control).getPhoneNumber());
            }
        } else if (control instanceof SendSMSButton) {
            SendSMSButton sendSMSButton = (SendSMSButton) control;
            String phoneNumber = sendSMSButton.getPhoneNumber();
            String messageText = sendSMSButton.getMessageText();
            String textFieldId = sendSMSButton.getMessageTextFieldId();
            String phoneFieldId = sendSMSButton.getPhoneFieldId();
            if (formValue.getDatasourceItem() != null) {
                // Each field is replaced only when its id is non-empty,
                // is not the "_dontuse_" marker and is present in the item, so a missing key keeps
                // the configured value instead of failing.
                if (StringUtils.isNotEmpty(phoneFieldId) && !"_dontuse_".equals(phoneFieldId) && formValue.getDatasourceItem().getValues().containsKey(phoneFieldId)) {
                    phoneNumber = formValue.getDatasourceItem().getValues().get(phoneFieldId).getTextValue();
                }
                if (StringUtils.isNotEmpty(textFieldId) && !"_dontuse_".equals(textFieldId) && formValue.getDatasourceItem().getValues().containsKey(textFieldId)) {
                    messageText = formValue.getDatasourceItem().getValues().get(textFieldId).getTextValue();
                }
            }
            result = new SendSMSListener(context, phoneNumber, messageText);
        } else if (control instanceof QRCodeButton) {
            result = new QrCodeButtonListener(context, (QRCodeButton) control);
        } else if (control instanceof UniversalForm && ((UniversalForm) control).isUseInvisibleFormMode()) {

            // This is the same object as the factory's formValue, not a copy, so setting the
            // parent control id below also changes the form value seen by every other listener
            // built from this factory.
            SFormValue valueForListener = formValue;
            if (parentView instanceof SAdvancedListView) {
                valueForListener.setParentControlId(((SAdvancedListView) parentView).getControlId());
            }
            InvisibleSubmitListener submitListener = new InvisibleSubmitListener(context, (UniversalForm) control, valueForListener);
            // When the parent view implements InvalidateListener it is registered on the submit
            // listener; otherwise none is set.
            if (parentView instanceof InvalidateListener) {
                submitListener.setInvalidateListener((InvalidateListener) parentView);
            }
            result = submitListener;
        } else if (control instanceof CalculateButton) {
            result = new CalculateButtonListener((CalculateButton) control, parentView, buttons, formValue);
        } else if (control instanceof GetDirectionsButton) {
            result = new GetDirectionsButtonListener(context, formValue, (GetDirectionsButton) control);
        } else if (control instanceof SubscriptionButton) {
            result = new SubscriptionButtonClick((SubscriptionButton) control);
        } else if (control instanceof NavigationButton) {
            // Navigation gets the parent only when it is a FormView, and null in every other case.
            result = new SNavigationButtonClick(context, (NavigationButton) control, (parentView instanceof FormView) ? (FormView) parentView : null);
        } else if (control instanceof AddToFavoritesButton) {
            result = new SAddToFavoritesClick(context, (View) button, parentView, control, formValue);
        } else if (PdfFormControl.isPdfFormControl(control)) {
            result = new SPdfButtonFormClick(context, control.getControlId(), this.formValue);
        } else if (BrowserButton.isBrowserControl(control) && BrowserButton.getBrowserControl(control).isFileDownload()) {
            result = new SBrowserDownloadFileListener(context, control.getControlId(), this.formValue);
        } else if (control instanceof SelectButton) {
            result = new SelectButtonClick(context, control, parentView, buttons, formValue);
        } else if (control instanceof FileUploadInput) {
            result = new DataUploadButtonListener(context, button, control, formValue);
        } else if (control instanceof TableInput) {
            result = new TableInputAddClick(context, (STableInputView) button, (TableInput) control, formValue);
        } else if (control instanceof PhotoInput) {
            PhotoInput photoInput = (PhotoInput) control;
            // A photo input offers a chooser whose options depend on its flags and on the view's
            // current value. For example, with taking photos allowed, the library disallowed and
            // an empty view, the chooser holds only the take-photo option.
            CompositeListener compositeListener = new ChooseActionListener(context);
            if (photoInput.isAllowTakePhoto()) {
                compositeListener.add(new TakePhotoListener(context, photoInput));
            }
            if (photoInput.isAllowChooseFromLibrary()) {
                compositeListener.add(new ChooseFromLibraryListener(context, photoInput, formValue, button, parentView));
            }
            // Draw and clear options appear only once the view already holds a non-empty value,
            // since there is nothing to annotate or remove before that.
            if (button.getValue() != null && !button.getValue().isEmpty()) {

                if (photoInput.isAllowMemos()) {
                    // Memo drawing requires the button to be an SImageInputView, and clearing
                    // requires it to be SCanBeCleared; both are casts.
                    compositeListener.add(new DrawListener(context, photoInput, (SImageInputView) button));
                }
                compositeListener.add(new ClearListener((SCanBeCleared) button));
            }


            result = compositeListener;

        } else if (control instanceof DrawingInput) {
            // A drawing input always offers drawing and adds a clear option only when the view
            // already has a value.
            CompositeListener compositeListener = new ChooseActionListener(context)
                    .add(new DrawListener(context, control, (SImageInputView) button));
            if (button.getValue() != null && !button.getValue().isEmpty()) {
                compositeListener.add(new ClearListener((SCanBeCleared) button));
            }
            result = compositeListener;
        } else if (control instanceof ServerFilteredControl || (control.getWrappedControl() != null && control.getWrappedControl() instanceof ServerFilteredControl)) {
            ServerFilteredControl associatedControl;
            if (control instanceof ServerFilteredControl) {
                associatedControl = (ServerFilteredControl) control;
            } else {
                associatedControl = (ServerFilteredControl) control.getWrappedControl();
            }
            // Multiple-choice lists always get the multichoice listener, whether or not their
            // filter is ready.
            if (associatedControl instanceof MultipleChoiceList) {
                result = new MultichoiceClickListener(((MultipleChoiceList) associatedControl).getControlId(), buttons, parentView, button, formValue);
            } else if (associatedControl.isFilterReady()) {
                // The table-selection check uses the outer control, not the wrapped one.
                if (TableSelectionControl.isTableSelectionControl(control)) {
                    if (parentView instanceof SViewListener) {
                        SViewListener parentListener = (SViewListener) parentView;
                    }
                    result = new TableSelectionClick(control.getControlId(), formValue);
                } else {
                    result = new SFormButtonClick(control.getControlId(), formValue);
                }
            } else {
                // An unready filter produces a dialog instead of navigation, using the localized
                // message with an English default.
                result = new AlertExecutor(context, Utils.getLocalString("emptyRequieredSearchFilter", "Not enough information. Please, make sure all the necessary fields are filled out to be able to apply a search filter."));
            }
        } else {
            // Fallback for every control not matched above: it opens that control's form, and with
            // no form value the click listener receives null.
            if (formValue != null) {
                SFormValue valueForClickListener = formValue;
                // Inside an advanced list the form value may be swapped for a copy aimed at
                // another data source; see prepareFormValueForAdvancedListButton.
                if (parentView instanceof SAdvancedListView) {
                    valueForClickListener = prepareFormValueForAdvancedListButton(control, formValue);
                }
                result = new SFormButtonClick(control.getControlId(), valueForClickListener);
            } else {
                result = new SFormButtonClick(control.getControlId(), null);
            }
        }

        // A listener that waits for a picked contact or photo gets the result through its button.
        if (result instanceof WaitActivityResult && button instanceof SCustomButtonView) {
            ((SCustomButtonView) button).setWaitActivityResult((WaitActivityResult) result);
        }
        // Any branch assigns result, so a non-null Executor is returned unless a branch throws.
        return result;
    }

    /**
     * Resolves one contact detail. A null item or a blank field id gives the configured value;
     * otherwise the item's value for that field is used, and a missing value gives an empty
     * string. For example, fieldId "mail" on an item without "mail" yields "", not the configured
     * address.
     */
    private static String contactDetail(DatasourceItem item, String fieldId, String configured) {
        if (item == null || StringUtils.isBlank(fieldId)) {
            return configured;
        }
        SValue value = DataSourceUtils.getValueFromDSByFiledId(item, fieldId);
        return value != null ? value.getTextValue() : "";
    }

    /**
     * Returns formValue. When the target form submits to a different data source than the current
     * item's, it returns a copy whose item is an empty child for that source, so the other buttons
     * that share formValue keep the row. formValue must hold a non-null item here, or
     * getDataSourceId throws.
     */
    private SFormValue prepareFormValueForAdvancedListButton(Control control, SFormValue formValue) {
        Config config = SnappiiApplication.getConfig();
        String formId = control.getControlId();
        // The target is the clicked control itself, looked up again by its id.
        Control targetControl = SnappiiApplication.getConfig().getControlById(formId);
        if (targetControl instanceof UniversalForm) {
            UniversalForm formControl = (UniversalForm) targetControl;
            FormAction dsAction = formControl.getDataSourceAction();
            if (dsAction != null) {
                DataSource datasourceToSubmit = config.getDataSourceById(dsAction.getDataSourceId());
                // Nothing changes unless the data source the form submits to exists in the config
                // and differs from the one the current item belongs to.
                if (datasourceToSubmit != null && datasourceToSubmit.getId() != formValue.getDatasourceItem().getDataSourceId()) {
                    // The clone keeps the same control id and takes the item replacement below,
                    // leaving the shared formValue and its row untouched.
                    formValue = formValue.clone(formValue.getControlId());
                    boolean submitToChild = false;
                    // Looks among the target source's relationships for one linking it as a child
                    // of the current item's source; a match replaces the item with an empty child
                    // for the target and stops the search.
                    for (Relationship relationship : datasourceToSubmit.getRelationships()) {
                        if (relationship.getChildDataSourceId() == datasourceToSubmit.getId()
                                && relationship.getParentDataSourceId() == formValue.getDatasourceItem().getDataSourceId()) {
                            formValue.setDatasourceItem(DatasourceItem.createEmptyChild(formValue.getDatasourceItem(), datasourceToSubmit.getId()));
                            submitToChild = true;
                            break;
                        }
                    }

                    // Without a matching relationship the item is still replaced by an empty child
                    // of the current item for the target source.
                    if (!submitToChild) {
                        formValue.setDatasourceItem(DatasourceItem.createEmptyChild(formValue.getDatasourceItem(), datasourceToSubmit.getId()));
                    }

                }
            }
        }
        return formValue;
    }


    /**
     * Stores the given list itself as the control list and returns this for chaining.
     */
    public SButtonActionFactory setButtons(List<Control> buttons) {
        this.buttons = buttons;
        return this;
    }

    /**
     * Flattens the pages in order into one new list, keeping duplicates, and replaces any list set
     * earlier.
     */
    public SButtonActionFactory setButtonsFromPages(List<List<Control>> buttons) {
        List<Control> buttonList = new ArrayList<>();
        for (List<Control> tempList : buttons) {
            buttonList.addAll(tempList);
        }
        this.buttons = buttonList;
        return this;
    }

    /**
     * Later calls replace the form value; listeners built before keep the object they were given.
     */
    public SButtonActionFactory setFormValue(SFormValue formValue) {
        this.formValue = formValue;
        return this;
    }

    public SButtonActionFactory setRequestor(NewSnappiiRequestor requestor) {
        this.requestor = requestor;
        return this;
    }

    public SButtonActionFactory setParentView(View parentView) {
        this.parentView = parentView;
        return this;
    }

    /**
     * Executor that only shows a message dialog with a localized OK button; used when a
     * server-filtered control is clicked before its filter is ready.
     */
    private static class AlertExecutor implements Executor {

        private final Context context;
        String text;

        public AlertExecutor(Context context, String text) {
            this.context = context;
            this.text = text;
        }

        @Override
        public void execute() {

            new AlertDialog.Builder(context)
                    .setMessage(text)
                    .setPositiveButton(Utils.getLocalString("okButton", "OK"), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // OK just dismisses the dialog, so no other action follows.
                            dialog.dismiss();
                        }
                    }).show();
        }
    }
}
