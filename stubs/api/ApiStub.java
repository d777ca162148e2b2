/*
 * Stands in for the check-in service's web API (https://api.foursquare.com/v2/…) and the icon
 * files on https://foursquare.com/img/…, which the app calls by those names. A single-file
 * program for the JDK's source launcher, using the JDK only:
 *
 *   java -Djavax.net.ssl.keyStore=target/api-stub.jks -Djavax.net.ssl.keyStorePassword=changeit \
 *        stubs/api/ApiStub.java stubs/api/venues.tsv 443
 *
 * It listens with HTTPS on 127.0.0.1:PORT (or on the loopback address given third) and does the work over an in-memory store seeded from
 * the seed file (users with their tokens, categories, venues, earlier check-ins): check-ins are
 * recorded, scores and mayorships computed from the store. The app's JVM maps the two host names
 * to 127.0.0.1 (-Djdk.net.hosts.file) and trusts the keystore's certificate (-Djavax.net.ssl.trustStore).
 *
 * Known oauth_token values (from the seed file): TOKENA1 = Alex Doe (user 1001), TOKENB2 = Sam Roe
 * (user 1002). Any other token gets HTTP 401 with "errorType":"invalid_auth".
 *
 * Endpoints: GET users/self/checkins, POST checkins/add, GET venues/search, GET venues/categories,
 * GET users/self/venuehistory, GET users/self/mayorships, POST tips/add, POST venues/ID/marktodo,
 * GET venues/ID; GET /img/….png (a small generated PNG); GET /oauth2/authenticate (redirects to
 * redirect_uri#access_token=TOKENA1). For tests: GET /stub/requests lists every request received
 * since the start or the last reset (method, path, params), POST /stub/reset empties that list and
 * brings the store back to the seed.
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;
import java.util.concurrent.Executors;
import java.util.function.Function;

import javax.imageio.ImageIO;
import javax.net.ssl.SSLContext;

public class ApiStub {

	record User(String id, String firstName, String lastName, String token) {}
	record Category(String id, String name, String pluralName, String icon, String parentId) {}
	record Venue(String id, String name, double lat, double lng, Category category, String address, String city, String cc) {}
	/** ll is the location sent with the check-in, or null. */
	record Checkin(String id, long createdAt, User user, Venue venue, String shout, boolean isPrivate, double[] ll) {}
	record Tip(String id, long createdAt, User user, Venue venue, String text, String url) {}

	/** An API error answer: HTTP status and meta code are the same. */
	static class ApiError extends RuntimeException {
		final int code;
		final String type;
		ApiError(int code, String type, String detail) {
			super(detail);
			this.code = code;
			this.type = type;
		}
	}

	static final long DAY = 86400;
	static final String IMG = "https://foursquare.com/img/points/";

	static Path seedFile;
	static final Map<String, User> users = new LinkedHashMap<>();
	static final Map<String, Category> categories = new LinkedHashMap<>();
	static final Map<String, Venue> venues = new LinkedHashMap<>();
	/** Oldest first. */
	static final List<Checkin> checkins = new ArrayList<>();
	static final List<Tip> tips = new ArrayList<>();
	static final List<String> requests = new ArrayList<>();
	static long nextId = 1;

	public static void main(String[] args) throws Exception {
		seedFile = Path.of(args[0]);
		int port = Integer.parseInt(args[1]);
		System.setProperty("java.awt.headless", "true");
		load();
		HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getByName(args.length > 2 ? args[2] : "127.0.0.1"), port), 50);
		server.setHttpsConfigurator(new HttpsConfigurator(SSLContext.getDefault()));
		server.createContext("/", ApiStub::handle);
		server.setExecutor(Executors.newCachedThreadPool());
		server.start();
		System.out.println("ApiStub listening on " + server.getAddress());
	}

	/** (Re)builds the store from the seed file; check-in times count back from now. */
	static void load() throws IOException {
		users.clear();
		categories.clear();
		venues.clear();
		checkins.clear();
		tips.clear();
		long now = now();
		for (String line : Files.readAllLines(seedFile, StandardCharsets.UTF_8)) {
			if (line.isBlank() || line.startsWith("#"))
				continue;
			String[] f = line.split("\t");
			switch (f[0]) {
			case "user" -> users.put(f[1], new User(f[1], f[2], f[3], f[4].equals("-") ? null : f[4]));
			case "category" -> categories.put(f[1], new Category(f[1], f[2], f[3], f[4], f[5].equals("-") ? null : f[5]));
			case "venue" -> venues.put(f[1], new Venue(f[1], f[2], Double.parseDouble(f[3]), Double.parseDouble(f[4]),
					categories.get(f[5]), f[6], f[7], f[8]));
			case "checkin" -> checkins.add(new Checkin(newId(), now - (long) (Double.parseDouble(f[3]) * DAY),
					users.get(f[1]), venues.get(f[2]), null, false, null));
			default -> throw new IllegalArgumentException("Bad seed line: " + line);
			}
		}
		checkins.sort(Comparator.comparingLong(Checkin::createdAt));
	}

	static synchronized void handle(HttpExchange ex) throws IOException {
		try (ex) {
			String method = ex.getRequestMethod();
			String path = ex.getRequestURI().getPath();
			Map<String, String> p = params(ex);
			if (path.equals("/stub/requests")) {
				send(ex, 200, "application/json", "{\"requests\":[" + String.join(",", requests) + "]}");
				return;
			}
			if (path.equals("/stub/reset") && method.equals("POST")) {
				requests.clear();
				load();
				send(ex, 200, "application/json", "{\"meta\":{\"code\":200}}");
				return;
			}
			StringJoiner ps = new StringJoiner(",", "{", "}");
			p.forEach((k, v) -> ps.add(q(k) + ":" + q(v)));
			requests.add("{\"method\":" + q(method) + ",\"path\":" + q(path) + ",\"params\":" + ps + "}");
			if (path.startsWith("/img/") && path.endsWith(".png")) {
				send(ex, 200, "image/png", icon(path));
			} else if (path.equals("/oauth2/authenticate")) {
				ex.getResponseHeaders().set("Location", p.get("redirect_uri") + "#access_token=" + users.get("1001").token());
				ex.sendResponseHeaders(302, -1);
			} else if (path.startsWith("/v2/")) {
				String body;
				int code = 200;
				try {
					body = api(method, path.substring(4), p);
				} catch (ApiError e) {
					code = e.code;
					body = "{\"meta\":{\"code\":" + e.code + ",\"errorType\":" + q(e.type) + ",\"errorDetail\":" + q(e.getMessage()) + "},\"response\":{}}";
				}
				send(ex, code, "application/json; charset=utf-8", body);
			} else {
				send(ex, 404, "text/plain", "Not found");
			}
		} catch (RuntimeException e) {
			e.printStackTrace();
			throw e;
		}
	}

	/** Answers one API call with the whole JSON text (meta, notifications, response). */
	static String api(String method, String r, Map<String, String> p) {
		User me = null;
		for (User u : users.values())
			if (u.token() != null && u.token().equals(p.get("oauth_token")))
				me = u;
		if (me == null)
			throw new ApiError(401, "invalid_auth", "OAuth token invalid or revoked.");
		double[] ll = p.containsKey("ll") ? parseLl(p.get("ll")) : null;
		long now = now();
		String notifications = "{\"type\":\"notificationTray\",\"item\":{\"unreadCount\":0}}";
		String response;
		String[] parts = r.split("/");
		if (method.equals("GET") && r.equals("users/self/checkins")) {
			List<Checkin> mine = new ArrayList<>();
			for (Checkin c : checkins)
				if (c.user() == me)
					mine.add(0, c);
			response = "\"checkins\":{\"count\":" + mine.size() + ",\"items\":"
					+ list(mine.subList(0, Math.min(mine.size(), intParam(p, "limit", 20))), c -> checkinJson(c, false, null)) + "}";
		} else if (method.equals("POST") && r.equals("checkins/add")) {
			Venue v = venue(p.get("venueId"));
			User before = mayor(v, now);
			String broadcast = p.getOrDefault("broadcast", "public");
			Checkin c = new Checkin(newId(), now, me, v, p.get("shout"), broadcast.contains("private"), ll);
			List<String> scores = scores(c);
			checkins.add(c);
			String mayorship = mayorship(c, before, mayor(v, now));
			if (mayorship != null)
				notifications += ",{\"type\":\"mayorship\",\"item\":" + mayorship + "}";
			int total = 0;
			for (String s : scores)
				total += Integer.parseInt(s.replaceAll(".*\"points\":(\\d+).*", "$1"));
			response = "\"checkin\":" + checkinJson(c, true, "\"score\":{\"total\":" + total + ",\"scores\":" + list(scores, s -> s) + "}");
		} else if (method.equals("GET") && r.equals("venues/search")) {
			if (ll == null)
				throw new ApiError(400, "param_error", "Must provide parameters (ll and radius) or (sw and ne) or (near and radius)");
			int radius = intParam(p, "radius", 100000);
			String query = p.getOrDefault("query", "").trim().toLowerCase();
			List<Venue> found = new ArrayList<>();
			for (Venue v : venues.values())
				if (distance(ll, v) <= radius && v.name().toLowerCase().contains(query))
					found.add(v);
			found.sort(Comparator.comparingInt(v -> distance(ll, v)));
			response = "\"venues\":" + list(found.subList(0, Math.min(found.size(), intParam(p, "limit", 30))),
					v -> venueJson(v, ll, ",\"hereNow\":{\"count\":" + hereNow(v, now) + "}"));
		} else if (method.equals("GET") && r.equals("venues/categories")) {
			response = "\"categories\":" + categoriesJson(null);
		} else if (method.equals("GET") && r.equals("users/self/venuehistory")) {
			long after = Long.parseLong(p.getOrDefault("afterTimestamp", "0"));
			Map<Venue, Integer> beenHere = new LinkedHashMap<>();
			for (int i = checkins.size() - 1; i >= 0; i--) {
				Checkin c = checkins.get(i);
				if (c.user() == me && c.createdAt() > after)
					beenHere.merge(c.venue(), 1, Integer::sum);
			}
			List<Venue> items = new ArrayList<>(beenHere.keySet());
			items.sort(Comparator.comparingInt(v -> -beenHere.get(v)));
			response = "\"venues\":{\"count\":" + items.size() + ",\"items\":"
					+ list(items, v -> "{\"beenHere\":" + beenHere.get(v) + ",\"venue\":" + venueJson(v, null, "") + "}") + "}";
		} else if (method.equals("GET") && r.equals("users/self/mayorships")) {
			List<Venue> mine = new ArrayList<>();
			for (Venue v : venues.values())
				if (mayor(v, now) == me)
					mine.add(v);
			response = "\"mayorships\":{\"count\":" + mine.size() + ",\"items\":" + list(mine, v -> "{\"venue\":" + venueJson(v, null, "") + "}") + "}";
		} else if (method.equals("POST") && r.equals("tips/add")) {
			Venue v = venue(p.get("venueId"));
			if (p.get("text") == null || p.get("text").isBlank())
				throw new ApiError(400, "param_error", "Missing parameter text");
			Tip t = new Tip(newId(), now, me, v, p.get("text"), p.get("url"));
			tips.add(t);
			response = "\"tip\":" + tipJson(t);
		} else if (method.equals("POST") && parts.length == 3 && parts[0].equals("venues") && parts[2].equals("marktodo")) {
			Venue v = venue(parts[1]);
			Tip t = new Tip(newId(), now, me, v, p.getOrDefault("text", ""), null);
			response = "\"todo\":{\"id\":" + q(newId()) + ",\"createdAt\":" + now + ",\"tip\":" + tipJson(t) + "}";
		} else if (method.equals("GET") && parts.length == 2 && parts[0].equals("venues")) {
			Venue v = venue(parts[1]);
			User m = mayor(v, now);
			String mayor = "{\"count\":" + (m == null ? 0 : count(v, m, now)) + (m == null ? "" : ",\"user\":" + userJson(m)) + "}";
			response = "\"venue\":" + venueJson(v, ll, ",\"hereNow\":{\"count\":" + hereNow(v, now) + "},\"mayor\":" + mayor);
		} else {
			throw new ApiError(404, "endpoint_error", "Endpoint not found: " + method + " /v2/" + r);
		}
		return "{\"meta\":{\"code\":200},\"notifications\":[" + notifications + "],\"response\":{" + response + "}}";
	}

	/** Scores of a check-in not yet added to the store. */
	static List<String> scores(Checkin c) {
		boolean beenHere = false, beenInCategory = false;
		for (Checkin o : checkins) {
			if (o.user() != c.user())
				continue;
			beenHere |= o.venue() == c.venue();
			beenInCategory |= o.venue().category() == c.venue().category();
		}
		List<String> s = new ArrayList<>();
		if (beenHere)
			s.add(score("defaultpointsicon2", "Another check-in at " + c.venue().name() + ".", 1));
		else
			s.add(score("discovery-venue3", "Your first check-in at " + c.venue().name() + "!", 5));
		if (!beenInCategory)
			s.add(score("discovery-category3", "Your first " + c.venue().category().name() + " check-in!", 3));
		return s;
	}

	static String score(String icon, String message, int points) {
		return "{\"icon\":" + q(IMG + icon + ".png") + ",\"message\":" + q(message) + ",\"points\":" + points + "}";
	}

	/**
	 * The mayorship notification item for a check-in just added, or null while the venue has no
	 * mayor. "nochange" without a user means the check-in's user stays mayor; with a user, that user
	 * is mayor and daysBehind is how many check-ins the check-in's user lacks.
	 */
	static String mayorship(Checkin c, User before, User after) {
		Venue v = c.venue();
		long now = c.createdAt();
		if (after == null)
			return null;
		String type, message, user = "";
		int checkins = count(v, c.user(), now), daysBehind = 0;
		if (after != c.user()) {
			type = "nochange";
			user = ",\"user\":" + userJson(after);
			daysBehind = count(v, after, now) - checkins;
			checkins = count(v, after, now);
			message = after.firstName() + " " + after.lastName() + " is the mayor of " + v.name() + ".";
		} else if (before == after) {
			type = "nochange";
			message = "You're still the mayor of " + v.name() + "!";
		} else if (before == null) {
			type = "new";
			message = "Congrats! You're the new mayor of " + v.name() + ".";
		} else {
			type = "stolen";
			user = ",\"user\":" + userJson(before);
			message = "You've stolen the mayorship of " + v.name() + " from " + before.firstName() + " " + before.lastName() + "!";
		}
		return "{\"type\":" + q(type) + ",\"checkins\":" + checkins + ",\"daysBehind\":" + daysBehind + user
				+ ",\"message\":" + q(message) + ",\"image\":" + q(IMG + "mayor.png") + "}";
	}

	/**
	 * The mayor of a venue over the last 60 days: whoever first reached at least 2 check-ins and
	 * more than the mayor so far; a tie keeps the mayor.
	 */
	static User mayor(Venue v, long now) {
		Map<User, Integer> counts = new HashMap<>();
		User mayor = null;
		int best = 1;
		for (Checkin c : checkins) {
			if (c.venue() != v || c.createdAt() <= now - 60 * DAY)
				continue;
			int n = counts.merge(c.user(), 1, Integer::sum);
			if (n > best) {
				mayor = c.user();
				best = n;
			}
		}
		return mayor;
	}

	/** Check-ins of a user at a venue over the last 60 days. */
	static int count(Venue v, User u, long now) {
		int n = 0;
		for (Checkin c : checkins)
			if (c.venue() == v && c.user() == u && c.createdAt() > now - 60 * DAY)
				n++;
		return n;
	}

	/** Check-ins at the venue in the last 3 hours. */
	static int hereNow(Venue v, long now) {
		int n = 0;
		for (Checkin c : checkins)
			if (c.venue() == v && c.createdAt() > now - 3 * 3600)
				n++;
		return n;
	}

	static Venue venue(String id) {
		if (id == null)
			throw new ApiError(400, "param_error", "Missing parameter venueId");
		Venue v = venues.get(id);
		if (v == null)
			throw new ApiError(400, "param_error", "Value " + id + " is invalid for venue id");
		return v;
	}

	static String checkinJson(Checkin c, boolean withUser, String extra) {
		return "{\"id\":" + q(c.id()) + ",\"createdAt\":" + c.createdAt() + ",\"type\":\"checkin\""
				+ (c.shout() == null ? "" : ",\"shout\":" + q(c.shout())) + (c.isPrivate() ? ",\"private\":true" : "")
				+ ",\"timeZoneOffset\":0" + (withUser ? ",\"user\":" + userJson(c.user()) : "")
				+ ",\"venue\":" + venueJson(c.venue(), c.ll(), "") + (extra == null ? "" : "," + extra) + "}";
	}

	static String tipJson(Tip t) {
		return "{\"id\":" + q(t.id()) + ",\"createdAt\":" + t.createdAt() + ",\"text\":" + q(t.text())
				+ (t.url() == null ? "" : ",\"url\":" + q(t.url())) + ",\"type\":\"user\",\"venue\":" + venueJson(t.venue(), null, "")
				+ ",\"user\":" + userJson(t.user()) + "}";
	}

	static String userJson(User u) {
		return "{\"id\":" + q(u.id()) + ",\"firstName\":" + q(u.firstName()) + ",\"lastName\":" + q(u.lastName()) + "}";
	}

	/** id and name come first, as the app's venue-name pattern expects; distance only with an ll. */
	static String venueJson(Venue v, double[] ll, String extra) {
		int users = 0, tipCount = 0, total = 0;
		Map<User, Boolean> seen = new HashMap<>();
		for (Checkin c : checkins)
			if (c.venue() == v) {
				total++;
				if (seen.put(c.user(), true) == null)
					users++;
			}
		for (Tip t : tips)
			if (t.venue() == v)
				tipCount++;
		return "{\"id\":" + q(v.id()) + ",\"name\":" + q(v.name()) + ",\"contact\":{},\"location\":{\"address\":" + q(v.address())
				+ ",\"lat\":" + v.lat() + ",\"lng\":" + v.lng() + (ll == null ? "" : ",\"distance\":" + distance(ll, v))
				+ ",\"cc\":" + q(v.cc()) + ",\"city\":" + q(v.city()) + "},\"categories\":[" + categoryJson(v.category(), ",\"primary\":true")
				+ "],\"verified\":false,\"stats\":{\"checkinsCount\":" + total + ",\"usersCount\":" + users + ",\"tipCount\":" + tipCount + "}"
				+ extra + "}";
	}

	/**
	 * Starts with {"id":"…","name":"…", which the app's category pattern reads. The icon is a URL
	 * string, as the app's Venue reads it (getString, then an image URL).
	 */
	static String categoryJson(Category c, String extra) {
		return "{\"id\":" + q(c.id()) + ",\"name\":" + q(c.name()) + ",\"pluralName\":" + q(c.pluralName()) + ",\"shortName\":" + q(c.name())
				+ ",\"icon\":" + q(c.icon()) + extra + "}";
	}

	/** The category tree below parent (null: the top level). */
	static String categoriesJson(String parent) {
		List<Category> children = new ArrayList<>();
		for (Category c : categories.values())
			if (parent == null ? c.parentId() == null : parent.equals(c.parentId()))
				children.add(c);
		return list(children, c -> categoryJson(c, ",\"categories\":" + categoriesJson(c.id())));
	}

	static <T> String list(List<T> items, Function<T, String> json) {
		StringJoiner j = new StringJoiner(",", "[", "]");
		for (T t : items)
			j.add(json.apply(t));
		return j.toString();
	}

	/** Great-circle distance in metres. */
	static int distance(double[] ll, Venue v) {
		double f1 = Math.toRadians(ll[0]), f2 = Math.toRadians(v.lat());
		double df = f2 - f1, dl = Math.toRadians(v.lng() - ll[1]);
		double a = Math.sin(df / 2) * Math.sin(df / 2) + Math.cos(f1) * Math.cos(f2) * Math.sin(dl / 2) * Math.sin(dl / 2);
		return (int) Math.round(6371000 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a)));
	}

	static double[] parseLl(String ll) {
		try {
			String[] f = ll.split(",");
			return new double[] { Double.parseDouble(f[0].trim()), Double.parseDouble(f[1].trim()) };
		} catch (RuntimeException e) {
			throw new ApiError(400, "param_error", "Value " + ll + " is invalid for ll");
		}
	}

	static int intParam(Map<String, String> p, String name, int def) {
		return p.containsKey(name) ? Integer.parseInt(p.get(name)) : def;
	}

	/**
	 * Query parameters (UTF-8, as the app encodes them), then for a POST the form body's in the
	 * charset its Content-Type names, else ISO-8859-1 (what the app's HTTP client encodes it in);
	 * a repeated name keeps its last value.
	 */
	static Map<String, String> params(HttpExchange ex) throws IOException {
		Map<String, String> p = new LinkedHashMap<>();
		parse(ex.getRequestURI().getRawQuery(), StandardCharsets.UTF_8, p);
		String type = ex.getRequestHeaders().getFirst("Content-Type");
		Charset charset = type != null && type.contains("charset=") ? Charset.forName(type.replaceAll(".*charset=([^;\\s]+).*", "$1")) : StandardCharsets.ISO_8859_1;
		if (ex.getRequestMethod().equals("POST"))
			parse(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1), charset, p);
		return p;
	}

	static void parse(String s, Charset charset, Map<String, String> p) {
		if (s == null || s.isEmpty())
			return;
		for (String pair : s.split("&")) {
			int i = pair.indexOf('=');
			String k = i < 0 ? pair : pair.substring(0, i), v = i < 0 ? "" : pair.substring(i + 1);
			p.put(URLDecoder.decode(k, charset), URLDecoder.decode(v, charset));
		}
	}

	/** A JSON string literal; non-ASCII as \\u escapes. */
	static String q(String s) {
		StringBuilder b = new StringBuilder("\"");
		for (char ch : s.toCharArray()) {
			if (ch == '"' || ch == '\\')
				b.append('\\').append(ch);
			else if (ch == '\n')
				b.append("\\n");
			else if (ch < 0x20 || ch > 0x7e)
				b.append(String.format("\\u%04x", (int) ch));
			else
				b.append(ch);
		}
		return b.append('"').toString();
	}

	/** A 64x64 PNG: a disc whose colour follows the path, so icons differ. */
	static byte[] icon(String path) throws IOException {
		BufferedImage img = new BufferedImage(64, 64, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = img.createGraphics();
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		g.setColor(Color.getHSBColor((path.hashCode() & 0xff) / 255f, 0.6f, 0.9f));
		g.fillOval(4, 4, 56, 56);
		g.dispose();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(img, "png", out);
		return out.toByteArray();
	}

	static void send(HttpExchange ex, int code, String type, String body) throws IOException {
		send(ex, code, type, body.getBytes(StandardCharsets.UTF_8));
	}

	static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(code, body.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(body);
		}
	}

	static String newId() {
		return String.format("%08x%016x", now(), nextId++);
	}

	static long now() {
		return System.currentTimeMillis() / 1000;
	}
}
