/*
 * Finds http or https URLs in free text, checks that some activity can open a URL, and reads or
 * writes plain text on the system clipboard. All URL scans share one compiled pattern. The
 * activity check builds an ACTION_VIEW intent and resolves it through the PackageManager.
 */
package com.welvobex.secmobi.utils;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.pribevel.common.base.log;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class VpnClientParser {

    private static final String TAG = "VpnClientParser";

    public static final String URL_REGEX = "https?://([\\w-]+\\.)+[\\w-]+(/[\\w-./?%&=]*)?";
    /**
     * Compiled once and shared. Pattern is immutable, so each call safely gets its own Matcher
     * from it.
     */
    public static final Pattern URL_PATTERN = Pattern.compile(URL_REGEX);

    /**
     * 根据文本扫描URL链接，返回URL匹配器
     */
    public static Matcher getUrlRegexMatcher(String text) {
        return URL_PATTERN.matcher(text);
    }

    /**
     * 根据文本扫描提取URL链接
     */
    public static String parseUrlFromText(String text) {
        Matcher matcher = getUrlRegexMatcher(text);
        String url = "";
        while (matcher.find()) {
            url = matcher.group(0);
        }
        return url;
    }

    /**
     * 文本中是否有URL链接
     */
    public static boolean hasUrl(String text) {
        Matcher matcher = getUrlRegexMatcher(text);
        // Returns as soon as the first match is found, without scanning the rest of the text.
        return matcher.find();
    }

    public static ComponentName resolveActivityComponent(Context context, Intent intent) {
        if (intent == null) {
            log.w("resolveActivityComponent: failed for intent is null");
            return null;
        }
        ComponentName component = null;
        try {
            component = intent.resolveActivity(context.getPackageManager());
            if (component != null) {
                log.d("resolveActivityComponent: resolved % for %s", component.toString(), intent.toUri(0));
                // The resolved component is written back into the caller's intent, which makes
                // that intent explicit for a later start.
                intent.setComponent(component);
            } else {
                log.w("resolveActivityComponent: resolved component is null for intent %s", intent.toUri(0));
            }
        } catch (Exception ex) {
            log.w("resolveActivityComponent failed: " + ex);
        }
        // Null here means a null intent, no matching activity, or an exception from the
        // PackageManager.
        return component;
    }

    public static boolean checkViewUrlActivity(Context context, String url) {
        Uri uri = Uri.parse(url);
        // Only resolves the intent; nothing is started.
        ComponentName component = resolveActivityComponent(context, new Intent(Intent.ACTION_VIEW, uri));
        return component != null;
    }

    private static ClipboardManager getClipboardManager(Context context) {
        return ((ClipboardManager) (context.getSystemService(Context.CLIPBOARD_SERVICE)));
    }

    public static boolean copyTextToClipboard(Context context, String label, String text) {
        try {
            ClipboardManager clipboard = getClipboardManager(context);
            ClipData clip = ClipData.newPlainText(label, text);
            clipboard.setPrimaryClip(clip);
            // Any exception while getting the service or setting the clip is caught and returns
            // false.
            return true;
        } catch (Exception e) {
            log.e("copyTextToClipboard: failed", e);
            return false;
        }
    }

    public static String getClipboardText(Context context) {
        ClipboardManager clipboard = getClipboardManager(context);
        ClipData clip = clipboard.getPrimaryClip();
        if (clip == null) {
            return null;
        }
        // Only the first item is read, and an item with no text gives null.
        ClipData.Item item = clip.getItemAt(0);
        if (item != null) {
            CharSequence sequence = item.getText();
            return sequence != null ? sequence.toString() : null;
        }
        return null;
    }

}
