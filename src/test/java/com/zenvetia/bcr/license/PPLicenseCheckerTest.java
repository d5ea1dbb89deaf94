/*
 * Starts an in-process HTTP server on the loopback address at a free port and points
 * PPLicenseChecker at it. The test checks the request body that getUrlData builds and the result
 * code that doServerChecker returns for each canned reply. The handler reads the reply from a
 * shared one-element array on every request, so the loop can change replies without restarting the
 * server.
 */
package com.zenvetia.bcr.license;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PPLicenseCheckerTest {

	@Test
	public void serverRepliesAreReadAsResultCodes() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		// A one-element array lets the handler lambda, which may only capture effectively final
		// locals, see each new reply the loop stores.
		String[] reply = {""};
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", exchange -> {
			byte[] body = reply[0].getBytes(StandardCharsets.UTF_8);
			// An empty reply is sent with length -1, which the JDK server treats as no body; 0
			// would mean a chunked response instead.
			exchange.sendResponseHeaders(200, body.length == 0 ? -1 : body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		try {
			String url = "http://" + InetAddress.getLoopbackAddress().getHostAddress() + ":" + server.getAddress().getPort() + "/Register";
			String data = PPLicenseChecker.getUrlData(PPLicenseChecker.PARAM_CMD_REGISTER, "SN1", "AB12", 2, "");
			assertEquals("cmd:register\nsnid:SN1\nhwid:AB12\ndtype:2\nemail:\n", data);
			PPLicenseChecker checker = new PPLicenseChecker();
			String[] replies = {"", "ng:-4", "xyz", "0A0B"};
			// an empty reply used to throw; a valid one is never a registration with the stand-in
			int[] results = {-5004, -4, -5000, -1};
			for (int i = 0; i < replies.length; i++) {
				reply[0] = replies[i];
				assertEquals(replies[i], results[i], checker.doServerChecker(context, url, data, "key", "lite"));
			}
			// The server is still running, so these two codes come from the arguments alone: a
			// null url gives -5001 and empty data gives -5002.
			assertEquals(-5001, checker.doServerChecker(context, null, data, "key", "lite"));
			assertEquals(-5002, checker.doServerChecker(context, url, "", "key", "lite"));
		} finally {
			// Stopping in finally frees the port even when an assertion fails; 0 means no wait for
			// open exchanges.
			server.stop(0);
		}
	}
}
