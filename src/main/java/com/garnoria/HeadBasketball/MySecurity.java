/*
 * Checks a purchase's signature. The Base64 X.509 key constant becomes an RSA public key, and the
 * UTF-8 bytes of the signed data are checked with SHA1withRSA against the Base64-decoded
 * signature. Any missing input or failure gives false rather than an exception.
 */
package com.garnoria.HeadBasketball;

import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;

/**
 * Checks that purchase data was signed by Google Play with the app's licence key.
 */
public class MySecurity {

    static final String TAG = "HeadBasketball-Security";

    private static final String KEY_FACTORY_ALGORITHM = "RSA";
    private static final String SIGNATURE_ALGORITHM = "SHA1withRSA";

    // Google Play Console의 앱 라이선스 키 (Base64 X.509). 이 프로젝트에는 없으므로 모든 구매가 거부된다.
    private static final String BASE_64_ENCODED_PUBLIC_KEY = "";

    // 구매 데이터의 서명을 검증한다.
    public static boolean verifyPurchase(String signedData, String signature) {
        // TextUtils.isEmpty is true for null as well as empty text, so null arguments return false
        // here instead of failing in getBytes below.
        if (TextUtils.isEmpty(BASE_64_ENCODED_PUBLIC_KEY) || TextUtils.isEmpty(signedData)
                || TextUtils.isEmpty(signature)) {
            Log.e(TAG, "Purchase verification failed: missing key, data or signature.");
            return false;
        }
        try {
            // Bad Base64 text throws IllegalArgumentException, and a malformed key spec throws
            // InvalidKeySpecException, which is a GeneralSecurityException; both land in the catch
            // below.
            PublicKey publicKey = KeyFactory.getInstance(KEY_FACTORY_ALGORITHM).generatePublic(
                    new X509EncodedKeySpec(Base64.decode(BASE_64_ENCODED_PUBLIC_KEY, Base64.DEFAULT)));
            Signature verifier = Signature.getInstance(SIGNATURE_ALGORITHM);
            verifier.initVerify(publicKey);
            verifier.update(signedData.getBytes(StandardCharsets.UTF_8));
            if (!verifier.verify(Base64.decode(signature, Base64.DEFAULT))) {
                Log.e(TAG, "Signature verification failed.");
                return false;
            }
            return true;
        } catch (IllegalArgumentException | GeneralSecurityException e) {
            Log.e(TAG, "Purchase verification failed: " + e);
            return false;
        }
    }
}
