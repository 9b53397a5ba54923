package com.garvira.sportal.sdk.app;

import android.app.Activity;
import android.content.Context;

import com.garvira.comm.app.SPApplication;
import com.garvira.sportal.jni.SPLibBridge;

public class SPLoginActivity extends Activity {

    /**
     * Prepares the SDK before the first login: app context, VPN receivers and the native library
     * (which starts on its own worker thread).
     */
    public static void initSecurePortal(Context context) {
        SPApplication.ensureInit(context);
        SPLibBridge.initLibrary(context.getApplicationContext());
    }
}
