package com.talvirex.ENOCoder;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;

/**
 * RSA encryption with the server's public key (PKCS#1 v1.5), used to send the session key at
 * login. The server holds the private key.
 */
public class RSA {
	/** The server's public key, X.509 DER in base64. */
	public static final String SERVER_PUBLIC_KEY = "MIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQC0DE05GV77cgFSWlhL51CYZWuDWhb5ZB6enlH8iKREdkbu8XPs1/dSJyoG7FBz0C/mlWFEIxt8NJO5pjGk82BBJK3f5SLZvSO9GHGD4gmVDQhzfsGf4oRr9K6hmBpT5QFxWJckAl5YolU91mcxmOX4o+v0+4P1qZ36GVRTQXHKoQIDAQAB";

	private PublicKey key;

	public boolean loadPublicKey() {
		try {
			key = KeyFactory.getInstance("RSA").generatePublic(
					new X509EncodedKeySpec(android.util.Base64.decode(SERVER_PUBLIC_KEY, android.util.Base64.DEFAULT)));
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	public byte[] encode(byte[] data) {
		try {
			Cipher c = Cipher.getInstance("RSA/ECB/PKCS1Padding");
			c.init(Cipher.ENCRYPT_MODE, key);
			return c.doFinal(data);
		} catch (Exception e) {
			return null;
		}
	}
}
