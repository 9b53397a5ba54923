package com.garvira.comm.compat;

import android.content.Context;

public class MultiDex {
    public static void install(Context context) {
        android.support.multidex.MultiDex.install(context);
    }
}
