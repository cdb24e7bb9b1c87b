/*
 * Encrypts and decrypts strings with a secret. It uses AesCipher on Android 7 (API 24) and newer
 * and LegacyAesCipher on older releases. decrypt2 instead hands the data, the secret and a third
 * key to AppIntegrity.decryptPayload.
 */
package com.welrovio.touchmacro.pro.encryption;

import android.os.Build;

import com.welrovio.touchmacro.pro.AppIntegrity;

import crypto.AesCipher;
import crypto.LegacyAesCipher;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

public class AES {

    //decrypt function
    public static String decrypt(String data, String secret) throws InvalidKeyException, NoSuchAlgorithmException, NoSuchProviderException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        //Android 7 and newer use the newer implementation
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.N) {
            // Exceptions from either cipher pass straight to the caller, as the throws clause
            // lists.
            return (AesCipher.decrypt(data, secret));
        }
        else return (LegacyAesCipher.decrypt(data, secret));
    }

    /**
     * Package-private, unlike the other two methods, and declares no checked exceptions. A new
     * AppIntegrity is created on each call.
     */
    static String decrypt2(String data, String secret, String mKey) {
        return new AppIntegrity().decryptPayload(data,secret,mKey);
    }

    //encrypt function
    public static String encrypt(String data, String secret) throws InvalidKeyException, NoSuchAlgorithmException, NoSuchProviderException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        //Android 7 and newer use the newer implementation
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.N) {
            return (AesCipher.encrypt(data, secret));
        }
        else return (LegacyAesCipher.encrypt(data, secret));
    }
}
