// ENO packet codec for the stand-in server: 5 sync bytes, 24-byte header, 48-byte body header and
// the data part, all integers little-endian; checksum over the data as sent; zlib (mode 18) helpers.
package standin;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.zip.DataFormatException;
import java.util.zip.Deflater;
import java.util.zip.Inflater;

public final class EnoPacket {
	public static final byte[] SYNC = { -1, -1, -1, -1, -1 };
	public static final byte[] TAG = { 0x45, 0x4E, 0x4F, 0x20 };
	public static final int VERSION = 0x0121;
	public static final int HEADER_LENGTH = 24;
	public static final int BODY_LENGTH = 48;
	public static final int ZLIB = 18;

	public int packageId;
	public int mfunc;
	public int sfunc;
	public int productVersion;
	public int compress;
	public int encrypt;
	/** Return flag as a signed byte: 0 ok, 100 log in again, -1 data invalid, other > 0 error. */
	public int flag;
	/** Length of the data before compression. */
	public int originalLength;
	/** The data part as sent (after compression). */
	public byte[] data = new byte[0];

	/** A packet carrying plain, zlib-compressed when compress is true. */
	public static EnoPacket of(int mfunc, int sfunc, int flag, byte[] plain, boolean compress) {
		EnoPacket p = new EnoPacket();
		p.mfunc = mfunc;
		p.sfunc = sfunc;
		p.flag = flag;
		p.originalLength = plain.length;
		p.compress = compress ? ZLIB : 0;
		p.data = compress ? deflate(plain) : plain;
		return p;
	}

	/** Parses the first packet in buf; throws IllegalArgumentException when it is not a valid one. */
	public static EnoPacket decode(byte[] buf) {
		int start = -1;
		for (int i = 0; start < 0 && i + SYNC.length + TAG.length <= buf.length; i++) {
			if (Arrays.equals(buf, i, i + 5, SYNC, 0, 5) && Arrays.equals(buf, i + 5, i + 9, TAG, 0, 4))
				start = i + SYNC.length;
		}
		if (start < 0 || buf.length - start < HEADER_LENGTH + BODY_LENGTH)
			throw new IllegalArgumentException("no ENO packet");
		ByteBuffer b = ByteBuffer.wrap(buf).order(ByteOrder.LITTLE_ENDIAN);
		b.position(start + 4);
		if ((b.getShort() & 0xFFFF) != VERSION)
			throw new IllegalArgumentException("bad protocol version");
		b.getShort(); // term type
		EnoPacket p = new EnoPacket();
		p.packageId = b.getInt();
		int bodyLength = b.getInt();
		b.position(start + HEADER_LENGTH);
		if (bodyLength <= BODY_LENGTH || bodyLength > b.remaining())
			throw new IllegalArgumentException("bad body length " + bodyLength);
		p.mfunc = b.getShort() & 0xFFFF;
		p.sfunc = b.getShort() & 0xFFFF;
		p.productVersion = b.getShort() & 0xFFFF;
		p.compress = b.get() & 0xFF;
		p.encrypt = b.get() & 0xFF;
		p.flag = b.get();
		b.position(b.position() + 15 + 4 + 2 + 12); // key, app funcs, unicode/format, reserved
		p.originalLength = b.getInt();
		int sum = b.getShort() & 0xFFFF;
		p.data = new byte[bodyLength - BODY_LENGTH];
		b.get(p.data);
		if (sum != checksum(p.data))
			throw new IllegalArgumentException("bad checksum");
		return p;
	}

	public byte[] encode() {
		ByteBuffer b = ByteBuffer.allocate(SYNC.length + HEADER_LENGTH + BODY_LENGTH + data.length);
		b.order(ByteOrder.LITTLE_ENDIAN);
		b.put(SYNC).put(TAG).putShort((short) VERSION).putShort((short) 1).putInt(packageId);
		b.putInt(BODY_LENGTH + data.length).putInt(0).putInt(0); // client id; http flags, content type
		b.putShort((short) mfunc).putShort((short) sfunc).putShort((short) productVersion);
		b.put((byte) compress).put((byte) encrypt).put((byte) flag).put(new byte[15]);
		b.putShort((short) 0).putShort((short) 0).put((byte) 1).put((byte) 0).put(new byte[12]);
		b.putInt(originalLength).putShort((short) checksum(data)).put(data);
		return b.array();
	}

	/** The data part decompressed according to the compress mode. */
	public byte[] plainData() {
		if (compress == 0)
			return data;
		if (compress != ZLIB)
			throw new IllegalArgumentException("unsupported compress mode " + compress);
		try {
			Inflater inf = new Inflater();
			inf.setInput(data);
			ByteArrayOutputStream out = new ByteArrayOutputStream(Math.max(originalLength, 16));
			byte[] chunk = new byte[4096];
			while (!inf.finished()) {
				int n = inf.inflate(chunk);
				if (n == 0 && (inf.needsInput() || inf.needsDictionary()))
					throw new IllegalArgumentException("truncated zlib data");
				out.write(chunk, 0, n);
			}
			inf.end();
			return out.toByteArray();
		} catch (DataFormatException e) {
			throw new IllegalArgumentException("bad zlib data", e);
		}
	}

	/** 16-bit wrapping sum of little-endian int16 pairs; an odd last byte b counts as b << 8. */
	public static int checksum(byte[] d) {
		int sum = 0;
		for (int i = 0; i + 1 < d.length; i += 2)
			sum += (d[i] & 0xFF) | (d[i + 1] << 8);
		if ((d.length & 1) != 0)
			sum += (d[d.length - 1] & 0xFF) << 8;
		return sum & 0xFFFF;
	}

	public static byte[] deflate(byte[] plain) {
		Deflater def = new Deflater();
		def.setInput(plain);
		def.finish();
		ByteArrayOutputStream out = new ByteArrayOutputStream(plain.length / 2 + 16);
		byte[] chunk = new byte[4096];
		while (!def.finished())
			out.write(chunk, 0, def.deflate(chunk));
		def.end();
		return out.toByteArray();
	}
}
