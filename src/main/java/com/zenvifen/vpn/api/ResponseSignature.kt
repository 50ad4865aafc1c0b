package com.zenvifen.vpn.api

import java.security.KeyFactory
import java.security.PublicKey
import java.security.SecureRandom
import java.security.Signature
import java.security.spec.X509EncodedKeySpec
import okio.ByteString.Companion.decodeBase64
import okio.ByteString.Companion.toByteString

/**
 * Verification of the server's response signature.
 *
 * The signed message is:
 *   utf8( "fx1\n" + METHOD + "\n" + path + "\n" + nonce + "\n"
 *         + status + "\n" + lowerHex(sha256(rawBody)) )
 * and the signature is SHA256withECDSA over it.
 *
 * Headers:
 *   `X-Fx-Nonce` — 16 random bytes in hex that the app sent with the request;
 *   `X-Fx-Sig`   — the Base64 signature above, which includes that nonce.
 *
 * The signature is checked against the EC keys in [PUBLIC_KEYS]; any one of them may match.
 */
object ResponseSignature {
    const val NONCE_HEADER = "X-Fx-Nonce"
    const val SIGNATURE_HEADER = "X-Fx-Sig"

    /**
     * One shared generator serves every nonce.
     */
    private val random = SecureRandom()

    /** 16 random bytes in hex — a nonce to bind to a single request+response. */
    fun newNonce(): String {
        // 16 bytes give a 32-character hex nonce.
        val bytes = ByteArray(16)
        random.nextBytes(bytes)
        return bytes.toByteString().hex()
    }

    /** Canonical string that the signature covers. */
    fun canonical(method: String, path: String, nonce: String, status: Int, body: ByteArray): String =
        buildString {
            append("fx1\n")
            // Uppercased so a lowercase method still matches the signed form.
            append(method.uppercase()).append('\n')
            append(path).append('\n')
            append(nonce).append('\n')
            append(status).append('\n')
            // okio hex() is lowercase, as the signed form requires.
            append(body.toByteString().sha256().hex())
        }

    /**
     * Signature verification. The signature is expected in Base64.
     * Trusted keys:
     *  • [trusted] — when given explicitly;
     *  • by default — the keys parsed from [PUBLIC_KEYS].
     * A missing or blank signature, an empty nonce, an undecodable signature or an empty key list
     * all give false.
     */
    fun verify(
        method: String,
        path: String,
        nonce: String,
        status: Int,
        body: ByteArray,
        signatureB64: String?,
        trusted: List<PublicKey> = keys,
    ): Boolean {
        // These inputs are rejected before any crypto work.
        if (signatureB64.isNullOrBlank() || nonce.isEmpty()) return false
        // okio decodeBase64 takes both standard and url-safe Base64.
        val sig = signatureB64.trim().decodeBase64()?.toByteArray() ?: return false
        val message = canonical(method, path, nonce, status, body).toByteArray(Charsets.UTF_8)
        for (key in trusted) {
            // An exception from a key or a malformed signature counts as no match, so the next key
            // is tried.
            val ok = runCatching {
                // A fresh Signature per key keeps no state between attempts.
                Signature.getInstance("SHA256withECDSA").run {
                    initVerify(key)
                    update(message)
                    verify(sig)
                }
            }.getOrDefault(false)
            // One matching key is enough.
            if (ok) return true
        }
        return false
    }

    /** Public SPKI keys used to verify the signature. */
    private val PUBLIC_KEYS: List<String> = listOf(
        "MFkwEwYHKoZIzj0CAQYIKoZIzj0DAQcDQgAE4PBKQniY24NH9z5Fiq69eMLi47A3/PqVdEK2sq4+KmCt5J+dJcM/AbKlmBfU+3ChWfszDf9Hj8DEhdHGDfwa2g==",
    )

    /** Known keys parsed from [PUBLIC_KEYS]; unparsable entries are skipped. */
    private val keys: List<PublicKey> by lazy {
        // Parsed once on first use; if every entry fails, verify always returns false.
        PUBLIC_KEYS.mapNotNull { parseKey(it) }
    }

    /** DER SubjectPublicKeyInfo in Base64 -> java.security.PublicKey (or null if the format is broken). */
    internal fun parseKey(spkiB64: String): PublicKey? = runCatching {
        // Since runCatching is inline, this return exits parseKey with null.
        val der = spkiB64.decodeBase64()?.toByteArray() ?: return null
        KeyFactory.getInstance("EC").generatePublic(X509EncodedKeySpec(der))
    }.getOrNull()
}
