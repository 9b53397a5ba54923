package com.welvobex.secmobi.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The SecID token code typed with the password. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class OtpCodeUtilTest {

    @Test
    public void tokenCodeIsSixDigitsOfTheKeyForThisMinute() {
        String code = OtpCodeUtil.generateCode("secid-seed");
        assertTrue(code, code.matches("\\d{6}"));
        // a short key is doubled to 16 characters, so "ab" and its doubling give one code
        assertEquals("abababababababab", OtpCodeUtil.subKeyString("ab"));
        long minute = OtpCodeUtil.getTimeIndex();
        String again = OtpCodeUtil.generateCode("secid-seed");
        if (minute == OtpCodeUtil.getTimeIndex()) {
            assertEquals(code, again);
            assertNotEquals(code, OtpCodeUtil.generateCode("other-seed"));
        }
    }
}
