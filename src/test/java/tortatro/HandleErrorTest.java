/*
 * Calls handleError directly with an unstarted sender thread and hand-set states. It checks the
 * retry hint while logging in and connecting, and the lost connection when online.
 */
package tortatro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** In a JVM of its own: handleError counts failures in a private counter that starts at 0. */
public class HandleErrorTest extends Emulator {

	@Test
	public void handleErrorRetriesALoginThenWarnsAndLosesTheConnectionOnlyOnline() throws Exception {
		start();
		offline();
		// Not started; the retried login is queued on it.
		GameData.senderThread = new PollingConnection(true);
		PollingConnection.proxyMode = 1;
		PollingConnection.firstRun = true;
		GameData.state = 7;
		PollingConnection.handleError();
		// the first failure while logging in queues the login again, in the same mode
		assertEquals(1, GameData.loginRetry);
		assertEquals(1, PollingConnection.proxyMode);
		assertTrue(GameState.retryTick >= 0); // a retry hint, whose frames the canvas counts
		GameData.state = 4;
		PollingConnection.handleError();
		assertTrue(GameState.retryTick >= 0);
		PollingConnection.handleError();
		assertEquals(-1, GameState.retryTick); // the third failure is a network error
		assertEquals(1, GameState.screenMode);
		GameData.state = 3;
		GameState.screenMode = 2;
		// Online and in a match, four further failures drop to screenMode 0 with disconnectReason
		// 0.
		for (int i = 0; i < 4; i++) {
			PollingConnection.handleError();
		}
		assertEquals(0, GameState.screenMode);
		assertEquals(0, GameState.disconnectReason);
		// Cleared so that later code in this JVM finds no sender thread.
		GameData.senderThread = null;
	}
}
