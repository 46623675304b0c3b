/*
 * Static helpers for the app's RSA public key, lowercase-hex SHA-1 digests of bytes and of a
 * package's signing certificate, and verification of a SHA1withRSA app auth signature.
 * verifyAppAuthSignature builds the key through generatePublicKey, and getCertificateFingerprint
 * hashes through generateSHA1Digest.
 */
package com.dorvenia.sdk.android;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Base64;

import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;

/**
 * Key, digest and signature helpers: the app's RSA public key, the SHA-1 digests that identify
 * apps and certificates, and the check of the app auth signature.
 */
class Security {

	private static final String KEY_FACTORY_ALGORITHM = "RSA";
	private static final String SIGNATURE_ALGORITHM = "SHA1withRSA";

	/**
	 * Builds the RSA public key from its Base64 X.509 encoding. A malformed key throws.
	 */
	static PublicKey generatePublicKey(String encodedPublicKey) throws Exception {
		// Base64.DEFAULT decoding; the decoded bytes must be an X.509 SubjectPublicKeyInfo
		// encoding, or generatePublic throws.
		byte[] decodedKey = Base64.decode(encodedPublicKey, Base64.DEFAULT);
		KeyFactory keyFactory = KeyFactory.getInstance(KEY_FACTORY_ALGORITHM);
		return keyFactory.generatePublic(new X509EncodedKeySpec(decodedKey));
	}

	/**
	 * Lowercase hex SHA-1 of the bytes.
	 */
	static String generateSHA1Digest(byte[] data) throws NoSuchAlgorithmException {
		byte[] digest = MessageDigest.getInstance("SHA-1").digest(data);
		StringBuilder sb = new StringBuilder(digest.length * 2);
		for (byte b : digest) {
			// Masking to 0..255 makes each byte exactly two hex digits, for example -1 gives "ff".
			// A 20-byte SHA-1 digest therefore yields 40 characters.
			sb.append(String.format("%02x", b & 0xff));
		}
		return sb.toString();
	}

	/**
	 * Lowercase hex SHA-1 of the first signing certificate of an installed package. A package
	 * that is not installed throws NameNotFoundException.
	 */
	@SuppressWarnings("deprecation")
	static String getCertificateFingerprint(Context context, String packageName) throws Exception {
		PackageInfo info = context.getPackageManager().getPackageInfo(packageName,
				PackageManager.GET_SIGNATURES);
		// Only the first signer is used; any further certificates are ignored.
		return generateSHA1Digest(info.signatures[0].toByteArray());
	}

	/**
	 * True when signature (Base64) is the SHA1withRSA signature of data's UTF-8 bytes made with
	 * the private key matching the app's public key.
	 */
	static boolean verifyAppAuthSignature(String base64AppPubKey, String data, String signature)
			throws Exception {
		Signature sig = Signature.getInstance(SIGNATURE_ALGORITHM);
		sig.initVerify(generatePublicKey(base64AppPubKey));
		// The signer must have signed these same UTF-8 bytes, or verify returns false.
		sig.update(data.getBytes("UTF-8"));
		// A mismatch returns false; malformed Base64 or a bad key throws instead.
		return sig.verify(Base64.decode(signature, Base64.DEFAULT));
	}
}
