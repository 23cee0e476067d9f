// A stand-in server reply before packing: the return flag and the uncompressed data part
// (record sets when the flag is 0, UTF-16LE text otherwise).
package standin;

import java.nio.charset.StandardCharsets;

public final class Reply {
	public static final int OK = 0;
	public static final int ERROR = 1;
	public static final int RELOGIN = 100;
	public static final int INVALID = -1;

	public final int flag;
	public final byte[] data;

	public Reply(int flag, byte[] data) {
		this.flag = flag;
		this.data = data;
	}

	public static Reply ok(RecordSet... sets) {
		return new Reply(OK, RecordSet.concat(sets));
	}

	public static Reply ok(byte[] data) {
		return new Reply(OK, data);
	}

	/** Flag 1: the client shows the text as the error message. */
	public static Reply error(String text) {
		return new Reply(ERROR, text.getBytes(StandardCharsets.UTF_16LE));
	}

	/** Flag -1: data invalid (malformed request, decryption failure). */
	public static Reply invalid(String text) {
		return new Reply(INVALID, text.getBytes(StandardCharsets.UTF_16LE));
	}

	/** Flag 100: session missing or unknown, the client logs in again. */
	public static Reply relogin() {
		return new Reply(RELOGIN, "请重新登录".getBytes(StandardCharsets.UTF_16LE));
	}
}
