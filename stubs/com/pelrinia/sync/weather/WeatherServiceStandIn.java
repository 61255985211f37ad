// Stand-in for the weather service, a server that can't be had here: a small HTTP server on this
// machine that answers the app's forecast requests from the cities in stubs/weather-cities.txt.
// Start: java -cp target/classes com.pelrinia.sync.weather.WeatherServiceStandIn [port] [file]
// and point the app at it with -Dweather.service=http://localhost:PORT.
package com.pelrinia.sync.weather;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;

public class WeatherServiceStandIn implements HttpHandler {
	private final HashMap<String, String[]> mCities = new HashMap<String, String[]>();
	private final HttpServer mServer;

	public WeatherServiceStandIn(int port, String file) throws IOException {
		for (String line : Files.readAllLines(Paths.get(file), StandardCharsets.UTF_8)) {
			if (!line.startsWith("#") && line.contains(";")) {
				String[] f = line.split(";");
				mCities.put(f[0].toLowerCase(Locale.US), f);
			}
		}
		mServer = HttpServer.create(new InetSocketAddress("localhost", port), 0);
		mServer.createContext("/forecast", this);
		mServer.start();
	}

	public int getPort() {
		return mServer.getAddress().getPort();
	}

	public void stop() {
		mServer.stop(0);
	}

	@Override
	public void handle(HttpExchange ex) throws IOException {
		HashMap<String, String> query = new HashMap<String, String>();
		String raw = ex.getRequestURI().getRawQuery();
		for (String pair : raw == null ? new String[0] : raw.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				query.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
			}
		}
		String city = query.get("city");
		String[] f = city == null ? null : mCities.get(city.trim().toLowerCase(Locale.US));
		if (f == null) {
			reply(ex, 404, "<error>not found</error>");
			return;
		}
		boolean fahrenheit = "f".equalsIgnoreCase(query.get("u"));
		SimpleDateFormat date = new SimpleDateFormat("EEE d MMM yyyy", Locale.US);
		Calendar day = Calendar.getInstance();
		StringBuilder xml = new StringBuilder();
		xml.append("<forecast city=\"").append(f[0]).append("\" country=\"").append(f[1])
				.append("\" unit=\"").append(fahrenheit ? "f" : "c").append("\">");
		xml.append("<current date=\"").append(date.format(day.getTime())).append("\" time=\"")
				.append(new SimpleDateFormat("HH:mm", Locale.US).format(day.getTime()))
				.append("\" temp=\"").append(temp(f[2], fahrenheit)).append("\" code=\"").append(f[3])
				.append("\" text=\"").append(f[4]).append("\"/>");
		for (String d : f[5].split("\\|")) {
			String[] v = d.split("/");
			xml.append("<day date=\"").append(date.format(day.getTime())).append("\" high=\"")
					.append(temp(v[0], fahrenheit)).append("\" low=\"").append(temp(v[1], fahrenheit))
					.append("\" code=\"").append(v[2]).append("\" text=\"").append(v[3]).append("\"/>");
			day.add(Calendar.DAY_OF_MONTH, 1);
		}
		reply(ex, 200, xml.append("</forecast>").toString());
	}

	private static String temp(String celsius, boolean fahrenheit) {
		int c = Integer.parseInt(celsius);
		return String.valueOf(fahrenheit ? Math.round(c * 9 / 5.0 + 32) : c);
	}

	private static void reply(HttpExchange ex, int code, String body) throws IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
		ex.sendResponseHeaders(code, bytes.length);
		OutputStream out = ex.getResponseBody();
		out.write(bytes);
		out.close();
	}

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8642;
		WeatherServiceStandIn server = new WeatherServiceStandIn(port,
				args.length > 1 ? args[1] : "stubs/weather-cities.txt");
		System.out.println("weather service stand-in on http://localhost:" + server.getPort());
	}
}
