// In-memory state of the stand-in server: sessions (id -> session key, mobile) and registered mobiles
// with their issued passwords.
package standin;

import java.security.SecureRandom;
import java.util.HexFormat;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class State {
	public static final class Session {
		public final String id;
		/** Blowfish key for TC_ENCRYPT=36: the bytes recovered from userKey at login. */
		public final byte[] key;
		/** The logged-in or registered mobile; null when none. */
		public volatile String mobile;

		Session(String id, byte[] key, String mobile) {
			this.id = id;
			this.key = key;
			this.mobile = mobile;
		}
	}

	private final SecureRandom random = new SecureRandom();
	private final Map<String, Session> sessions = new ConcurrentHashMap<>();
	private final Map<String, String> passwords = new ConcurrentHashMap<>();

	public Session newSession(byte[] key, String mobile) {
		byte[] id = new byte[8];
		random.nextBytes(id);
		Session s = new Session(HexFormat.of().formatHex(id), key, mobile);
		sessions.put(s.id, s);
		return s;
	}

	/** The session named by a TC_SESSION value ("{id}" or "id"); null when missing or unknown. */
	public Session session(String tcSession) {
		if (tcSession == null)
			return null;
		String id = tcSession.trim();
		if (id.startsWith("{") && id.endsWith("}"))
			id = id.substring(1, id.length() - 1);
		return sessions.get(id);
	}

	/** Issues a new 6-digit password for mobile, replacing an older one. */
	public String register(String mobile) {
		String pwd = String.format("%06d", random.nextInt(1000000));
		passwords.put(mobile, pwd);
		return pwd;
	}

	/** The password issued to mobile, or null when it is not registered. */
	public String password(String mobile) {
		return mobile == null ? null : passwords.get(mobile);
	}
}
