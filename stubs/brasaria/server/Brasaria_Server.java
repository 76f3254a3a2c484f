// Stand-in for the Brasaria SDK's backend server, on the JDK's com.sun.net.httpserver: sign-in,
// orders, the Google Play purchase check and debug logs, as the SDK asks for them. Orders and
// users live in memory and outlive a restart; an order is paid only once a test's own call marks it so.
package brasaria.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONObject;

import brasaria.android.pay.Brasaria_Statics;
import brasaria.tools.android.secret.DK_CreateMD5;

public class Brasaria_Server implements HttpHandler {
	private final HttpServer server;
	private static final Map<String, String> users = new HashMap<>();
	private static final Map<String, JSONObject> orders = new HashMap<>();
	private static final Set<String> paid = new HashSet<>();

	private Brasaria_Server(URL url) throws IOException {
		server = HttpServer.create(new InetSocketAddress(url.getHost(), url.getPort()), 0);
		server.createContext("/", this);
		server.start();
	}

	/** Starts the server on the host and port of the SDK's server url. */
	public static Brasaria_Server start(String serverUrl) throws IOException {
		return new Brasaria_Server(new URL(serverUrl));
	}

	public void stop() {
		server.stop(0);
	}

	/** Marks an order paid. Only tests call this. */
	public void markPaid(String ssid) {
		synchronized (Brasaria_Server.class) {
			paid.add(ssid);
		}
	}

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		synchronized (Brasaria_Server.class) {
			answer(exchange);
		}
	}

	private static void answer(HttpExchange exchange) throws IOException {
		String query = exchange.getRequestURI().getRawQuery();
		if ("POST".equals(exchange.getRequestMethod())) {
			query = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		}
		Map<String, String> params = new HashMap<>();
		for (String pair : (query == null ? "" : query).split("&")) {
			int i = pair.indexOf('=');
			if (i > 0) {
				params.put(pair.substring(0, i), URLDecoder.decode(pair.substring(i + 1), StandardCharsets.UTF_8));
			}
		}
		String path = exchange.getRequestURI().getPath();
		JSONObject answer = new JSONObject();
		int status = 200;
		try {
			if (path.equals("/user/login.do")) {
				String deviceId = params.get("deviceId");
				String userId = users.computeIfAbsent(deviceId, d -> "U" + (users.size() + 1));
				answer.put("tokenId", UUID.randomUUID().toString());
				answer.put("userInfo", new JSONObject().put("userId", userId).put("deviceId", deviceId));
			} else if (path.equals("/palmBilling/order.do")) {
				JSONObject order = decrypt(params);
				String ssid = UUID.randomUUID().toString().replace("-", "");
				orders.put(ssid, order);
				answer.put("ssid", ssid);
				answer.put("google_product_id", "brasaria." + order.getString("propId"));
			} else if (path.equals("/palmBilling/googlePlayPay/query.do")) {
				JSONObject check = decrypt(params);
				String ssid = check.getString("ssid");
				String sign = DK_CreateMD5.Create_MD5(ssid + "|" + check.get("other_ssid") + "|" + check.get("result") + "|" + check.get("goodid") + "|null");
				boolean ok = sign.equals(check.getString("sign")) && orders.containsKey(ssid) && paid.contains(ssid);
				answer.put("result", ok ? "OK" : "fail");
			} else if (path.equals("/statistics/debugLog.do")) {
				System.out.println("Brasaria_Server debug log [" + params.get("type") + "] " + params.get("text"));
				answer.put("result", "OK");
			} else {
				status = 404;
			}
		} catch (Exception e) {
			status = 400;
			answer = new JSONObject();
		}
		byte[] body = answer.toString().getBytes(StandardCharsets.UTF_8);
		exchange.sendResponseHeaders(status, body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
	}

	private static JSONObject decrypt(Map<String, String> params) throws Exception {
		if (!Brasaria_Statics.SecretDK.equals(params.get("dk"))) {
			throw new IllegalArgumentException("unknown dk");
		}
		String hex = params.get("jsonStr");
		byte[] data = new byte[hex.length() / 2];
		for (int i = 0; i < data.length; i++) {
			data[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
		}
		byte[] key = Brasaria_Statics.SecretKey.getBytes(StandardCharsets.UTF_8);
		Cipher cipher = Cipher.getInstance("DES/ECB/PKCS5Padding");
		cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, 0, 8, "DES"));
		return new JSONObject(new String(cipher.doFinal(data), StandardCharsets.UTF_8));
	}
}
