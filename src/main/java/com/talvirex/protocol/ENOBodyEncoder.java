package com.talvirex.protocol;

/** Compression and encryption of packet data; both return null on failure. */
public interface ENOBodyEncoder {
	byte[] encryptData(byte[] data, byte mode, byte[] key, boolean encrypt);

	byte[] compressData(byte[] data, byte mode, boolean compress);
}
