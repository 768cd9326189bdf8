package com.nordanix.plugins.ainapppurchase.googlev3;

import android.text.TextUtils;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;

import org.slf4j.ext.XLogger;
import org.slf4j.ext.XLoggerFactory;

/**
 * Checks that purchase data was signed by the Play Store with the app's key pair (SHA1withRSA).
 */
public class Security {
    private static final XLogger log = XLoggerFactory.getXLogger(Security.class);

    /**
     * @param base64PublicKey the app's base64 encoded (X.509) public key from the developer console
     * @param signedData      the purchase data (JSON) the store signed
     * @param signature       its base64 encoded signature
     */
    public static boolean verifyPurchase(String base64PublicKey, String signedData, String signature) {
        if (TextUtils.isEmpty(base64PublicKey) || TextUtils.isEmpty(signedData) || TextUtils.isEmpty(signature)) {
            log.error("Purchase verification failed: missing data");
            return false;
        }
        try {
            PublicKey key = KeyFactory.getInstance("RSA")
                    .generatePublic(new X509EncodedKeySpec(Base64.decode(base64PublicKey, Base64.DEFAULT)));
            Signature sig = Signature.getInstance("SHA1withRSA");
            sig.initVerify(key);
            sig.update(signedData.getBytes(StandardCharsets.UTF_8));
            if (sig.verify(Base64.decode(signature, Base64.DEFAULT))) {
                return true;
            }
            log.error("Signature verification failed");
        }
        catch (GeneralSecurityException ex) {
            log.error("Signature verification failed", ex);
        }
        catch (IllegalArgumentException ex) {
            log.error("Base64 decoding failed", ex);
        }
        return false;
    }
}
