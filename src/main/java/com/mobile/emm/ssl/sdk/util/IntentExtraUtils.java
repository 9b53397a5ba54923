/*
 * Reads Parcelable and Serializable extras from an Intent or Bundle and returns null when the
 * container is null, the key is absent or reading throws; any exception is logged. The caller
 * chooses the generic return type and nothing here checks it. Because the type is erased, a value
 * of the wrong class passes through and fails with ClassCastException at the caller's assignment,
 * outside these try blocks.
 */
package com.mobile.emm.ssl.sdk.util;

import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;

import com.mobile.emm.ssl.sdk.log.Log;

import java.io.Serializable;

public class IntentExtraUtils {
    private static final String TAG = "IntentExtraUtils";

    public static <T extends Parcelable> T getParcelableExtra(Intent intent, String name) {
        if (intent == null)
            return null;

        try {
            // Catches runtime exceptions raised while unparcelling extras, such as an unknown
            // Parcelable class.
            return intent.getParcelableExtra(name);
        } catch (Exception e) {
        	Log.e(TAG, "getParcelableExtra failed: " + e + ", name=" + name);
        }
        return null;
    }

    public static <T extends Parcelable> T getParcelable(Bundle bundle, String key) {
        if (bundle == null)
            return null;

        try {
            return bundle.getParcelable(key);
        } catch (Exception e) {
        	Log.e(TAG, "getParcelable failed: " + e + ", key=" + key);
        }

        return null;
    }

    @SuppressWarnings(value = {"unchecked"})
	public static <T extends Serializable> T getSerializableExtra(Intent intent, String name) {
    	
        if (intent == null)
            return null;

        try {
            return (T)intent.getSerializableExtra(name);
        } catch (Exception e) {
        	Log.e(TAG, "getSerializableExtra failed: " + e + ", name=" + name);
        }

        return null;
    }

    @SuppressWarnings("unchecked")
	public static <T extends Serializable> T getSerializable(Bundle bundle, String key) {
        if (bundle == null)
            return null;

        try {
            return (T)bundle.getSerializable(key);
        } catch (Exception e) {
        	Log.e(TAG, "getSerializable failed: " + e + ", key=" + key);
        }
        return null;
    }
}
