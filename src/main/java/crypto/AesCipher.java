/*
 * The public methods hash the secret into a key and hand it to package-private methods that take a
 * SecretKeySpec. LegacyAesCipher calls those same methods with its own key, so both ciphers share
 * one data layout. Encryption puts the IV the cipher chose in front of the sealed bytes.
 * Decryption reads the first IV_LENGTH bytes back as the IV and the rest as ciphertext and tag.
 */
package crypto;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES string cipher of Android 7 and newer (pro.encryption.AES picks it). The key is the SHA-256
 * of the secret. The result is Base64 of a random 12-byte IV followed by the AES-GCM ciphertext
 * and its tag, so a wrong secret or changed data fails the tag check (AEADBadTagException, a
 * BadPaddingException) instead of giving garbage.
 */
public class AesCipher {
    /**
     * Decrypt splits the input at this many bytes, so it must equal the length of the IV that
     * encrypt's cipher generates.
     */
    private static final int IV_LENGTH = 12;

    public static String encrypt(String data, String secret) throws NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException, IllegalBlockSizeException, BadPaddingException {
        return encrypt(data, key(secret));
    }

    public static String decrypt(String data, String secret) throws NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException, IllegalBlockSizeException, BadPaddingException {
        return decrypt(data, key(secret));
    }

    private static SecretKeySpec key(String secret) throws NoSuchAlgorithmException {
        // SHA-256 gives 32 bytes, so the key is AES-256, and the same secret always gives the same
        // key.
        byte[] hash = MessageDigest.getInstance("SHA-256").digest(secret.getBytes(StandardCharsets.UTF_8));
        return new SecretKeySpec(hash, "AES");
    }

    /** The cipher makes a fresh random IV for each encryption. */
    static String encrypt(String data, SecretKeySpec key) throws NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException, IllegalBlockSizeException, BadPaddingException {
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, key);
        byte[] iv = cipher.getIV();
        // The sealed bytes are the ciphertext followed by the 16-byte tag: a 5-byte string seals
        // to 21 bytes, out holds 33, and NO_WRAP Base64 turns that into 44 characters without line
        // breaks.
        byte[] sealed = cipher.doFinal(data.getBytes(StandardCharsets.UTF_8));
        byte[] out = new byte[iv.length + sealed.length];
        System.arraycopy(iv, 0, out, 0, iv.length);
        System.arraycopy(sealed, 0, out, iv.length, sealed.length);
        return Base64.encodeToString(out, Base64.NO_WRAP);
    }

    /** Data that is not Base64 or shorter than an IV throws IllegalArgumentException. */
    static String decrypt(String data, SecretKeySpec key) throws NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException, IllegalBlockSizeException, BadPaddingException {
        byte[] in = Base64.decode(data, Base64.NO_WRAP);
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        try {
            cipher.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(128, in, 0, IV_LENGTH));
        } catch (InvalidAlgorithmParameterException e) {
            // Rewrapped so the declared exceptions stay the same as encrypt's.
            throw new InvalidKeyException(e);
        }
        return new String(cipher.doFinal(in, IV_LENGTH, in.length - IV_LENGTH), StandardCharsets.UTF_8);
    }
}
