package com.welvobex.secmobi.utils;

import android.content.Context;
import android.content.res.Configuration;

import java.util.Locale;

/**
 * The display language of the app: Chinese when the system language is Chinese, else English.
 */
public class Language {
    public static Locale locale_display = null;

    private Language() {
    }

    public static void initLocale(Context context) {
        Locale sys = context.getResources().getConfiguration().locale;
        if (sys != null && "zh".equals(sys.getLanguage())) {
            locale_display = Locale.SIMPLIFIED_CHINESE;
        } else {
            locale_display = Locale.ENGLISH;
        }
    }

    public static boolean isEnglish() {
        return locale_display != null && "en".equals(locale_display.getLanguage());
    }

    /**
     * The context to attach in attachBaseContext, with its resources in the display language.
     */
    public static Context setLocale(Context context) {
        if (locale_display == null) {
            initLocale(context);
        }
        Configuration config = new Configuration(context.getResources().getConfiguration());
        config.setLocale(locale_display);
        return context.createConfigurationContext(config);
    }
}
