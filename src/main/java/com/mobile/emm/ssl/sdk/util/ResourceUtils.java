/*
 * Looks up resource ids by type and name in the context's package through Resources.getIdentifier.
 * String lookups with default values are built on top of that, and declare-styleable arrays are
 * read by reflection on the R$styleable class. getIdentifier returns 0 for a missing resource, and
 * the id getters pass that 0 straight through, so callers must check for it.
 */
package com.mobile.emm.ssl.sdk.util;

import android.content.Context;
import android.text.TextUtils;

import com.mobile.emm.ssl.sdk.log.Log;

import java.lang.reflect.Field;

/**
 * 资源工具类，通过Context的getResources().getIdentifier或反射R类获取资源id
 */
public class ResourceUtils {
	private static final String TAG = "ResourceUtils";

	public static int getStringId(Context context, String name) {
		// A null context throws here, because none of the id getters has a try.
		return context.getResources().getIdentifier(name, "string", context.getPackageName());
	}

	public static int getLayoutId(Context context, String name) {
		return context.getResources().getIdentifier(name, "layout", context.getPackageName());
	}

	public static int getStyleId(Context context, String name) {
		return context.getResources().getIdentifier(name, "style", context.getPackageName());
	}

	public static int getStyleableId(Context context, String name) {
		return context.getResources().getIdentifier(name, "styleable", context.getPackageName());
	}

	public static int getXmlId(Context context, String name) {
		return context.getResources().getIdentifier(name, "xml", context.getPackageName());
	}

	public static int getAnimId(Context context, String name) {
		return context.getResources().getIdentifier(name, "anim", context.getPackageName());
	}

	public static int getAnimatorId(Context context, String name) {
		return context.getResources().getIdentifier(name, "animator", context.getPackageName());
	}

	public static int getAttrId(Context context, String name) {
		return context.getResources().getIdentifier(name, "attr", context.getPackageName());
	}

	public static int getBoolId(Context context, String name) {
		return context.getResources().getIdentifier(name, "bool", context.getPackageName());
	}

	public static int getColorId(Context context, String name) {
		return context.getResources().getIdentifier(name, "color", context.getPackageName());
	}

	public static int getDimenId(Context context, String name) {
		return context.getResources().getIdentifier(name, "dimen", context.getPackageName());
	}

	public static int getDrawableId(Context context, String name) {
		return context.getResources().getIdentifier(name, "drawable", context.getPackageName());
	}

	public static int getId(Context context, String name) {
		return context.getResources().getIdentifier(name, "id", context.getPackageName());
	}

	public static int getIntegerId(Context context, String name) {
		return context.getResources().getIdentifier(name, "integer", context.getPackageName());
	}

	public static int getInterpolatorId(Context context, String name) {
		return context.getResources().getIdentifier(name, "interpolator", context.getPackageName());
	}

	public static int getPluralsId(Context context, String name) {
		return context.getResources().getIdentifier(name, "plurals", context.getPackageName());
	}

	public static int getMipmapId(Context context, String name) {
		return context.getResources().getIdentifier(name, "mipmap", context.getPackageName());
	}

	/**
	 * 通过string_name names字符串获取string字符串内容
	 * 
	 * @param context
	 * @param stringName
	 * @return
	 */
	public static String getStringText(Context context, String stringName, Object... args) {
		try {
			String stringContent = "";
			int stringId = getStringId(context, stringName);
			// getIdentifier yields 0 for an unknown name, so the positive check tells a real id
			// from a miss before getString could throw Resources.NotFoundException.
			if (stringId > 0) {
				// With arguments the text is formatted, so "Hi %1$s" with args {"x"} gives "Hi x";
				// without arguments the raw text is returned unparsed.
				if (null != args && args.length > 0) {
					stringContent = context.getString(stringId, args);
				} else {
					stringContent = context.getString(stringId);
				}
			} else {
				Log.w(TAG, "getStringText: Failed to get string id for " + stringName);
			}
			return stringContent;

		} catch (Throwable e) {
			Log.w(TAG, "getStringText failed: " + e);
			return "";
		}
	}

	/**
	 * A call whose third argument is a String binds to this overload, the more specific varargs
	 * match, so that String becomes the default, not a format argument. An empty result, including
	 * an empty string resource, falls back to defStringContent.
	 */
	public static String getStringText(Context context, String stringName, String defStringContent, Object... args) {
		String stringContent = defStringContent;
		try {
			String value = getStringText(context, stringName, args);
			if (TextUtils.isEmpty(value)) {
				Log.w(TAG, "getStringText: Failed get string text for " + stringName);
			} else {
				stringContent = value;
			}
		} catch (Throwable e) {
			Log.w(TAG, "getStringText failed: " + e + ", resourceName=" + stringName);
		}
		return stringContent;
	}

	public static final int[] getResourceDeclareStyleableIntArray(Context context, String name) {
		try {
			// The class name is built from getPackageName(), so R is found only if it was
			// generated in that package; the fields are static, hence get(null).
			Class<?> localClass = Class.forName(context.getPackageName() + ".R$styleable");
			for (Field field : localClass.getFields()) {
				if (field.getName().equals(name)) {
					return (int[]) field.get(null);
				}
			}
			// No field with the given name gives null, and so does any reflection failure, through
			// the catch.
			return null;

		} catch (Throwable localThrowable) {
			Log.w(TAG, "");
		}
		return null;
	}

}
