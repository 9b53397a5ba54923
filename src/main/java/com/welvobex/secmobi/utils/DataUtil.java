/*
 * Decrypts AES/CBC/PKCS5Padding data using a key and IV read by name from SPVPNClient secure
 * storage. sanForDec is the string entry point: it Base64-decodes its input and passes the bytes
 * to decryptAES. decryptAES fetches the key and IV on every call and returns the plaintext decoded
 * as UTF-8.
 */
package com.welvobex.secmobi.utils;

import android.text.TextUtils;
import android.util.Base64;

import com.pribevel.common.base.log;
import com.garvira.sportal.sdk.SPVPNClient;

import java.nio.charset.StandardCharsets;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class DataUtil {

    private static final String VPNCLIENT_AES_CRYPT_KEY = "vpnclient_aes_crypt_key";
    private static final String VPNCLIENT_AES_IV_STRING = "vpnclient_aes_iv_string";

    private static String getCryptKey() {
        String cryptKey = SPVPNClient.getSecureStringValue(VPNCLIENT_AES_CRYPT_KEY);
        // Logs only whether the value is empty, never the value itself.
        log.v("getCryptKey: secure crypt_key is empty=" + TextUtils.isEmpty(cryptKey));
        return cryptKey;
    }

    public static String getIvString() {
        String ivString = SPVPNClient.getSecureStringValue(VPNCLIENT_AES_IV_STRING);
        log.v("getIvString: secure iv_str is empty=" + TextUtils.isEmpty(ivString));
        return ivString;
    }

    private static final String AES = "AES";
    private static final String CIPHER_TRANSFORMATION = "AES/CBC/PKCS5Padding";

    public static String decryptAES(byte[] content) {
        if(null == content){
            log.e("decryptAES content is null");
            return null;
        }
        try{
            String crypt_key = getCryptKey();
            if(TextUtils.isEmpty(crypt_key)){
                log.e("decryptAES: crypt_key is empty");
                // A missing key or IV yields "", while a null input or a cipher error yields null,
                // so callers must handle both results.
                return "";
            }
            String iv_str = getIvString();
            if(TextUtils.isEmpty(iv_str)){
                log.e("decryptAES: iv_str is empty");
                return "";
            }

            byte[] raw = crypt_key.getBytes();
            // The key string's bytes are used directly. Cipher.init throws unless the key is 16,
            // 24 or 32 bytes and the IV is 16 bytes; that exception is caught below and the method
            // returns null.
            SecretKeySpec skeySpec = new SecretKeySpec(raw,AES);
            byte[] iv = iv_str.getBytes();
            IvParameterSpec ivParameter = new IvParameterSpec(iv);
            Cipher cipher = Cipher.getInstance(CIPHER_TRANSFORMATION);
            cipher.init(Cipher.DECRYPT_MODE,skeySpec,ivParameter);
            byte[] decrypt = cipher.doFinal(content);
            return new String(decrypt, StandardCharsets.UTF_8);
        } catch (Exception e){
            log.e("decryptAES failed : " + e.toString());
        }
        return null;
    }

    public static String sanForDec(String content) {
        String result = "";
        try{
            // Invalid Base64 throws IllegalArgumentException, which the catch handles, leaving
            // result as "". A null returned by decryptAES is passed through unchanged.
            result = DataUtil.decryptAES(Base64.decode(content, Base64.NO_WRAP));
        } catch (Exception e){
            log.i("sanForDec failed %s", e.toString());
        }
        return result;
    }

}
