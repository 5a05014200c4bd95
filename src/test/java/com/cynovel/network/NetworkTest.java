/*
 * Tests Network.get against a local JDK HttpServer that is started fresh for each test. The server
 * answers every path with the same UTF-8 body and a Station header. /info returns 200 and every
 * other path returns 404. The tests check that the body and headers come back, and that a bad
 * status and a refused connection each raise their own exception type.
 */
package com.cynovel.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NetworkTest {

	private HttpServer m_server;
	private String m_url;

	@Before
	public void startServer() throws IOException {
		m_server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		m_server.createContext("/", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				// The Cyrillic text checks the UTF-8 decoding, since an ASCII body would pass
				// under any charset.
				byte[] body = "Старое радио".getBytes("UTF-8");
				int code = exchange.getRequestURI().getPath().equals("/info") ? 200 : 404;
				exchange.getResponseHeaders().add("Station", "staroeradio");
				// A body is sent even with 404, so the test shows that get throws on the status
				// before reading anything.
				exchange.sendResponseHeaders(code, body.length);
				exchange.getResponseBody().write(body);
				exchange.close();
			}
		});
		m_server.start();
		m_url = "http://127.0.0.1:" + m_server.getAddress().getPort();
	}

	@After
	public void stopServer() {
		m_server.stop(0);
	}

	@Test
	public void getReturnsUtf8BodyAndHeaders() throws Exception {
		Map<String, String> headers = new HashMap<String, String>();
		assertEquals("Старое радио", Network.get(m_url + "/info", headers));
		assertEquals("staroeradio", headers.get("Station"));
		// The server adds Date on its own, so this shows that every header is copied, not just the
		// handler's.
		assertNotNull(headers.get("Date"));
		// A null header map is accepted.
		assertEquals("Старое радио", Network.get(m_url + "/info", null));
	}

	@Test
	public void failuresThrowTheirOwnExceptions() throws Exception {
		try {
			Network.get(m_url + "/missing", null);
			fail();
		} catch (HttpException e) {
			assertEquals("404", e.getErrorcode());
		}
		// With the server stopped, connecting fails with an IOException, which get wraps in
		// NetworkException.
		m_server.stop(0);
		try {
			Network.get(m_url + "/info", null);
			fail();
		} catch (NetworkException e) {
		}
	}
}
