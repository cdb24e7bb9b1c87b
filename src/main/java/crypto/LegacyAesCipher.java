/*
 * Only the key differs from AesCipher: key(secret) seeds a SHA1PRNG with the secret and lets a
 * 128-bit AES KeyGenerator draw the key from it. Both methods then call AesCipher's
 * package-private SecretKeySpec methods.
 */
package crypto;

import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SecureRandom;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES string cipher of Android 6 and older (pro.encryption.AES picks it). Those versions derive
 * the 128-bit key from the secret with the seeded SHA1PRNG of their "Crypto" provider, which
 * Android 7 removed (hence the newer AesCipher); a host without that provider throws
 * NoSuchProviderException. The data format is the one of AesCipher.
 */
public class LegacyAesCipher {

    public static String encrypt(String data, String secret) throws NoSuchAlgorithmException, NoSuchProviderException, NoSuchPaddingException, InvalidKeyException, IllegalBlockSizeException, BadPaddingException {
        return AesCipher.encrypt(data, key(secret));
    }

    public static String decrypt(String data, String secret) throws NoSuchAlgorithmException, NoSuchProviderException, NoSuchPaddingException, InvalidKeyException, IllegalBlockSizeException, BadPaddingException {
        return AesCipher.decrypt(data, key(secret));
    }

    private static SecretKeySpec key(String secret) throws NoSuchAlgorithmException, NoSuchProviderException {
        SecureRandom seeded = SecureRandom.getInstance("SHA1PRNG", "Crypto");
        // The seed is set before the generator draws anything, so the random stream, and with it
        // the key, depends only on the secret.
        seeded.setSeed(secret.getBytes(StandardCharsets.UTF_8));
        KeyGenerator generator = KeyGenerator.getInstance("AES");
        // 128 bits gives a 16-byte key, where AesCipher hashes to 32, so data sealed by one class
        // does not open with the other even under the same secret.
        generator.init(128, seeded);
        return new SecretKeySpec(generator.generateKey().getEncoded(), "AES");
    }
}
