package com.welvabex.meterplug;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

/**
 * Stand-in update server on the JDK's HTTP server at 127.0.0.1, for the app-version and the
 * plug-firmware checks; point config.ver_url and config.fw_url at it with use(). The version
 * request (?json=) answers {"versioncode":N,"url":U} for the app version it is given, and U serves
 * a file that is no signed package. The firmware request (?SN=) answers
 * [{"version":V,"checksum":C,"download_url":D}], C being the sum of the firmware file's chars as the
 * app sums them, and D answers a POST with that file.
 */
public class UpdateServer {
	public int appVersion = 0;
	public int apkRequests = 0;
	public final String firmwareVersion = "3.30";
	public String firmware;
	public int checksum;
	private final HttpServer server;
	private final String base;

	public UpdateServer() throws IOException {
		StringBuilder image = new StringBuilder("VER ").append(firmwareVersion).append('\n');
		for (int i = 0; i < 16; i++) {
			image.append(String.format(":10%04X00%032X%02X%n", i * 16, i, i));
		}
		setFirmware(image.toString());
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		base = "http://127.0.0.1:" + server.getAddress().getPort();
		server.createContext("/app", ex -> send(ex, String.format("{\"versioncode\":%d,\"url\":\"%s/apk\"}", appVersion, base)));
		server.createContext("/apk", ex -> {
			apkRequests++;
			send(ex, "not a signed package");
		});
		server.createContext("/fw/image", ex -> send(ex, "POST".equals(ex.getRequestMethod()) ? firmware : ""));
		server.createContext("/fw", ex -> send(ex, String.format("[{\"version\":\"%s\",\"checksum\":%d,\"download_url\":\"%s/fw/image\"}]",
				firmwareVersion, checksum, base)));
		server.start();
	}

	public void setFirmware(String image) {
		firmware = image;
		checksum = 0;
		for (char c : image.toCharArray()) {
			checksum += c;
		}
	}

	public void use() {
		config.ver_url = base + "/app";
		config.fw_url = base + "/fw";
	}

	public void stop() {
		server.stop(0);
	}

	private static void send(HttpExchange ex, String body) throws IOException {
		byte[] b = body.getBytes(StandardCharsets.ISO_8859_1);
		ex.getResponseHeaders().set("Content-Type", "text/plain; charset=ISO-8859-1");
		ex.sendResponseHeaders(200, b.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(b);
		}
	}
}
