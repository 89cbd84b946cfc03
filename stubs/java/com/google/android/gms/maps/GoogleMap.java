/*
 * Stand-in for Google Maps' GoogleMap (a renderer is not rebuilt here): it keeps the markers and the
 * camera area that it is given, and has its MapView redraw them.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

public class GoogleMap {

	private final MapView view;
	private final List<Marker> markers = new ArrayList<Marker>();
	private LatLngBounds cameraBounds;

	GoogleMap(MapView view) {
		this.view = view;
	}

	public Marker addMarker(MarkerOptions options) {
		Marker marker = new Marker(options.getPosition(), options.getTitle());
		markers.add(marker);
		view.invalidate();
		return marker;
	}

	public void moveCamera(CameraUpdate update) {
		cameraBounds = update.bounds;
		view.invalidate();
	}

	public List<Marker> getMarkers() {
		return markers;
	}

	public LatLngBounds getCameraBounds() {
		return cameraBounds;
	}
}
