/*
 * Stand-in for the ERP server a hub's ierp_server_url points at, which this project doesn't hold.
 * It serves /login (the body's key must equal its own; answers a fresh token) and /callback (only
 * for a token it issued; answers the command it got) on 127.0.0.1, and encrypts SQL as a sender
 * does for Cipher.decrypt.
 */
package ierp;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class IerpServer {

	public static HttpServer start(int port, final String key) throws IOException {
		final Set<String> tokens = Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/login", exchange -> {
			Map<?, ?> body = readJson(exchange);
			if (!key.equals(body.get("key"))) {
				reply(exchange, 401, Collections.singletonMap("error", "bad key"));
				return;
			}
			String token = UUID.randomUUID().toString();
			tokens.add(token);
			reply(exchange, 200, Collections.singletonMap("access_token", token));
		});
		server.createContext("/callback", exchange -> {
			Map<?, ?> body = readJson(exchange);
			if (!tokens.contains(exchange.getRequestHeaders().getFirst("access_token"))) {
				reply(exchange, 401, Collections.singletonMap("error", "bad token"));
				return;
			}
			Map<String, Object> answer = new HashMap<>();
			answer.put("success", true);
			answer.put("command", body.get("command"));
			reply(exchange, 200, answer);
		});
		server.start();
		return server;
	}

	public static String encrypt(String sql, String key) throws Exception {
		byte[] aesKey = MessageDigest.getInstance("MD5").digest(key.getBytes(StandardCharsets.UTF_8));
		Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
		cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(aesKey, "AES"));
		return Base64.getEncoder().encodeToString(cipher.doFinal(sql.getBytes(StandardCharsets.UTF_8)));
	}

	private static Map<?, ?> readJson(HttpExchange exchange) throws IOException {
		try (InputStreamReader in = new InputStreamReader(exchange.getRequestBody(), StandardCharsets.UTF_8)) {
			Map<?, ?> body = new Gson().fromJson(in, Map.class);
			return body == null ? Collections.emptyMap() : body;
		}
	}

	private static void reply(HttpExchange exchange, int status, Object answer) throws IOException {
		byte[] bytes = new Gson().toJson(answer).getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
		exchange.sendResponseHeaders(status, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}
}
