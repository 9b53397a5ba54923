package com.welvobex.secmobi.model;

import android.app.admin.DeviceAdminReceiver;

/**
 * The device-admin component of DeviceManagerControl (policies in res/xml/device_admin.xml).
 */
public class DeviceManagerReceiver extends DeviceAdminReceiver {
}
