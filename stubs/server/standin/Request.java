// One decoded request to the stand-in server: function numbers, merged parameters (plain and
// decrypted, the last of a repeated name wins), the caller's session and the server state.
package standin;

import java.util.Map;

public final class Request {
	public final int mfunc;
	public final int sfunc;
	public final Map<String, String> params;
	/** The live session named by TC_SESSION; null only for 100/1. */
	public final State.Session session;
	public final State state;

	public Request(int mfunc, int sfunc, Map<String, String> params, State.Session session, State state) {
		this.mfunc = mfunc;
		this.sfunc = sfunc;
		this.params = params;
		this.session = session;
		this.state = state;
	}

	public String param(String name) {
		return params.get(name);
	}

	public String param(String name, String def) {
		String v = params.get(name);
		return v == null ? def : v;
	}
}
