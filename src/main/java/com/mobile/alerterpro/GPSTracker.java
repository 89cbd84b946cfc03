package com.mobile.alerterpro;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

import com.parse.ParseGeoPoint;
import com.parse.ParseUser;

/**
 * The phone's location: the newest last known fix of the enabled providers (0 and 0 when there is
 * none). With location updates on in the settings it also listens for new fixes and saves each to
 * the current Parse user's "location". Only the newest tracker saves: an older one stops listening
 * at its next fix.
 */
public class GPSTracker implements LocationListener {

	private static GPSTracker newest;

	private final LocationManager locationManager;
	private Location location;

	public GPSTracker(Context context) {
		newest = this;
		locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		boolean isUpdateLocation = context.getSharedPreferences("com.example.alerterpro", 0)
				.getBoolean("isUpdateLocation", false);
		try {
			for (String provider : locationManager.getProviders(true)) {
				Location last = locationManager.getLastKnownLocation(provider);
				if (last != null && (location == null || last.getTime() > location.getTime())) {
					location = last;
				}
				if (isUpdateLocation) {
					locationManager.requestLocationUpdates(provider, 60000, 10, this);
				}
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
		if (user != null) {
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
