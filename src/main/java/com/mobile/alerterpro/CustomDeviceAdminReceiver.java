package com.mobile.alerterpro;

import android.app.admin.DeviceAdminReceiver;

/**
 * The device admin that the settings' prevent-uninstall toggle asks for: while it is active the app
 * cannot be uninstalled.
 */
public class CustomDeviceAdminReceiver extends DeviceAdminReceiver {
}
