/*
 * Shows a dialog where the user types a place, runs an address lookup off the UI thread when the
 * keyboard's search action fires, and lists the results. Tapping a result hands that Address to
 * the registered listener and closes the dialog. The constructor wires up the input, the list and
 * its adapter, so setListener only has to be called before the user taps a result. Results replace
 * the list contents only when the lookup returns a non-null list.
 */
package com.solrafen.snappii.ui.activities.settings;

import android.app.AlertDialog;
import android.content.Context;
import android.location.Address;
import android.os.AsyncTask;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.solrafen.snappii.utils.LocationUtils;
import com.solrafen.snappii.utils.Utils;
import com.xfusion_media.oregon_athletics.R;

import java.io.IOException;
import java.util.List;

public class CustomLocationDialog extends AlertDialog {

    private static final String TAG = CustomLocationDialog.class.getSimpleName();
    private final EditText locationSearchInput;
    /**
     * Optional receiver of the chosen Address; when it is null, a tap only closes the dialog.
     */
    private CustomLocationDialogListener listener;

    public CustomLocationDialog(Context context) {
        super(context);
        LayoutInflater layoutInflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        setIcon(null);

        // The inflated layout must hold an EditText with id editText and a ListView with id
        // listView, since both are looked up below.
        View view = layoutInflater.inflate(R.layout.location_search_layout, getListView());
        setView(view);

        locationSearchInput = (EditText) view.findViewById(R.id.editText);
        final ListView list = (ListView) view.findViewById(R.id.listView);
        list.setAdapter(new LocationsAdapter(context));
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // The list's adapter is a LocationsAdapter, so the item is an Address; the
                // listener is told before the dialog is dismissed.
                Address object = (Address) adapterView.getAdapter().getItem(i);
                if (listener != null) {
                    listener.onCustomLocationDialogAddressSelected(object);
                }
                dismiss();
            }
        });

        locationSearchInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                boolean processed = false;
                // Only the keyboard's search action starts a lookup and consumes the event; any
                // other action returns false so default handling goes on.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    // The text is read here on the UI thread and captured as final for the
                    // background task.
                    final String text = locationSearchInput.getText().toString();
                    // The lookup may wait on the network, so it runs off the UI thread; a failed
                    // one leaves the list as it was.
                    new AsyncTask<Void, Void, List<Address>>() {
                        @Override
                        protected List<Address> doInBackground(Void... params) {
                            try {
                                return LocationUtils.getAddressFromString(text, 10);
                            } catch (IOException e) {
                                Log.e(TAG, e.getMessage(), e);
                                return null;
                            }
                        }

                        @Override
                        protected void onPostExecute(List<Address> addresses) {
                            // Null means the lookup threw; an empty list still clears the old
                            // results.
                            if (addresses != null) {
                                LocationsAdapter locationsAdapter =
                                        (LocationsAdapter) list.getAdapter();
                                locationsAdapter.clear();
                                locationsAdapter.add(addresses);
                            }
                        }
                    }.execute();
                    processed = true;
                }
                return processed;
            }
        });

        // Sets the hint from the app's localized strings once the input view exists.
        localize();
    }

    private void localize() {
        locationSearchInput.setHint(Utils.getLocalString("specifyLocationButton"));
    }

    public void setListener(CustomLocationDialogListener listener) {
        this.listener = listener;
    }

    public interface CustomLocationDialogListener {
        void onCustomLocationDialogAddressSelected(Address adress);
    }


    /**
     * Renders each Address through LocationUtils.addressToString rather than its toString; as an
     * inner class it uses the dialog's layout inflater.
     */
    public class LocationsAdapter extends ArrayAdapter<Address> {

        public LocationsAdapter(Context context) {
            super(context, R.layout.location_list_item, R.id.textView);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A recycled row is reused; only a missing row is inflated, without attaching it to
            // parent.
            if (convertView == null) {
                convertView = getLayoutInflater()
                        .inflate(R.layout.location_list_item, parent, false);
            }
            TextView text = (TextView) convertView.findViewById(R.id.textView);
            Address item = getItem(position);
            text.setText(LocationUtils.addressToString(item));
            return convertView;
        }

        /**
         * Appends in the given order, one add call per item.
         */
        public void add(List<Address> addresses) {
            for (Address address : addresses) {
                super.add(address);
            }
        }

        /**
         * Removes items from the last index down, so each getItem(i) still names an existing item
         * after the later ones are gone; with three items it removes index 2, then 1, then 0.
         */
        public void clear() {
            for (int i = getCount() - 1; i > -1; i--) {
                remove(getItem(i));
            }
        }
    }
}
