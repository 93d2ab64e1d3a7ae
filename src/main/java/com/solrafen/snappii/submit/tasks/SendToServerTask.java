/*
 * Sends form values to the external URL given by the action and counts the submission as a success
 * when any response text comes back. sendToServer builds the parameter map in one of two ways.
 * Under the JSON format, every value's JSON form goes into a single data parameter as an array.
 * Otherwise, each value is mapped to named parameters taken from its control's settings in the
 * shared Config. The map, URL and method type go to the requestor, and the action's response type
 * is copied onto the result for the caller to interpret.
 */
package com.solrafen.snappii.submit.tasks;

import android.location.Address;
import android.util.Log;

import com.solrafen.snappii.config.Config;
import com.solrafen.snappii.config.FormAction;
import com.solrafen.snappii.config.controls.CodeInput;
import com.solrafen.snappii.config.controls.Control;
import com.solrafen.snappii.config.controls.FormInput;
import com.solrafen.snappii.config.controls.LocationInput;
import com.solrafen.snappii.ui.activities.ActionResult;
import com.solrafen.snappii.utils.LocationUtils;
import com.solrafen.snappii.utils.Utils;
import com.solrafen.snappii.values.SCodeValue;
import com.solrafen.snappii.values.SFormValue;
import com.solrafen.snappii.values.SLocationValue;
import com.solrafen.snappii.values.SValue;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;

class SendToServerTask extends FormSubmitTask {

    public static final String TAG = SendToServerTask.class.getSimpleName();
    /**
     * Used to look up each value's control by id when named parameters are built.
     */
    private Config config;

    public SendToServerTask(Config config, FormAction action, SFormValue formValue) {
        super(action, formValue);
        this.config = config;
    }

    @Override
    public void run() {
        FormAction action = getAction();
        if (Utils.isConnected()) {
            ActionResult result = sendToServer(action, getFormValue());
            setSuccessfullyFinished(result.isSuccess());
            setActionResult(result);
        }
    }

    private ActionResult sendToServer(FormAction action, SFormValue formValue) {
        ActionResult result = new ActionResult();

        String url = action.getUrl();
        String responseType = action.getResponseType();
        String formatParameter = action.getParametersFormat();
        Map<String, String> params = new HashMap<>();
        // Only the exact string JSON selects the array form; any other format, or null, uses named
        // parameters.
        if ("JSON".equals(formatParameter)) {
            Collection<SValue> values = formValue.getValues();
            JSONArray jsonArray = new JSONArray();
            for (SValue v : values) {
                // A value whose JSON conversion throws is logged and left out, so the array can
                // hold fewer entries than the form has values.
                try {
                    jsonArray.put(v.toJson());
                } catch (Exception e) {
                    Log.e(TAG, e.getMessage(), e);
                }
            }
            // For example, a form with two values sends data set to the string of a two-element
            // JSON array.
            params.put("data", jsonArray.toString());
        } else {
            Collection<SValue> values = formValue.getValues();
            SValue v;
            for (SValue value : values) {
                v = value;
                try {
                    // A control that is not a FormInput contributes nothing, and neither does a
                    // missing one, since instanceof is false for null. A failure on one value is
                    // logged and the loop continues with the next value.
                    Control control = config.getControlById(v.getControlId());
                    if (control instanceof FormInput) {
                        // A location value may add up to four parameters: address, latitude,
                        // longitude and map image path. Each is added only when its configured
                        // name is not blank.
                        if (control instanceof LocationInput) {
                            if (v instanceof SLocationValue) {
                                SLocationValue locationValue = (SLocationValue) v;
                                LocationInput locationInput = (LocationInput) control;
                                String parameterName = locationInput.getAddressParameterName();
                                if (StringUtils.isNotBlank(parameterName)) {
                                    try {
                                        // A geocoding failure drops only the address parameter;
                                        // the coordinates below are still added.
                                        Address address = LocationUtils.getAddressByLocation(locationValue.getLatitude(), locationValue.getLongitude());
                                        params.put(parameterName, LocationUtils.addressToString(address));
                                    } catch (Exception e) {
                                        Log.e(TAG, e.getMessage(), e);
                                    }
                                }
                                parameterName = locationInput.getLatitudeParameterName();
                                if (StringUtils.isNotBlank(parameterName)) {
                                    // For example, latitude 12.5 with the parameter name lat puts
                                    // lat mapped to the text 12.5.
                                    params.put(parameterName, String.valueOf(locationValue.getLatitude()));
                                }
                                parameterName = locationInput.getLongitudeParameterName();
                                if (StringUtils.isNotBlank(parameterName)) {
                                    params.put(parameterName, String.valueOf(locationValue.getLongitude()));
                                }

                                if (locationInput.isIncludeMapImage()) {
                                    parameterName = locationInput.getMapImageParameterName();
                                    if (StringUtils.isNotBlank(parameterName)) {
                                        params.put(parameterName, locationValue.getPath());
                                    }
                                }
                            }
                        } else if (control instanceof CodeInput) {
                            if (v instanceof SCodeValue) {
                                CodeInput codeInput = (CodeInput) control;
                                SCodeValue codeValue = (SCodeValue) v;
                                String imageParamName = codeInput.getParameterImageName();
                                if (StringUtils.isNotBlank(imageParamName)) {
                                    // The image path is sent under its own name, in addition to
                                    // the generic text parameter added below.
                                    params.put(imageParamName, codeValue.getPath());
                                }
                            }
                        }

                        // Every FormInput, including location and code inputs, also adds its
                        // generic parameter holding the value's toString text. Because HashMap.put
                        // replaces, this overwrites any specific parameter that uses the same
                        // name.
                        String parameterName = ((FormInput) control).getParameterName();
                        String textValue = v.toString();
                        if (StringUtils.isNotBlank(parameterName) && textValue != null) {
                            params.put(parameterName, textValue);
                        }
                    }
                } catch (Exception e) {
                    Log.e(TAG, e.getMessage(), e);
                }
            }
        }
        String methodType = action.getMethodType();
        // res stays null when the request throws, and the result is then marked as failed.
        String res = null;
        try {
            res = getRequestor().executeExternalServerRequest(url, params, methodType, null);
        } catch (Exception e) {
            Log.e(TAG, "on sendToServer", e);
        }
        result.setResult(res);
        result.setResponseType(responseType);
        // Any non-null reply counts as success, even an empty string or an error body.
        result.setSuccess(res != null);
        return result;
    }
}
