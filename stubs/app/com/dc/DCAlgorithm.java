// Stand-in for the token vendor's DCAlgorithm library, which can't be had: it computes a phone-token
// code from a seed and a counter, as an HMAC-SHA1 one-time password (RFC 4226): the counter as 8 bytes
// big-endian, dynamic truncation, 6 decimal digits.
package com.dc;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class DCAlgorithm {
	public DCAlgorithm() {
	}

	/** The 6-digit code of seed at counter. */
	public String getDynamicCode(byte[] seed, long counter) {
		try {
			byte[] msg = new byte[8];
			for (int i = 7; i >= 0; i--, counter >>>= 8)
				msg[i] = (byte) counter;
			Mac mac = Mac.getInstance("HmacSHA1");
			mac.init(new SecretKeySpec(seed, "HmacSHA1"));
			byte[] h = mac.doFinal(msg);
			int off = h[h.length - 1] & 0xF;
			int bin = (h[off] & 0x7F) << 24 | (h[off + 1] & 0xFF) << 16 | (h[off + 2] & 0xFF) << 8 | (h[off + 3] & 0xFF);
			return String.format("%06d", bin % 1000000);
		} catch (Exception e) {
			return "";
		}
	}
}
