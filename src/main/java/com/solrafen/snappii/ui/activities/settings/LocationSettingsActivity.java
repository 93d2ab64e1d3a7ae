/*
 * Lets the user follow the device's current location or pick a saved address, then either applies
 * the choice app-wide or hands it back to the caller, depending on the integer extra goal. The
 * checkbox, list taps, the add dialog, deletions and location callbacks all run through
 * setUseCurrentLocation or onCustomAddressChanged, which keep the checkbox, the checked row and
 * the stored preferences in step. With goal 0 each change is saved, set on the application object
 * and broadcast; other goals only record choosenAddress. App-wide location updates are turned off
 * in onCreate and restored in onStop.
 */
package com.solrafen.snappii.ui.activities.settings;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Address;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.utils.LocationUtils;
import com.solrafen.snappii.utils.PreferenceManager;
import com.solrafen.snappii.utils.PreferencesListener;
import com.solrafen.snappii.utils.Utils;
import com.xfusion_media.oregon_athletics.R;

import java.util.List;
import java.util.Locale;

public class LocationSettingsActivity extends Activity
        implements LocationListener, CustomLocationDialog.CustomLocationDialogListener {

    private static final String TAG = LocationSettingsActivity.class.getSimpleName();
    private TextView locationText;
    private Button addLocationButton;
    private ViewGroup locationResultPanel;
    private AddressAdapter addressAdapter;
    private PreferenceManager preferenceManager;
    private CheckBox useCurrentLocationCheckbox;
    private ProgressBar locationProgressBar;
    private Button saveLocationButton;
    private TextView currentLocationTitle;
    private TextView chooseLocationTitle;
    /**
     * 0 applies choices app-wide; any other value keeps them local until save. Read from the goal
     * extra.
     */
    private int goal = 0;
    /**
     * Starts with no coordinates, so save returns nothing until a location has been picked.
     */
    private Address choosenAddress = new Address(Locale.getDefault());

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        preferenceManager = PreferenceManager.getInstance();
        addressAdapter = new AddressAdapter(this);
        // Saved addresses are loaded before the list is bound; AddressAdapter.add drops
        // duplicates.
        addressAdapter.add(preferenceManager.getAddresses());

        setContentView(R.layout.custom_location_settings_layout);

        Bundle data = getIntent().getExtras();
        // A missing goal extra counts as 0.
        goal = data.getInt("goal", 0);

        currentLocationTitle = (TextView) findViewById(R.id.current_location_title);
        chooseLocationTitle = (TextView) findViewById(R.id.choose_location_title);
        locationText = (TextView) findViewById(R.id.current_location_result_text);
        locationProgressBar = (ProgressBar) findViewById(R.id.current_location_result_progress);
        locationResultPanel = (ViewGroup) findViewById(R.id.current_location_result);
        useCurrentLocationCheckbox = (CheckBox) findViewById(R.id.checkBox);
        useCurrentLocationCheckbox
                .setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                        setUseCurrentLocation(b);
                    }
                });

        addLocationButton = (Button) findViewById(R.id.add_location_button);
        addLocationButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showAddressAddDialog();
            }
        });

        saveLocationButton = (Button) findViewById(R.id.save_location_button);
        saveLocationButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Only goal 1 with both coordinates sets RESULT_OK; otherwise the activity
                // finishes with no result set, so the caller gets the default canceled result.
                if (goal == 1 && choosenAddress != null && choosenAddress.hasLatitude()
                        && choosenAddress.hasLongitude()) {
                    Intent data = new Intent();
                    data.putExtra("latitude", choosenAddress.getLatitude());
                    data.putExtra("longitude", choosenAddress.getLongitude());
                    setResult(Activity.RESULT_OK, data);
                }
                finish();
            }
        });

        ListView addressList = (ListView) findViewById(R.id.custom_location_list);
        addressList.setAdapter(addressAdapter);
        // Rows don't take focus, so taps reach the item click listener.
        addressList.setItemsCanFocus(false);
        addressList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                Address selectedAddress = addressAdapter.getItem(i);
                // Marks the row first, then applies it; onCustomAddressChanged also unchecks the
                // current-location box.
                addressAdapter.setCheckedAddress(selectedAddress);
                onCustomAddressChanged(selectedAddress);
            }
        });
        // A long press on a row opens the menu built in onCreateContextMenu.
        registerForContextMenu(addressList);

        Address address = preferenceManager.getCurrentAddress();
        // Restores the saved address as checked and shows it before the current-location mode is
        // applied below.
        if (address != null) {
            addressAdapter.setCheckedAddress(address);
            onLocationSearchCompleted(address);
        }

        boolean useCurrentLocation = preferenceManager.getUseCurrentLocation();
        if (useCurrentLocation) {
            useCurrentLocationCheckbox.setChecked(true);
        } else {
            useCurrentLocationCheckbox.setChecked(false);
        }
        // setChecked fires the change listener only when the state changes, so this explicit call
        // makes sure the setup runs even when the box already had this state.
        setUseCurrentLocation(useCurrentLocation);

        // Turns off app-wide updates while this screen drives them; onStop restores them.
        SnappiiApplication.getInstance().setLocationUpdateEnabled(false);
        localize();
    }

    private void localize() {
        currentLocationTitle.setText(Utils.getLocalString("currentLocation"));
        addLocationButton.setText(Utils.getLocalString("chooseLocationaddLocationButton"));
        chooseLocationTitle.setText(Utils.getLocalString("chooseLocationTitle"));
        // Goal 0 labels the button as saving; any other goal labels it as choosing a location.
        if (goal == 0) {
            saveLocationButton.setText(Utils.getLocalString("saveButton", "Save"));
        } else {
            saveLocationButton.setText(Utils.getLocalString("chooseLocationTitle", "Choose Location"));
        }

    }

    private void showAddressAddDialog() {
        CustomLocationDialog customLocationDialog = new CustomLocationDialog(this);
        customLocationDialog.setListener(this);
        customLocationDialog.show();
    }

    /**
     * Switches between modes; it is called from the checkbox listener, from onCreate and from
     * onActivityResult.
     */
    private void setUseCurrentLocation(boolean b) {
        // Turning the mode on while location services are off shows a dialog instead and leaves
        // the preference unchanged; cancelling unchecks the box, which calls this method again
        // with false.
        if (b && !LocationUtils.isLocationServiceAvailable()) {
            AlertDialog dialog = LocationUtils.getLocationSettingDialog(
                    LocationSettingsActivity.this,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            dialogInterface.dismiss();
                            Intent gpsOptionsIntent = new Intent(
                                    Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                            // Request code 100 is matched in onActivityResult.
                            startActivityForResult(gpsOptionsIntent, 100);
                        }
                    }, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            useCurrentLocationCheckbox.setChecked(false);
                            dialogInterface.dismiss();
                        }
                    });
            dialog.show();
        } else {
            preferenceManager.setUseCurrentLocation(b);
            if (b) {
                // Current-location mode clears the checked row; fixes then arrive through
                // onLocationChanged.
                LocationUtils.requestLocationUpdate(this, true);
                onLocationSearchStarted();
                addressAdapter.setCheckedAddress(null);
            } else {
                LocationUtils.removeLocationUpdate(this);
                onLocationSearchCanceled();
                // Leaving current-location mode falls back to the checked address, then to the
                // first saved one, and opens the add dialog when the list is empty.
                Address checkedAddress = addressAdapter.getCheckedAddress();
                if (checkedAddress == null) {
                    checkedAddress = addressAdapter.getFirstAddress();
                    if (checkedAddress != null) {
                        addressAdapter.setCheckedAddress(checkedAddress);
                        onCustomAddressChanged(checkedAddress);
                    } else {
                        showAddressAddDialog();
                    }
                } else {
                    onCustomAddressChanged(checkedAddress);
                }
            }
        }

    }

    private void onLocationSearchCompleted(Address location) {
        locationProgressBar.setVisibility(View.GONE);
        locationText.setText(LocationUtils.addressToString(location));
        // Re-enables save once a location is shown; onLocationSearchStarted disables it during a
        // search.
        saveLocationButton.setEnabled(true);
    }

    private void onLocationSearchStarted() {
        locationResultPanel.setVisibility(View.VISIBLE);
        locationProgressBar.setVisibility(View.VISIBLE);
        locationText.setText(Utils.getLocalString("determiningText"));
        saveLocationButton.setEnabled(false);
    }

    private void onLocationSearchCanceled() {
        locationResultPanel.setVisibility(View.GONE);
        saveLocationButton.setEnabled(true);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        // Item id 1 is the one handled in onContextItemSelected.
        menu.add(0, 1, 1, "Delete");
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case 1:
                AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item
                        .getMenuInfo();
                // info.position indexes the same adapter that is bound to the list.
                Address address = addressAdapter.getItem(info.position);
                deleteAddress(address);
                return true;
            default:
                return super.onContextItemSelected(item);
        }
    }

    /**
     * The adapter skips an address whose text is already listed, yet the address is still checked,
     * passed to preferenceManager.addAddress and applied.
     */
    private void addAddress(Address address) {
        addressAdapter.add(address);
        addressAdapter.setCheckedAddress(address);
        preferenceManager.addAddress(address);
        onCustomAddressChanged(address);
    }

    private void deleteAddress(Address address) {
        // Must be read before remove, because AddressAdapter.remove moves the check to the first
        // remaining row. With rows [A, B] and A checked, deleting A checks B and applies B;
        // deleting the last row applies null, which switches to current-location mode.
        boolean wasChecked = addressAdapter.isAddressEquals(address, addressAdapter.getCheckedAddress());
        addressAdapter.remove(address);
        preferenceManager.deleteAddress(address);
        Address checkedAddress = addressAdapter.getCheckedAddress();
        if (wasChecked) {
            onCustomAddressChanged(checkedAddress);
        }
    }

    @Override
    public void onCustomLocationDialogAddressSelected(Address address) {
        addAddress(address);
    }

    private void onCustomAddressChanged(Address address) {
        // Changing the box fires its listener: null may turn on current location through
        // setUseCurrentLocation(true), and a non-null address may turn it off, which re-applies
        // the adapter's checked address.
        if (address == null) {
            useCurrentLocationCheckbox.setChecked(true);
        } else {
            useCurrentLocationCheckbox.setChecked(false);
        }
        if (goal == 0) {
            Log.i(TAG, "Custom address selected:" + address);
            preferenceManager.setCurrentAddress(address);
            SnappiiApplication.getInstance().setAddress(address);
            // Carries the address's coordinates under the network provider name, or becomes null
            // when there is no address.
            Location location = new Location(LocationManager.NETWORK_PROVIDER);
            if (address != null) {
                location.setLatitude(address.getLatitude());
                location.setLongitude(address.getLongitude());
            } else {
                location = null;
            }
            preferenceManager.setCurrentLocation(location);
            PreferencesListener.getInstance().setLocationChanged(true);
            SnappiiApplication.getInstance().setLocation(location);
            if (address != null) {
                // A fixed address ends any running location updates.
                LocationUtils.removeLocationUpdate(this);
            }
            LocationUtils.sendLocationChangeBroadcastMessage(this, location, address);
        } else {
            // Any other goal only records the choice for the save button.
            choosenAddress = address;

        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Updates are always stopped when leaving; the app-wide setting is restored from the saved
        // choice.
        LocationUtils.removeLocationUpdate(this);
        SnappiiApplication.getInstance()
                .setLocationUpdateEnabled(preferenceManager.getUseCurrentLocation());
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case 100:
                // Rechecks availability on return from settings, whatever the result code; if the
                // service is still off, the dialog shows again.
                setUseCurrentLocation(true);
                break;
            default:
                break;
        }
    }

    @Override
    public void onLocationChanged(Location location) {
        // Ignores fixes that LocationUtils does not rate better than the stored location.
        if (LocationUtils.isBetterLocation(location, preferenceManager.getCurrentLocation())) {
            Address address = LocationUtils.getAddressByLocation(location);
            onLocationSearchCompleted(address);
            if (goal == 0) {
                preferenceManager.setCurrentLocation(location);
                SnappiiApplication.getInstance().setLocation(location);

                preferenceManager.setCurrentAddress(address);
                SnappiiApplication.getInstance().setAddress(address);

                // With goal 0 the first accepted fix is saved and updates stop; other goals keep
                // updates running until onStop.
                LocationUtils.removeLocationUpdate(this);
                LocationUtils.sendLocationChangeBroadcastMessage(this, location, address);
            } else {
                choosenAddress = address;
            }
        }
    }

    @Override
    public void onStatusChanged(String s, int i, Bundle bundle) {

    }

    @Override
    public void onProviderEnabled(String s) {

    }

    @Override
    public void onProviderDisabled(String s) {

    }

    /**
     * Saved addresses, newest first, with at most one checked row marked by an icon; two addresses
     * count as equal when their toString text matches.
     */
    public static class AddressAdapter extends ArrayAdapter<Address> {

        private Address checkedAddress;

        public AddressAdapter(Context context) {
            super(context, R.layout.custom_location_list_item, R.id.textView);
        }

        @Override
        public void add(Address newAddress) {
            // Inserts at the top, so loading [A, B, C] shows C, B, A; an address whose text is
            // already listed is skipped.
            if (!contain(newAddress)) {
                super.insert(newAddress, 0);
            }
        }

        public void add(List<Address> list) {
            for (Address address : list) {
                add(address);
            }
        }

        @Override
        public void remove(Address address) {
            super.remove(address);
            // Removing the checked address moves the check to the new first row, or to null when
            // the list is empty.
            if (isAddressEquals(address, checkedAddress)) {
                Address firstAddress = getFirstAddress();
                setCheckedAddress(firstAddress);
            }
        }


        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // The default row supplies the layout, then its text is replaced with the formatted
            // address.
            View view = super.getView(position, convertView, parent);
            TextView textView = (TextView) view.findViewById(R.id.textView);
            Address address = getItem(position);
            textView.setText(LocationUtils.addressToString(address));
            ImageView imageView = (ImageView) view.findViewById(R.id.imageView);
            if (isAddressEquals(checkedAddress, address)) {
                imageView.setVisibility(View.VISIBLE);
            } else {
                // INVISIBLE keeps the icon's space so rows stay aligned.
                imageView.setVisibility(View.INVISIBLE);
            }
            return view;
        }

        public Address getCheckedAddress() {
            return checkedAddress;
        }

        /**
         * A non-null address that isn't listed leaves the current check unchanged; null always
         * clears it, and the list is redrawn in every case.
         */
        public void setCheckedAddress(Address checkedAddress) {
            if (checkedAddress != null) {
                if (contain(checkedAddress)) {
                    this.checkedAddress = checkedAddress;
                }
            } else {
                this.checkedAddress = null;
            }
            notifyDataSetChanged();
        }

        public Address getFirstAddress() {
            return !isEmpty() ? getItem(0) : null;
        }

        public boolean isAddressEquals(Address address1, Address address2) {
            // Two nulls are not equal, so no row counts as checked while checkedAddress is null.
            return address1 != null && address2 != null && address1.toString()
                    .equals(address2.toString());
        }

        /**
         * Linear scan over all rows using isAddressEquals.
         */
        public boolean contain(Address address) {
            int count = getCount();
            for (int i = 0; i < count; i++) {
                Address addres = getItem(i);
                boolean equals = isAddressEquals(addres, address);
                if (equals) {
                    return true;
                }
            }
            return false;
        }
    }
}
