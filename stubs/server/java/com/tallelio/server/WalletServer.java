/*
 * Each service request must be a POST carrying HttpConfig.Key_value in the header named
 * HttpConfig.Key_name, or it is refused with 403. Otherwise its URL-decoded form body goes to
 * Wallet.call: an exception from that call gives 400, and a null result gives 404.
 */
package com.tallelio.server;

import com.http.ibrand.HttpConfig;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/**
 * Replacement for the web service that the app posts to, which can't be had here: the JDK's HTTP
 * server on a free loopback port. It answers POST /WcfServiceApp/Service1.svc/<method> with
 * {"<method>Result": payload} computed by Wallet, and serves the images that the replies name
 * from one placeholder PNG. start() points HttpConfig.Domain and HttpConfig.URL at it.
 */
public class WalletServer {

	static final Path HOME = Paths.get("stubs", "server");
	static final String SERVICE = "/WcfServiceApp/Service1.svc/";

	public final Wallet wallet;
	private final HttpServer server;

	private WalletServer(Wallet wallet) throws IOException {
		this.wallet = wallet;
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext(SERVICE, this::service);
		server.createContext("/images/", this::image);
		server.setExecutor(Executors.newCachedThreadPool(runnable -> {
			Thread thread = new Thread(runnable, "wallet-server");
			thread.setDaemon(true);
			return thread;
		}));
		server.start();
	}

	/** Starts a server on the seed data and points the app at it. */
	public static WalletServer start() throws Exception {
		String seed = new String(Files.readAllBytes(HOME.resolve("seed.json")), StandardCharsets.UTF_8);
		WalletServer walletServer = new WalletServer(new Wallet(new JSONObject(seed)));
		HttpConfig.Domain = "http://127.0.0.1:" + walletServer.server.getAddress().getPort();
		HttpConfig.URL = HttpConfig.Domain + SERVICE;
		return walletServer;
	}

	public void stop() {
		server.stop(0);
	}

	private void service(HttpExchange exchange) throws IOException {
		String method = exchange.getRequestURI().getPath().substring(SERVICE.length());
		if (!"POST".equals(exchange.getRequestMethod())
				|| !HttpConfig.Key_value.equals(exchange.getRequestHeaders().getFirst(HttpConfig.Key_name))) {
			send(exchange, 403, "text/plain", "refused".getBytes(StandardCharsets.UTF_8));
			return;
		}
		JSONObject payload;
		try {
			payload = wallet.call(method, form(exchange.getRequestBody()));
		} catch (Exception e) {
			send(exchange, 400, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
			return;
		}
		if (payload == null) {
			send(exchange, 404, "text/plain", ("no method " + method).getBytes(StandardCharsets.UTF_8));
			return;
		}
		JSONObject reply = new JSONObject();
		try {
			reply.put(method + "Result", payload);
		} catch (Exception e) {
			throw new IOException(e);
		}
		send(exchange, 200, "application/json; charset=utf-8", reply.toString().getBytes(StandardCharsets.UTF_8));
	}

	private void image(HttpExchange exchange) throws IOException {
		send(exchange, 200, "image/png", Files.readAllBytes(HOME.resolve("placeholder.png")));
	}

	private static Map<String, String> form(InputStream body) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		body.transferTo(bytes);
		Map<String, String> form = new HashMap<String, String>();
		for (String pair : bytes.toString(StandardCharsets.UTF_8).split("&")) {
			if (pair.isEmpty())
				continue;
			int equals = pair.indexOf('=');
			String name = equals < 0 ? pair : pair.substring(0, equals);
			String value = equals < 0 ? "" : pair.substring(equals + 1);
			form.put(URLDecoder.decode(name, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
		}
		return form;
	}

	private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(status, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}
}
