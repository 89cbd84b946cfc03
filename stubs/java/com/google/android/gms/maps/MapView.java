/*
 * Stand-in for Google Maps' MapView (a renderer is not rebuilt here): it keeps the markers and the
 * camera that the app gives its GoogleMap and draws them as dots on a plain background.
 */
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;

/**
 * Extends a plain View, unlike the library's MapView, which is a FrameLayout that needs its
 * lifecycle calls forwarded before it shows a map.
 */
public class MapView extends View {

	private final GoogleMap map = new GoogleMap(this);
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public MapView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public GoogleMap getMap() {
		return map;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		canvas.drawColor(Color.rgb(0xE0, 0xF2, 0xF1));
		LatLngBounds area = map.getCameraBounds();
		paint.setTextSize(14 * getResources().getDisplayMetrics().density);
		for (Marker marker : map.getMarkers()) {
			LatLng p = marker.getPosition();
			float x = getWidth() / 2f, y = getHeight() / 2f;
			if (area != null) {
				double width = Math.max(area.northeast.longitude - area.southwest.longitude, 1e-6);
				double height = Math.max(area.northeast.latitude - area.southwest.latitude, 1e-6);
				x = (float) (getWidth() * (0.1 + 0.8 * (p.longitude - area.southwest.longitude) / width));
				y = (float) (getHeight() * (0.9 - 0.8 * (p.latitude - area.southwest.latitude) / height));
			}
			paint.setColor(Color.rgb(0xC6, 0x28, 0x28));
			canvas.drawCircle(x, y, 10 * getResources().getDisplayMetrics().density, paint);
			paint.setColor(Color.BLACK);
			canvas.drawText(String.valueOf(marker.getTitle()), x + 14, y, paint);
		}
	}
}
