package com.mobile.alerterpro;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.IBinder;
import android.os.Vibrator;
import android.util.Log;

/**
 * The alarm of a received alert: with the alerter on it loops the chosen sound at the chosen
 * volume until the dismissal in MainActivity stops mPlayer; with vibrate on the phone vibrates.
 */
public class MyService extends Service {

	public static MediaPlayer mPlayer;

	// Music stream levels of the settings' volumes: high, medium, low.
	private static final int[] VOLUME_LEVELS = { 15, 10, 5 };

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		SharedPreferences preferences = getSharedPreferences("com.example.alerterpro", MODE_PRIVATE);

		if (preferences.getBoolean("enableAlert", false)) {
			AudioManager audio = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
			int level = VOLUME_LEVELS[preferences.getInt("volume", 2)];
			audio.setStreamVolume(AudioManager.STREAM_MUSIC,
					Math.min(level, audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC)), 0);

			if (mPlayer != null) {
				mPlayer.stop();
			}
			int category = preferences.getInt("alertcategory", 0);
			int sound = preferences.getInt("sound", 0);
			try {
				if (category == 0) {
					mPlayer = MediaPlayer.create(this, SettingsActivity.soundFileList[sound]);
				} else {
					String name = preferences.getString("downloaded_categories", "").split(";;")[category - 1];
					String filePath = preferences.getString("alert_" + name, "").split(";;")[sound] + ".mp3";
					mPlayer = new MediaPlayer();
					mPlayer.setDataSource(getFileStreamPath(filePath).getAbsolutePath());
					mPlayer.prepare();
				}
				mPlayer.setLooping(true);
				mPlayer.start();
			} catch (Exception e) {
				Log.e("dev", "alarm: " + e);
			}
		}

		if (preferences.getBoolean("enableVibrate", false)) {
			Vibrator vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
			vibrator.vibrate(new long[] { 0, 1000, 500, 1000, 500, 1000 }, -1);
		}
		return START_NOT_STICKY;
	}
}
