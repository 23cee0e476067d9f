// Stand-in server function handler: one per "tc_mfuncno/tc_sfuncno", registered with
// StandInServer.register(mfunc, sfunc, handler).
package standin;

@FunctionalInterface
public interface Handler {
	/** Answers one request; an exception becomes an error reply (flag 1) with its text. */
	Reply handle(Request req) throws Exception;
}
