// Stand-in for the AIS feed server and the ship photo server, which can't be had here. The app's
// own URLs reach it through the JVM's proxy setting (-Dhttp.proxyHost=127.0.0.1
// -Dhttp.proxyPort=...). It reads one ship from each <mmsi>.properties file in the folder it is
// given, the photo placeholder from photo.png there, and computes each answer from the request.
package aisfeed;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.function.Predicate;

public class FeedServer {
	/** getARfeed.asp returns the ships within this distance of its point. */
	public static final double AROUND_KM = 50;

	private final Map<String, Properties> ships = new TreeMap<String, Properties>();
	private final byte[] photo;
	private final HttpServer server;

	public FeedServer(int port, File folder) throws IOException {
		for (File f : folder.listFiles((dir, name) -> name.endsWith(".properties"))) {
			Properties ship = new Properties();
			try (InputStream in = new FileInputStream(f)) {
				ship.load(in);
			}
			ships.put(f.getName().replace(".properties", ""), ship);
		}
		photo = Files.readAllBytes(new File(folder, "photo.png").toPath());
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	/** The stand-in on the port the JVM's proxy setting names, serving stubs/feed/ships. */
	public static FeedServer startOnProxyPort() throws IOException {
		return new FeedServer(Integer.getInteger("http.proxyPort"), new File("stubs/feed/ships"));
	}

	public void stop() {
		server.stop(0);
	}

	private void handle(HttpExchange exchange) throws IOException {
		Map<String, String> q = query(exchange.getRequestURI().getRawQuery());
		String path = exchange.getRequestURI().getPath();
		byte[] body = null;
		int status = 200;
		try {
			if (path.equals("/ais/android/getfeed.asp")) {
				double maxLat = Double.parseDouble(q.get("maxlat"));
				double maxLon = Double.parseDouble(q.get("maxlon"));
				double minLat = Double.parseDouble(q.get("minlat"));
				double minLon = Double.parseDouble(q.get("minlon"));
				body = markers(s -> lat(s) >= minLat && lat(s) <= maxLat && lon(s) >= minLon
						&& lon(s) <= maxLon);
			} else if (path.equals("/ais/android/getARfeed.asp")) {
				double lat = Double.parseDouble(q.get("lat"));
				double lon = Double.parseDouble(q.get("lon"));
				body = markers(s -> distanceKm(lat, lon, lat(s), lon(s)) <= AROUND_KM);
			} else if (path.equals("/ais/sfgetpositionsv2.asp") && ships.containsKey(q.get("mmsi"))) {
				body = track(ships.get(q.get("mmsi")));
			} else if (path.equals("/queryphonesingle.php") && ships.containsKey(q.get("querytext"))) {
				body = photo;
			} else {
				status = 404;
			}
		} catch (RuntimeException e) {
			status = 400;
		}
		if (body == null) {
			exchange.sendResponseHeaders(status, -1);
		} else {
			exchange.sendResponseHeaders(status, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		}
		exchange.close();
	}

	private static Map<String, String> query(String raw) {
		Map<String, String> q = new HashMap<String, String>();
		if (raw != null) {
			for (String pair : raw.split("&")) {
				String[] kv = pair.split("=", 2);
				q.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
						kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
			}
		}
		return q;
	}

	private static double lat(Properties s) {
		return Double.parseDouble(s.getProperty("lat"));
	}

	private static double lon(Properties s) {
		return Double.parseDouble(s.getProperty("lon"));
	}

	/** Great-circle distance by the haversine formula. */
	static double distanceKm(double lat1, double lon1, double lat2, double lon2) {
		double dLat = Math.toRadians(lat2 - lat1);
		double dLon = Math.toRadians(lon2 - lon1);
		double a = Math.pow(Math.sin(dLat / 2), 2) + Math.cos(Math.toRadians(lat1))
				* Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLon / 2), 2);
		return 6371 * 2 * Math.asin(Math.sqrt(a));
	}

	/**
	 * The ais attribute is the '!'-separated record: 0 MMSI, 1 IMO, 2 callsign, 3 destination, 4
	 * ETA, 5 speed, 6 course, 7 status, 8 length, 9 width, 10 draft, 11 last update, 12 and 13
	 * empty, 14 mtime.
	 */
	private byte[] markers(Predicate<Properties> wanted) {
		StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<markers>\n");
		for (Map.Entry<String, Properties> e : ships.entrySet()) {
			Properties s = e.getValue();
			if (!wanted.test(s)) {
				continue;
			}
			String ais = String.join("!", e.getKey(), s.getProperty("imo"), s.getProperty("callsign"),
					s.getProperty("destination"), s.getProperty("eta"), s.getProperty("speed"),
					s.getProperty("course"), s.getProperty("status"), s.getProperty("length"),
					s.getProperty("width"), s.getProperty("draft"), s.getProperty("lastupdate"), "", "",
					s.getProperty("mtime"));
			xml.append("<marker lat=\"").append(s.getProperty("lat")).append("\" lon=\"")
					.append(s.getProperty("lon")).append("\" name=\"").append(escape(s.getProperty("name")))
					.append("\" ais=\"").append(escape(ais)).append("\" dx=\"0\" dy=\"0\" type=\"")
					.append(s.getProperty("type")).append("\"/>\n");
		}
		return xml.append("</markers>\n").toString().getBytes(StandardCharsets.UTF_8);
	}

	private static String escape(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;");
	}

	/** The ship's earlier positions, then where it is now: one "lat,lon" a line. */
	private static byte[] track(Properties s) {
		StringBuilder out = new StringBuilder();
		for (String point : s.getProperty("track").trim().split("\\s+")) {
			out.append(point).append('\n');
		}
		out.append(s.getProperty("lat")).append(',').append(s.getProperty("lon")).append('\n');
		return out.toString().getBytes(StandardCharsets.UTF_8);
	}
}
