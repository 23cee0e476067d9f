package com.talvirex.protocol;

import com.lorvoza.android.system.SystemHUB;

import java.io.ByteArrayOutputStream;
import java.util.zip.Deflater;
import java.util.zip.Inflater;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * The packet data codec: compression mode 18 is zlib, encryption mode 36 is Blowfish (ECB, data
 * padded with zero bytes to whole blocks; the receiver trims to the length it was told). A null
 * key means the session key SystemHUB.m_bfKey.
 */
public class ENOBodyCodec implements ENOBodyEncoder {
	public static final byte COMPRESS_ZLIB = 18;
	public static final byte ENCRYPT_BLOWFISH = 36;

	public byte[] encryptData(byte[] data, byte mode, byte[] key, boolean encrypt) {
		if (mode != ENCRYPT_BLOWFISH || data == null)
			return null;
		try {
			if (key == null)
				key = SystemHUB.m_bfKey.getBytes();
			Cipher c = Cipher.getInstance("Blowfish/ECB/NoPadding");
			c.init(encrypt ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE, new SecretKeySpec(key, "Blowfish"));
			byte[] in = new byte[(data.length + 7) / 8 * 8];
			System.arraycopy(data, 0, in, 0, data.length);
			return c.doFinal(in);
		} catch (Exception e) {
			return null;
		}
	}

	public byte[] compressData(byte[] data, byte mode, boolean compress) {
		if (mode != COMPRESS_ZLIB || data == null)
			return null;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		try {
			if (compress) {
				Deflater d = new Deflater();
				d.setInput(data);
				d.finish();
				while (!d.finished())
					out.write(buf, 0, d.deflate(buf));
				d.end();
			} else {
				Inflater inf = new Inflater();
				inf.setInput(data);
				while (!inf.finished()) {
					int n = inf.inflate(buf);
					if (n == 0 && (inf.needsInput() || inf.needsDictionary()))
						return null;
					out.write(buf, 0, n);
				}
				inf.end();
			}
			return out.toByteArray();
		} catch (Exception e) {
			return null;
		}
	}
}
