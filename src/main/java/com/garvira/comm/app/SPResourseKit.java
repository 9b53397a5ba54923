package com.garvira.comm.app;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

/**
 * 运行时按名字查找本应用的资源。
 */
public class SPResourseKit {

    /**
     * type 如 "layout"、"drawable"; 找不到时返回 0。
     */
    public static int getResId(Context context, String type, String name) {
        return context.getResources().getIdentifier(name, type, context.getPackageName());
    }

    /**
     * 解码 drawable 资源, 找不到或不是位图时返回 null。
     */
    public static Bitmap getBitmap(Context context, String drawableName) {
        int resId = getResId(context, "drawable", drawableName);
        if (resId == 0) {
            return null;
        }
        return BitmapFactory.decodeResource(context.getResources(), resId);
    }
}
