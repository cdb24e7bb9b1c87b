/*
 * Requests a Play Integrity token and hands it to ServiceJNI, unless a stored preference says a
 * license dialog should be shown instead. checkIntegrity reads that preference first; a nonzero
 * value is broadcast as the dialog's result code after a delay, and no token is requested.
 * Otherwise the nonce comes from ServiceJNI, a successful token goes back to ServiceJNI, and some
 * failure codes re-enter checkIntegrity through a main-thread Handler, with every attempt sharing
 * this instance's retryCount. decryptPayload stands apart: it opens a token's JWE with an AES key,
 * then reads the inner JWS with an EC public key.
 */
package com.welrovio.touchmacro.pro

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Handler
import android.os.Looper
import android.util.Base64
import androidx.preference.PreferenceManager
import com.google.android.play.core.integrity.IntegrityManagerFactory
import com.google.android.play.core.integrity.IntegrityServiceException
import com.google.android.play.core.integrity.IntegrityTokenRequest
import com.google.android.play.core.integrity.IntegrityTokenResponse
import com.welrovio.touchmacro.ServiceJNI
import java.security.KeyFactory
import java.security.NoSuchAlgorithmException
import java.security.PublicKey
import java.security.SecureRandom
import java.security.spec.InvalidKeySpecException
import java.security.spec.X509EncodedKeySpec
import javax.crypto.spec.SecretKeySpec
import org.jose4j.jwe.JsonWebEncryption
import org.jose4j.jws.JsonWebSignature
import org.jose4j.jwx.JsonWebStructure
import org.jose4j.lang.JoseException

class AppIntegrity {
    /**
     * Shared by all attempts made through this instance, and caps the scheduled retries at two.
     */
    private var retryCount = 0
    private val random = SecureRandom()

    fun checkIntegrity(context: Context?) {
        val integrityManager = IntegrityManagerFactory.create(context)
        val serviceJNI = ServiceJNI()

        // Check dialog preference
        val prefs: SharedPreferences? = if (context != null) {
            PreferenceManager.getDefaultSharedPreferences(context)
        } else {
            null
        }
        // A null context yields no preferences and so a value of 0, which lets the token request
        // go ahead.
        val showDialog = prefs?.getInt("app.x.dialog_show", 0) ?: 0

        if (showDialog > 0) {
            // The stored value becomes the dialog's result code, sent half a second later on the
            // main thread.
            Handler(Looper.getMainLooper()).postDelayed({
                sendDialogBroadcast(context, showDialog)
            }, 500)
            return
        }

        val nonce = serviceJNI.getStringValue(context, 8)
        integrityManager
            .requestIntegrityToken(
                IntegrityTokenRequest.builder()
                    .setNonce(nonce)
                    .setCloudProjectNumber(588561815953L)
                    .build()
            )
            .addOnSuccessListener { response -> onTokenReceived(context, response) }
            .addOnFailureListener { e -> handleRequestFailure(context, e) }
    }

    companion object {
        /**
         * Broadcasts a request to show the license dialog with the given result code.
         */
        @JvmStatic
        fun showDialog(context: Context?, errorCode: Int) {
            // Without a context no intent or strings can be built, so nothing is sent.
            context ?: return
            
            val intent = Intent("com.welrovio.touchmacro.dialog.show1").apply { 
                // Setting the package limits delivery of the broadcast to this app's own
                // receivers.
                setPackage(context.packageName)
                putExtra("dialog_title", context.getString(R.string.license_info_successful_title))
                putExtra("dialog_message", context.getString(R.string.license_info_failed_content))
                putExtra("result", errorCode)
            }
            context.sendBroadcast(intent)
        }
    }

    private fun sendDialogBroadcast(context: Context?, showDialog: Int) {
        AppIntegrity.showDialog(context, showDialog)
    }

    private fun onTokenReceived(context: Context?, response: IntegrityTokenResponse) {
        val token = response.token()
        // The raw token is passed to ServiceJNI as received; nothing is decrypted here.
        ServiceJNI().setStringValue(context, 9, token)
    }

    private fun handleRequestFailure(context: Context?, exception: Exception?) {
        if (exception is IntegrityServiceException) {
            val exceptionCode = exception.errorCode
            // Transient error codes are retried up to twice with a growing delay
            when (exceptionCode) {
                -100, -17, -12, -3 -> {
                    // With retryCount going to 1 and then 2, the delays are 2000 ms and then 4000
                    // ms; a third matching failure schedules nothing.
                    if (retryCount < 2) {
                        retryCount++
                        Handler(Looper.getMainLooper()).postDelayed({
                            retryIntegrityCheck(context)
                        }, retryCount * 2000L)
                    }
                }
                else -> {
                    val errorMessage = exception.message
                }
            }
        }
    }

    private fun retryIntegrityCheck(context: Context?) {
        // Retry the integrity check
        checkIntegrity(context)
    }

    fun decryptPayload(integrityToken: String, appDecryptionKey: String, appVerificationKey: String): String {
        // The three caught exception types become an empty string; anything else, such as a
        // ClassCastException from the casts below, propagates to the caller.
        return try {
            val decodedKey = Base64.decode(appDecryptionKey, Base64.DEFAULT)
            val decryptionKey = SecretKeySpec(decodedKey, 0, decodedKey.size, "AES")
            
            val publicKeyBytes = Base64.decode(appVerificationKey, Base64.DEFAULT)
            val keyFactory = KeyFactory.getInstance("EC")
            val verificationKey: PublicKey = keyFactory.generatePublic(X509EncodedKeySpec(publicKeyBytes))
            
            // The outer layer must be an encrypted JWE whose payload is itself a
            // compact-serialized JWS, which is then read with the EC key.
            val jwe = JsonWebStructure.fromCompactSerialization(integrityToken) as JsonWebEncryption
            jwe.key = decryptionKey
            val jws = JsonWebStructure.fromCompactSerialization(jwe.payload) as JsonWebSignature
            jws.key = verificationKey
            jws.payload
        } catch (e: NoSuchAlgorithmException) {
            ""
        } catch (e: JoseException) {
            ""
        } catch (e: InvalidKeySpecException) {
            ""
        }
    }
}
