package com.garrevan.base.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.garrevan.base.R;
import com.garrevan.base.http.CustomRequest;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** HttpUtil sends a request through its client and hands the answer, a server error or a lost connection back to it. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class HttpUtilTest {
	private HttpServer server;
	private String base;

	@Before
	public void setUp() throws IOException {
		AppContext.context = RuntimeEnvironment.getApplication();
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			String body = read(exchange.getRequestBody());
			String answer;
			if (exchange.getRequestURI().getPath().equals("/fail")) {
				answer = "{\"code\":\"20072\"}";
			} else {
				java.util.Map<String, String> fields = new java.util.LinkedHashMap<String, String>();
				fields.put("code", "0");
				fields.put("method", exchange.getRequestMethod());
				fields.put("body", body);
				fields.put("auth", String.valueOf(exchange.getRequestHeaders().getFirst("Authorization")));
				answer = new JSONObject(fields).toString();
			}
			reply(exchange, answer);
		});
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort();
	}

	@After
	public void tearDown() {
		server.stop(0);
	}

	private static String read(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[256];
		int n;
		while ((n = in.read(buf)) != -1) {
			out.write(buf, 0, n);
		}
		return out.toString("UTF-8");
	}

	private static void reply(HttpExchange exchange, String answer) throws IOException {
		byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
		exchange.sendResponseHeaders(200, bytes.length);
		try (OutputStream os = exchange.getResponseBody()) {
			os.write(bytes);
		}
	}

	@Test
	public void answerWithCodeZeroFinishesTheRequest() {
		CustomRequest request = new CustomRequest(base + "/device/list", "POST");
		request.setData("{\"uid\":\"u1\"}");
		java.util.Map<String, String> headers = new java.util.HashMap<String, String>();
		headers.put("Authorization", "APPCODE abc");

		HttpUtil.execute(request, headers);

		assertTrue(request.isFinished());
		assertEquals("POST", request.getResult().optString("method"));
		assertEquals("{\"uid\":\"u1\"}", request.getResult().optString("body"));
		assertEquals("APPCODE abc", request.getResult().optString("auth"));
	}

	@Test
	public void serverErrorKeepsTheAnswerAndAMessage() {
		CustomRequest request = new CustomRequest(base + "/fail", "GET");

		HttpUtil.execute(request);

		assertFalse(request.isFinished());
		assertFalse(request.isFailed());
		assertEquals("20072", request.getResult().optString("code"));
		assertEquals(AppContext.context.getString(R.string.tip_server_unconnect), request.getMessage());
	}

	@Test
	public void lostConnectionMarksTheRequestFailed() throws IOException {
		int closedPort;
		try (ServerSocket s = new ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1"))) {
			closedPort = s.getLocalPort();
		}
		CustomRequest request = new CustomRequest("http://127.0.0.1:" + closedPort + "/x", "GET");

		HttpUtil.execute(request);

		assertTrue(request.isFailed());
		assertEquals(AppContext.context.getString(R.string.tip_server_unconnect), request.getMessage());
	}
}
