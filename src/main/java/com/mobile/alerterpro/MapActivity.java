/*
 * Shows the selected contacts on a map. For each selected entry of MainActivity.users, it queries
 * Parse for users whose username and "mapcode" both match. It adds a marker at each saved location
 * and refits the camera around every marker found so far. With the remote map setting off, it only
 * shows an alert.
 */
package com.mobile.alerterpro;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MarkerOptions;
import com.mobile.alerterpro.adapter.User;
import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseGeoPoint;
import com.parse.ParseQuery;
import com.parse.ParseUser;

import java.util.List;

/**
 * Shows where the selected contacts are: the location of each contact's Parse user whose map code
 * equals the one stored for the contact.
 */
public class MapActivity extends Activity {

	private GoogleMap googleMap;
	private LatLngBounds.Builder bounds;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_map);
		Application.frontActivity = this;

		ImageView imgBack = (ImageView) findViewById(R.id.imgBack);
		imgBack.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});

		// Returns before the map is set up, so googleMap and bounds stay null and no query runs.
		if (!getSharedPreferences("com.example.alerterpro", MODE_PRIVATE).getBoolean("enableRemoteMap", false)) {
			AlertDialog.Builder alert = new AlertDialog.Builder(MapActivity.this);
			alert.setTitle("AlerterPro").setIcon(android.R.drawable.ic_dialog_alert)
					.setMessage(getResources().getString(R.string.remotemap_not_enabled));
			alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int arg1) {
				}
			});
			alert.create().show();
			return;
		}

		googleMap = ((MapView) findViewById(R.id.map)).getMap();
		// A single builder is shared by all queries, so each callback widens the same bounds.
		bounds = new LatLngBounds.Builder();
		// Unselected contacts are skipped; each selected one gets its own query, and results
		// arrive in any order.
		for (final User user : MainActivity.users) {
			if (!user.isSelected()) {
				continue;
			}
			ParseQuery<ParseUser> query = ParseUser.getQuery();
			query.whereEqualTo("username", user.getNumber());
			// Both fields must match, so a contact whose stored map code differs from the user's
			// "mapcode" yields no result.
			query.whereEqualTo("mapcode", user.getMCode());
			query.findInBackground(new FindCallback<ParseUser>() {
				public void done(List<ParseUser> objects, ParseException e) {
					// A failed query gives null objects, and nothing is drawn for that contact.
					if (objects == null) {
						return;
					}
					for (ParseUser found : objects) {
						ParseGeoPoint point = found.getParseGeoPoint("location");
						// Users who never saved a location are skipped.
						if (point != null) {
							LatLng position = new LatLng(point.getLatitude(), point.getLongitude());
							googleMap.addMarker(new MarkerOptions().position(position)
									.title(user.getFirstName() + " " + user.getLastName()));
							bounds.include(position);
							// Refits after every marker with 50 px padding; with one marker the
							// bounds shrink to a single point.
							googleMap.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds.build(), 50));
						}
					}
				}
			});
		}
	}
}
