package com.pribevel.common.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * J: fingerprint login. MainPageActivity keeps the gateway's extra_token encrypted with
 * KeystoreUtil in the app's preferences; LoginActivity decrypts it for the next fingerprint login
 * and gets "" (no fingerprint login) when the stored text does not decrypt.
 */
@RunWith(RobolectricTestRunner.class)
public class KeystoreUtilTest {

    @Test
    public void storedTokenComesBackOnlyWhenUntouched() {
        AndroidKeyStoreStandIn.install();
        Context context = RuntimeEnvironment.getApplication();
        SharedPreferences prefs = context.getSharedPreferences("com.welvobex.sslvpn.standard.secmobi", Context.MODE_PRIVATE);
        String token = "tok-7f3a9c01";

        String stored = KeystoreUtil.getInstance(context).encrypt(token);
        prefs.edit().putString("extra_token", stored).apply();
        assertFalse(stored.isEmpty());
        assertFalse(stored.contains(token));
        assertNotEquals(stored, KeystoreUtil.getInstance(context).encrypt(token)); // fresh IV each time

        String read = prefs.getString("extra_token", "");
        assertEquals(token, KeystoreUtil.getInstance(context).decrypt(read));

        byte[] raw = Base64.decode(read, Base64.NO_WRAP);
        raw[raw.length - 1] ^= 1;
        assertEquals("", KeystoreUtil.getInstance(context).decrypt(Base64.encodeToString(raw, Base64.NO_WRAP)));
        assertEquals("", KeystoreUtil.getInstance(context).decrypt("not base64 !"));
    }
}
