package com.mobile.alerterpro;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

import com.parse.ParseGeoPoint;
import com.parse.ParseUser;

/**
 * The phone's location: the newest last known fix of the enabled providers (0 and 0 when there is
 * none). It listens for new fixes and, while location updates are on in the settings, saves each
 * to the current Parse user's "location". Only the newest tracker saves: an older one stops
 * listening at its next fix.
 */
public class GPSTracker implements LocationListener {

	private static GPSTracker newest;

	private final LocationManager locationManager;
	private final SharedPreferences preferences;
	private Location location;

	public GPSTracker(Context context) {
		newest = this;
		locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		preferences = context.getSharedPreferences("com.example.alerterpro", Context.MODE_PRIVATE);
		try {
			for (String provider : locationManager.getProviders(true)) {
				Location last = locationManager.getLastKnownLocation(provider);
				if (last != null && (location == null || last.getTime() > location.getTime())) {
					location = last;
				}
				locationManager.requestLocationUpdates(provider, 60000, 10, this);
			}
		} catch (SecurityException e) {
			location = null;
		}
	}

	public double getLatitude() {
		return location == null ? 0 : location.getLatitude();
	}

	public double getLongitude() {
		return location == null ? 0 : location.getLongitude();
	}

	@Override
	public void onLocationChanged(Location newLocation) {
		if (newest != this) {
			locationManager.removeUpdates(this);
			return;
		}
		location = newLocation;
		ParseUser user = ParseUser.getCurrentUser();
		if (user != null && preferences.getBoolean("isUpdateLocation", false)) {
			user.put("location", new ParseGeoPoint(getLatitude(), getLongitude()));
			user.saveInBackground();
		}
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
	}

	@Override
	public void onProviderEnabled(String provider) {
	}

	@Override
	public void onProviderDisabled(String provider) {
	}
}
