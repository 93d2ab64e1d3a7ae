/*
 * Opens a single-choice dialog for switching a Google map between standard, satellite and hybrid
 * display. The current type is kept in mapType and preselected in the dialog. Each choice updates
 * mapType, applies it to the map obtained from the GoogleMapListener, and reports it back to that
 * listener.
 */
package com.solrafen.snappii.ui.listeners;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.Toast;

import com.google.android.gms.maps.GoogleMap;
import com.solrafen.snappii.interfaces.GoogleMapListener;
import com.solrafen.snappii.utils.Utils;

public class MapViewChangeListener implements View.OnClickListener {
	/**
	 * Updated on each choice, so the next dialog preselects the last type picked.
	 */
	private int mapType;

	private GoogleMapListener googleMapListener;

	public MapViewChangeListener(int mapType, GoogleMapListener googleMapListener) {
		this.mapType = mapType;
		this.googleMapListener = googleMapListener;
	}

	public void onClick(View view) {
		AlertDialog.Builder builder = new AlertDialog.Builder(view.getContext());

		final String standard = Utils.getLocalString("standardType", "Standard");
		final String satellite = Utils.getLocalString("satelliteType", "Satellite");
		final String hybrid = Utils.getLocalString("hybridType", "Hybrid");

		final CharSequence[] itemsList = { standard, satellite, hybrid };

		// Stays -1 for any other type, so no item is checked; for example, MAP_TYPE_TERRAIN gives
		// -1.
		int selectType = -1;

		switch (mapType) {
		case GoogleMap.MAP_TYPE_NORMAL:
			selectType = 0;
			break;
		case GoogleMap.MAP_TYPE_SATELLITE:
			selectType = 1;
			break;
		case GoogleMap.MAP_TYPE_HYBRID:
			selectType = 2;
			break;
		}

		final Context context = view.getContext();
		builder.setSingleChoiceItems(itemsList, selectType,
			new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int item) {
					// If the map is null, a toast is shown and the dialog stays open with mapType
					// unchanged.
					GoogleMap googleMap = googleMapListener.getGoogleMap();
					if (googleMap == null) {
						Toast.makeText(context, "map is unavailable", Toast.LENGTH_LONG).show();
						return;
					}

					// The label is matched to a type by text; for example, index 1 yields the
					// satellite label and MAP_TYPE_SATELLITE.
					String inputValue = itemsList[item].toString();

					if (standard.equals(inputValue)) {
						mapType = GoogleMap.MAP_TYPE_NORMAL;
					}

					if (satellite.equals(inputValue)) {
						mapType = GoogleMap.MAP_TYPE_SATELLITE;
					}

					if (hybrid.equals(inputValue)) {
						mapType = GoogleMap.MAP_TYPE_HYBRID;
					}

					googleMap.setMapType(mapType);
					googleMapListener.setGoogleMapType(mapType);

					dialog.cancel();
				}
			}
		);

		builder.show();
	}
}
