/*
 * An input control that holds a location and shows a map image for it. When no location is set, a
 * tap opens LocationInActivity directly; otherwise a dialog offers to choose a new location or
 * clear the current one. The picker is started for a result, with a request code from
 * ActivityResultBus. onActivityResult passes the returned coordinates, address, image file and map
 * type into setValue. setValue updates the held value, the shown image and the change
 * notification, and both clear and the picker result go through it.
 */
package com.solrafen.snappii.ui.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.application.activityresultbus.ActivityResultBus;
import com.solrafen.snappii.config.controls.Control;
import com.solrafen.snappii.config.controls.LocationInput;
import com.solrafen.snappii.ui.activities.LocationInActivity;
import com.solrafen.snappii.ui.activities.TabBottomAppActivity;
import com.solrafen.snappii.ui.view.styled.ImageIconInputView;
import com.solrafen.snappii.utils.LocationUtils;
import com.solrafen.snappii.utils.Utils;
import com.solrafen.snappii.values.SLocationValue;
import com.xfusion_media.oregon_athletics.R;

import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class SLocationInputView extends ImageIconInputView<SLocationValue> implements
        SCanBeChanged, SCanBeCleared, SView<SLocationValue>, WaitActivityResult {

    public static final String TAG = SLocationInputView.class.getSimpleName();
    /**
     * Starts as an empty value, so getValue returns an empty location before anything is set.
     */
    private SLocationValue location = SLocationValue.createEmpty();
    private boolean hasDefault;
    /**
     * The map type returned by the picker, sent back to it on the next launch; -1 means none is
     * known.
     */
    private int mapType = -1;

    public SLocationInputView(Context context) {
        super(context);
        setDefaultIcon();
    }

    private void setDefaultIcon() {
        setIconResourceId(R.drawable.location_input_icon);
    }

    @Override
    public SLocationValue getValue() {
        // Callers receive a copy, so changing it does not alter the value held here.
        return location != null ? location.clone(getControlId()) : null;
    }

    @Override
    public void setValue(SLocationValue value) {

        // A non-empty value is kept as a copy. If it has no image path, one is built from its
        // coordinates and this control id and written to both the copy and the caller's object.
        if ((value != null) && (!value.isEmpty())) {
            this.location = value.clone(getControlId());
            String path = this.location.getPath();
            if (StringUtils.isBlank(path)) {
                path = LocationUtils.getMapImageUrl(
                        this.location.getLatitude(),
                        this.location.getLongitude(),
                        getControlId());
                this.location.setPath(path);
                value.setPath(path);
            }

            // If no map image URL is available, the default location icon is shown instead.
            if (StringUtils.isNotBlank(path)) {
                showImage(path);
            } else {
                setDefaultIcon();
            }

        } else if ((value != null) && (value.isDefault() != null) && (value.isDefault())){
            // if is empty, get current device location

            Location location = SnappiiApplication.getInstance().getLocation();
            // For an empty value flagged as default, the device location held by the application
            // is used, with a map image URL built from it.
            SLocationValue sLocationValue =  new SLocationValue();
            sLocationValue.setLatitude(location.getLatitude());
            sLocationValue.setLongitude(location.getLongitude());
            sLocationValue.setPath(
                    LocationUtils.getMapImageUrl(
                            location.getLatitude(),
                            location.getLongitude(),
                            getControlId()));
            this.location = sLocationValue.clone(getControlId());
            showImage(this.location.getPath());
        } else {
            // Any other input, including null, leaves an empty location and hides the image.
            this.location = SLocationValue.createEmpty();
            hideImage();
        }
        // The base class receives the caller's value, not the copy held here.
        super.setValue(value);

        // A listener that wants events is told after every setValue, including those from clear
        // and from picker results.
        if (getSViewListener().wantReceive()) {
            getSViewListener().onValueChanged(this);
        }
    }

    public static SLocationInputView createView(Context context, LocationInput snappiiButton) {
        SLocationInputView view = new SLocationInputView(context);
        view.setControlId(snappiiButton.getControlId());
        view.setFrame(snappiiButton.getFrame());
        view.setRequired(snappiiButton.isRequired());
        view.setHasDefault(snappiiButton.isDefaultValue());
        return view;
    }

    @Override
    protected void onClickInternal(View v) {
        Utils.hideKeyboard(getContext(), v);
        Control controlById = (SnappiiApplication.getConfig()).getControlById(getControlId());
        editLocation(controlById);
    }

    private void editLocation(final Control o) {
        try {
            // Insertion order is kept so that the index the dialog reports maps to the same entry
            // in items; chooseLocation is always first.
            final Map<String, String> actionList = new LinkedHashMap<String, String>();
            actionList.put(Utils.getLocalString("getLocation", "Choose location"), "chooseLocation");
            // Clear is offered only when a location is set.
            if (! isEmpty()) {
                actionList.put(Utils.getLocalString("clearButton"), "clearButton");
            }
            final String[] items = actionList.keySet().toArray(new String[actionList.size()]);

            DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // The bundle carries this control id so onActivityResult can tell that the
                    // result belongs to this view.
                    SBundle sBundle = new SBundle(SLocationInputView.this.getControlId());
                    String item = actionList.get(items[which]);
                    Intent intent = null;
                    if ("chooseLocation".equals(item)) {
                        intent = new Intent(SLocationInputView.this.getContext(), LocationInActivity.class);
                        SLocationValue value = SLocationInputView.this.getValue();
                        // When a location is held, its coordinates let the picker start from the
                        // existing location.
                        if (value != null) {
                            intent.putExtra("longitude", value.getLongitude());
                            intent.putExtra("latitude", value.getLatitude());
                        }
                        if (mapType != -1) {
                            intent.putExtra("mapType", mapType);
                        }
                        // add event type to identify event at onActivityResult
                        sBundle.getBundle().putString(
                                "activityResultType",
                                "chooseLocation");
                    } else if ("clearButton".equals(item)) {
                        // The user input listener is notified before the value is emptied.
                        notifyUserInputListener();
                        SLocationInputView.this.clear();
                    }

                    if (intent != null) {
                        int requestCode = ActivityResultBus.getInstance().generateRequestCode(sBundle);
                        // The context must be a TabBottomAppActivity for this cast to succeed.
                        TabBottomAppActivity activity = (TabBottomAppActivity) getContext();
                        activity.startActivityForResult(intent, requestCode);
                    }
                }
            };

            // With nothing to clear, the only action is choosing, so the dialog is skipped and
            // index 0, chooseLocation, runs directly.
            if (isEmpty()) {
                listener.onClick(null, 0);
            } else {
                new AlertDialog.Builder(getContext()).setItems(items, listener).
                        setCancelable(true).setNegativeButton(
                        Utils.getLocalString("cancelButton", "Cancel"),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                dialogInterface.cancel();
                            }
                        }
                ).create().show();
            }

        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
        }
    }

    public boolean isEmpty() {
        SLocationValue val = getValue();
        return (val == null) || val.isEmpty();
    }

    @Override
    public void clear() {
        SLocationValue v = SLocationValue.createEmpty();
        setValue(v);
    }

    @Override
    public boolean onActivityResult(SBundle sbundle) {
        // Results tagged with another control id are ignored, and only RESULT_OK updates the
        // value.
        if (getControlId().equals(sbundle.getControlId())) {
            Log.d(TAG, sbundle.toString());
            if (sbundle.getResultCode() == Activity.RESULT_OK) {
                Bundle extras = sbundle.getData().getExtras();
                double longitude = extras.getDouble("longitude");
                double latitude = extras.getDouble("latitude");
                String address = extras.getString("address");
                String file = extras.getString("file");

                // A missing mapType extra yields -1, so a result without one resets the remembered
                // type.
                mapType = extras.getInt("mapType", -1);
                SLocationValue location = new SLocationValue(latitude, longitude, "");
                location.setDescription(address);
                location.setPath(file);

                // setValue builds a map URL if the returned file is blank and shows the image; the
                // user input listener is notified afterwards.
                setValue(location);
                notifyUserInputListener();
            }
        }
        // Always returns false, for matching and non-matching results alike.
        return false;
    }

    public void setHasDefault(boolean hasDefault) {
        this.hasDefault = hasDefault;
    }

    @Override
    public void setEnabled(boolean enabled){
        // Acts only when the state changes, and the new enabled state is copied onto the held
        // value.
        if ((isEnabled() != enabled) ) {
            super.setEnabled(enabled);
            if ( location != null ) {
                location.setEnabled(enabled);
            }
        }
    }
}
