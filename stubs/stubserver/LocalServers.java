/*
 * Stand-in for the app's servers, which can't be had: one HTTP server on 127.0.0.1:8888 for the
 * collection API (getradioinfo.php), the now-playing XML (getcurrentinfo.php), the radio schedule
 * (get_program.php), the audiopedia catalogue (getprjinfo.php), the tracks' MP3 and the meta info
 * images; one on 127.0.0.1:8000 for the live radio streams. Every answer is computed from
 * catalogue.txt, the request and the clock. The media are placeholders: silent MP3 frames as long
 * as the track, and a small plain PNG. The app's host names reach it through stubs/hosts
 * (-Djdk.net.hosts.file). Run alone: java -cp target/classes stubserver.LocalServers
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.time.Clock;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

public final class LocalServers {

	public static final int API_PORT = 8888, STREAM_PORT = 8000;

	/** The radio's time zone: the now-playing start times and the schedule are given in it. */
	private static final TimeZone RADIO_ZONE = TimeZone.getTimeZone("GMT+04");

	private static final String[] MONTHS = { "января", "февраля", "марта", "апреля", "мая", "июня",
			"июля", "августа", "сентября", "октября", "ноября", "декабря" };

	private static final Pattern LIVE_PATH = Pattern.compile("/(detskoe|music|ices)(32|64|128)");
	private static final Pattern IMAGE_PATH = Pattern.compile("/images/(\\d+)_(\\d+)\\.png");

	/** Java's own clock, which a test host that fakes System.currentTimeMillis leaves alone. */
	private static final Clock CLOCK = Clock.systemUTC();

	private static Catalogue s_catalogue;

	private LocalServers() {}

	public static void main(String[] args) throws Exception {
		start();
		System.out.println("Local servers on 127.0.0.1:" + API_PORT + " and 127.0.0.1:" + STREAM_PORT);
		Thread.currentThread().join();
	}

	/**
	 * Starts both servers once per class loader; a port already taken (by another copy of them) is
	 * left to that copy. The servers' threads are daemons: they end with the process.
	 */
	public static synchronized void start() throws IOException {
		if (s_catalogue != null) return;
		s_catalogue = Catalogue.load();
		final HttpServer api = bind(API_PORT), stream = bind(STREAM_PORT);
		if (api != null) api.createContext("/", LocalServers::serveApi);
		if (stream != null) stream.createContext("/", LocalServers::serveLive);
		// An HttpServer's dispatcher thread takes the daemon state of the thread that starts it.
		Thread starter = new Thread(() -> {
			if (api != null) api.start();
			if (stream != null) stream.start();
		});
		starter.setDaemon(true);
		starter.start();
		try {
			starter.join();
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	private static HttpServer bind(int port) throws IOException {
		try {
			HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
			server.setExecutor(Executors.newCachedThreadPool(r -> {
				Thread t = new Thread(r, "local-server-" + port);
				t.setDaemon(true);
				return t;
			}));
			return server;
		} catch (BindException e) {
			System.err.println("LocalServers: port " + port + " is taken, left to the server there");
			return null;
		}
	}

	// :8888

	private static void serveApi(HttpExchange ex) throws IOException {
		try {
			Map<String, String> q = query(ex);
			String path = ex.getRequestURI().getPath();
			Matcher image = IMAGE_PATH.matcher(path);
			if (path.equals("/getradioinfo.php")) radioInfo(ex, q);
			else if (path.equals("/getcurrentinfo.php")) currentInfo(ex);
			else if (path.equals("/get_program.php")) program(ex, q);
			else if (path.equals("/getprjinfo.php")) projectInfo(ex, q);
			else if (path.equals("/get_mp3.php")) trackMp3(ex, q);
			else if (path.equals("/get_mp3_project_1.php")) soundMp3(ex, q);
			else if (image.matches()) image(ex, Integer.parseInt(image.group(1)), Integer.parseInt(image.group(2)));
			else send(ex, 404, "text/plain", "not found");
		} catch (NumberFormatException e) {
			send(ex, 400, "text/plain", "bad request: " + e.getMessage());
		} finally {
			ex.close();
		}
	}

	private static void radioInfo(HttpExchange ex, Map<String, String> q) throws IOException {
		Catalogue c = s_catalogue;
		StringBuilder json = new StringBuilder();
		switch (String.valueOf(q.get("cmd"))) {
		case "getPlaylists":
			json.append("{\"playlists\":[");
			for (Catalogue.Playlist p : c.playlists.values()) {
				comma(json).append("{\"identifier\":").append(p.id).append(",\"name\":").append(str(p.name)).append('}');
			}
			json.append("]}");
			break;
		case "getTracks":
			int offset = Integer.parseInt(q.get("offset")), limit = Integer.parseInt(q.get("limit"));
			String playlist = q.get("playlist");
			List<Catalogue.Track> found = c.find(playlist == null ? -1 : Integer.parseInt(playlist),
					q.containsKey("q") ? q.get("q") : "");
			json.append("{\"totalCount\":").append(found.size()).append(",\"Tracks\":[");
			for (int i = Math.max(offset, 0); i < found.size() && i < offset + limit; i++) {
				Catalogue.Track t = found.get(i);
				comma(json).append("{\"identifier\":").append(t.id).append(",\"name\":").append(str(t.name))
						.append(",\"time\":").append(t.seconds).append(",\"meta\":").append(t.meta() ? 1 : 0).append('}');
			}
			json.append("]}");
			break;
		case "getMetaInfo":
			Catalogue.Track t = c.tracks.get(Integer.parseInt(q.get("trackID")));
			if (t == null) {
				send(ex, 404, "text/plain", "no such track");
				return;
			}
			json.append("{\"Metainfo\":{");
			if (!t.text.isEmpty()) json.append("\"text\":").append(str(t.text)).append(',');
			json.append("\"images\":[");
			for (int i = 1; i <= t.images; i++) {
				comma(json).append(str(base(ex) + "/images/" + t.id + "_" + i + ".png"));
			}
			json.append("]}}");
			break;
		case "getTrackStreamURL":
			Catalogue.Track s = c.tracks.get(Integer.parseInt(q.get("trackID")));
			if (s == null) {
				send(ex, 404, "text/plain", "no such track");
				return;
			}
			json.append("{\"Stream\":[");
			for (int bitrate : new int[] { 32, 128 }) {
				comma(json).append("{\"bitrate\":").append(bitrate).append(",\"url\":")
						.append(str(base(ex) + "/get_mp3.php?id=" + s.id + "&br=" + bitrate)).append('}');
			}
			json.append("]}");
			break;
		default:
			send(ex, 400, "text/plain", "unknown cmd");
			return;
		}
		send(ex, 200, "application/json; charset=utf-8", json.toString());
	}

	/** What each station has on air now; the Date header that the JDK's server adds gives its time. */
	private static void currentInfo(HttpExchange ex) throws IOException {
		// The answer comes from the catalogue's loop and CLOCK, not from any broadcast, so two
		// requests in the same second get the same tracks and start times.
		long now = CLOCK.millis();
		SimpleDateFormat startFormat = radioFormat("yyyy-MM-dd HH:mm:ss");
		StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><current>");
		for (Catalogue.Station station : s_catalogue.stations) {
			Catalogue.Slot slot = Catalogue.onAir(station, now);
			xml.append('<').append(station.element).append("><name>").append(xmlText(slot.track.name))
					.append("</name><time>").append(duration(slot.track.seconds))
					.append("</time><start>").append(startFormat.format(new Date(slot.start)))
					.append("</start><id>").append(slot.track.id).append("</id></")
					.append(station.element).append('>');
		}
		xml.append("</current>");
		send(ex, 200, "text/xml; charset=utf-8", xml.toString());
	}

	/** The schedule of the station that plays the playlist: today from the track on air, and tomorrow. */
	private static void program(HttpExchange ex, Map<String, String> q) throws IOException {
		Catalogue.Station station = s_catalogue.stationPlaying(Integer.parseInt(q.get("playlist")));
		if (station == null) {
			send(ex, 404, "text/plain", "no station plays this playlist");
			return;
		}
		long now = CLOCK.millis();
		Calendar day = Calendar.getInstance(RADIO_ZONE, Locale.ROOT);
		day.setTimeInMillis(now);
		day.set(Calendar.HOUR_OF_DAY, 0);
		day.set(Calendar.MINUTE, 0);
		day.set(Calendar.SECOND, 0);
		day.set(Calendar.MILLISECOND, 0);
		day.add(Calendar.DAY_OF_MONTH, 1);
		long tomorrow = day.getTimeInMillis();
		day.add(Calendar.DAY_OF_MONTH, 1);
		long afterTomorrow = day.getTimeInMillis();

		StringBuilder json = new StringBuilder("{\"Days\":[");
		// Today's list begins with the track already on air, because whole is false. Tomorrow's
		// list begins with the first track that starts at or after midnight GMT+04, because whole
		// is true. Each list holds at most one pass of the loop.
		day(json, "Сегодня", now, Catalogue.pass(station, now, tomorrow, false));
		json.append(',');
		day(json, "Завтра", tomorrow, Catalogue.pass(station, tomorrow, afterTomorrow, true));
		json.append("]}");
		send(ex, 200, "application/json; charset=utf-8", json.toString());
	}

	private static void day(StringBuilder json, String word, long millis, List<Catalogue.Slot> slots) {
		Calendar date = Calendar.getInstance(RADIO_ZONE, Locale.ROOT);
		date.setTimeInMillis(millis);
		String title = word + ", " + date.get(Calendar.DAY_OF_MONTH) + " " + MONTHS[date.get(Calendar.MONTH)];
		SimpleDateFormat clock = radioFormat("HH:mm");
		json.append("{\"title\":").append(str(title)).append(",\"tracks\":[");
		for (Catalogue.Slot slot : slots) {
			comma(json).append("{\"identifier\":").append(slot.track.id)
					.append(",\"startTime\":").append(str(clock.format(new Date(slot.start))))
					.append(",\"name\":").append(str(slot.track.name))
					.append(",\"time\":").append(str(duration(slot.track.seconds))).append('}');
		}
		json.append("]}");
	}

	private static void projectInfo(HttpExchange ex, Map<String, String> q) throws IOException {
		Catalogue c = s_catalogue;
		StringBuilder json = new StringBuilder();
		String cmd = String.valueOf(q.get("cmd"));
		if (cmd.equals("getProjects")) {
			json.append("{\"totalCount\":\"").append(c.projects.size()).append("\",\"Projects\":[");
			for (Catalogue.Project p : c.projects.values()) {
				comma(json).append("{\"id\":").append(str(p.id)).append(",\"name\":").append(str(p.name)).append('}');
			}
			json.append("]}");
		} else if (cmd.equals("getUseRubrics") && c.projects.containsKey(q.get("project"))) {
			// The members of an object without its braces: the app adds them itself.
			json.append("\"rubrics\":[");
			for (Catalogue.Rubric r : c.projects.get(q.get("project")).rubrics) {
				comma(json).append('{');
				if (!r.id.isEmpty()) json.append("\"id\":").append(str(r.id)).append(',');
				if (!r.year.isEmpty()) json.append("\"year\":").append(str(r.year)).append(',');
				json.append("\"name\":").append(str(r.name)).append('}');
			}
			json.append(']');
		} else if (cmd.equals("getTracks")) {
			int offset = Integer.parseInt(q.get("offset")), limit = Integer.parseInt(q.get("limit"));
			Catalogue.Rubric r = Catalogue.rubric(c.projects.get(q.get("project")), q.get("rubric"),
					q.containsKey("rubric") ? null : q.get("year"));
			if (r == null) {
				send(ex, 404, "text/plain", "no such rubric");
				return;
			}
			json.append("{\"totalCount\":").append(r.sounds.size()).append(",\"sounds\":[");
			for (int i = Math.max(offset, 0); i < r.sounds.size() && i < offset + limit; i++) {
				Catalogue.Sound s = r.sounds.get(i);
				comma(json).append("{\"identifier\":").append(str(String.valueOf(s.id)))
						.append(",\"name\":").append(str(s.name)).append(",\"rubric\":").append(str(r.name))
						.append(",\"Length\":").append(str(duration(s.seconds))).append('}');
			}
			json.append("]}");
		} else {
			send(ex, 404, "text/plain", "unknown cmd or project");
			return;
		}
		send(ex, 200, "application/json; charset=utf-8", json.toString());
	}

	// Media

	private static void trackMp3(HttpExchange ex, Map<String, String> q) throws IOException {
		Catalogue.Track t = s_catalogue.tracks.get(Integer.parseInt(q.get("id")));
		// A request without br gets a fixed 128. A bitrate that Mp3.bitrateIndex rejects gets a
		// 404, the same as an unknown id.
		int bitrate = q.containsKey("br") ? Integer.parseInt(q.get("br")) : 128;
		if (t == null || Mp3.bitrateIndex(bitrate) < 0) send(ex, 404, "text/plain", "no such track or bitrate");
		else Mp3.sendFile(ex, t.seconds, bitrate);
	}

	private static void soundMp3(HttpExchange ex, Map<String, String> q) throws IOException {
		Catalogue.Sound s = s_catalogue.sounds.get(Integer.parseInt(q.get("id")));
		// Sounds are always sent at 128, whatever the request asks. The only checks are that the
		// id exists and that site equals the project's site from the catalogue.
		if (s == null || !s.project.site.equals(q.get("site"))) send(ex, 404, "text/plain", "no such sound on this site");
		else Mp3.sendFile(ex, s.seconds, 128);
	}

	private static final Color[] COLOURS = { new Color(0x8D6E63), new Color(0x5C6BC0), new Color(0x26A69A),
			new Color(0xEF6C00), new Color(0x7E57C2), new Color(0x9E9D24) };

	/** The n-th image of a track's meta info: a plain rectangle, its colour told by track and n. */
	private static void image(HttpExchange ex, int trackId, int n) throws IOException {
		Catalogue.Track t = s_catalogue.tracks.get(trackId);
		if (t == null || n < 1 || n > t.images) {
			send(ex, 404, "text/plain", "no such image");
			return;
		}
		BufferedImage image = new BufferedImage(160, 120, BufferedImage.TYPE_INT_RGB);
		// The colour is a fixed pick from COLOURS, not taken from any picture. For track 7, image
		// 2, the index is (7 + 2) % 6 = 3, the fourth colour, and every request for that image
		// gets the same 160 by 120 fill.
		int rgb = COLOURS[(trackId + n) % COLOURS.length].getRGB();
		for (int y = 0; y < image.getHeight(); y++)
			for (int x = 0; x < image.getWidth(); x++)
				image.setRGB(x, y, rgb);
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(image, "png", png);
		send(ex, 200, "image/png", png.toByteArray());
	}

	// :8000

	/** A live radio stream: silent frames at the asked bitrate, paced at real time, until the client leaves. */
	private static void serveLive(HttpExchange ex) throws IOException {
		try {
			Matcher m = LIVE_PATH.matcher(ex.getRequestURI().getPath());
			if (!m.matches()) {
				send(ex, 404, "text/plain", "no such stream");
				return;
			}
			byte[] frame = Mp3.frame(Integer.parseInt(m.group(2)));
			ex.getResponseHeaders().set("Content-Type", "audio/mpeg");
			ex.sendResponseHeaders(200, 0);
			OutputStream out = ex.getResponseBody();
			long begin = CLOCK.millis(), sent = 0;
			while (true) {
				// Two seconds ahead, so that a player's buffer fills at once.
				long due = (CLOCK.millis() - begin + 2000) * Mp3.SAMPLE_RATE / Mp3.FRAME_SAMPLES / 1000;
				for (; sent < due; sent++) out.write(frame);
				out.flush();
				Thread.sleep(100);
			}
		} catch (IOException | InterruptedException e) {
			// the client has gone
		} finally {
			ex.close();
		}
	}

	// Helpers

	private static Map<String, String> query(HttpExchange ex) {
		Map<String, String> q = new HashMap<>();
		String raw = ex.getRequestURI().getRawQuery();
		if (raw == null) return q;
		for (String pair : raw.split("&")) {
			int eq = pair.indexOf('=');
			String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
			String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
			q.putIfAbsent(key, value);
		}
		return q;
	}

	/** "http://" and the host the request was sent to, so the links lead back to this server. */
	private static String base(HttpExchange ex) {
		String host = ex.getRequestHeaders().getFirst("Host");
		// Without a Host header, the links fall back to a fixed host name on the API port.
		return "http://" + (host != null ? host : "api.radio.example:" + API_PORT);
	}

	static void send(HttpExchange ex, int status, String type, String body) throws IOException {
		send(ex, status, type.startsWith("text/plain") ? type + "; charset=utf-8" : type, body.getBytes(StandardCharsets.UTF_8));
	}

	static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(status, body.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(body);
		}
	}

	private static StringBuilder comma(StringBuilder json) {
		char last = json.charAt(json.length() - 1);
		if (last != '[' && last != '{') json.append(',');
		return json;
	}

	private static String str(String s) {
		StringBuilder out = new StringBuilder("\"");
		for (char ch : s.toCharArray()) {
			if (ch == '"' || ch == '\\') out.append('\\').append(ch);
			else if (ch < 0x20) out.append(String.format("\\u%04x", (int) ch));
			else out.append(ch);
		}
		return out.append('"').toString();
	}

	private static String xmlText(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	private static String duration(int seconds) {
		return String.format(Locale.ROOT, "%02d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60);
	}

	private static SimpleDateFormat radioFormat(String pattern) {
		SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.ROOT);
		format.setTimeZone(RADIO_ZONE);
		return format;
	}
}
