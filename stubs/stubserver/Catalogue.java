/*
 * Stand-in for the data behind the app's servers (collection, radio schedule, audiopedia), read
 * from catalogue.txt beside this file. The app's shipped database holds the same tracks and
 * playlists (src/main/sql/make_db.py reads the same file).
 */
package stubserver;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

final class Catalogue {

	static final class Track {
		int id, seconds, images;
		String name, text;
		boolean meta() { return !text.isEmpty() || images > 0; }
	}

	static final class Playlist {
		int id;
		String name;
		final List<Track> tracks = new ArrayList<>();
	}

	static final class Station {
		String element;
		Playlist playlist;
	}

	static final class Project {
		String id, site, name;
		final List<Rubric> rubrics = new ArrayList<>();
	}

	static final class Rubric {
		String id, year, name;
		final List<Sound> sounds = new ArrayList<>();
	}

	static final class Sound {
		int id, seconds;
		String name;
		Rubric rubric;
		Project project;
	}

	/** A track of a station's loop and the moment it starts, in epoch milliseconds. */
	static final class Slot {
		final int index;
		final Track track;
		final long start;
		Slot(List<Track> loop, int index, long start) {
			this.index = index;
			this.track = loop.get(index);
			this.start = start;
		}
		long end() { return start + track.seconds * 1000L; }
	}

	/** Each station's loop runs without a break from midnight of 1 January 1970 in GMT+04. */
	static final long LOOP_ORIGIN = -4 * 3600 * 1000L;

	final Map<Integer, Track> tracks = new LinkedHashMap<>();
	final Map<Integer, Playlist> playlists = new LinkedHashMap<>();
	final List<Station> stations = new ArrayList<>();
	final Map<String, Project> projects = new LinkedHashMap<>();
	final Map<Integer, Sound> sounds = new LinkedHashMap<>();

	static Catalogue load() throws IOException {
		Catalogue c = new Catalogue();
		try (InputStream in = Catalogue.class.getResourceAsStream("catalogue.txt")) {
			if (in == null) throw new IOException("catalogue.txt is not on the class path");
			BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
			for (String line; (line = reader.readLine()) != null; ) {
				if (line.isEmpty() || line.startsWith("#")) continue;
				c.add(line.split("\\|", -1));
			}
		}
		return c;
	}

	private void add(String[] f) {
		switch (f[0]) {
		case "track":
			Track t = new Track();
			t.id = Integer.parseInt(f[1]);
			t.seconds = Integer.parseInt(f[2]);
			t.images = Integer.parseInt(f[3]);
			t.name = f[4];
			t.text = f[5];
			tracks.put(t.id, t);
			break;
		case "playlist":
			Playlist p = new Playlist();
			p.id = Integer.parseInt(f[1]);
			p.name = f[2];
			for (String id : f[3].split(","))
				p.tracks.add(tracks.get(Integer.parseInt(id)));
			playlists.put(p.id, p);
			break;
		case "station":
			Station s = new Station();
			s.element = f[1];
			s.playlist = playlists.get(Integer.parseInt(f[2]));
			stations.add(s);
			break;
		case "project":
			Project pr = new Project();
			pr.id = f[1];
			pr.site = f[2];
			pr.name = f[3];
			projects.put(pr.id, pr);
			break;
		case "rubric":
			Rubric r = new Rubric();
			r.id = f[2];
			r.year = f[3];
			r.name = f[4];
			projects.get(f[1]).rubrics.add(r);
			break;
		case "sound":
			Sound so = new Sound();
			so.project = projects.get(f[1]);
			so.rubric = rubric(so.project, f[2], null);
			if (so.rubric == null) so.rubric = rubric(so.project, null, f[2]);
			so.id = Integer.parseInt(f[3]);
			so.seconds = Integer.parseInt(f[4]);
			so.name = f[5];
			so.rubric.sounds.add(so);
			sounds.put(so.id, so);
			break;
		default:
			throw new IllegalArgumentException("unknown line: " + f[0]);
		}
	}

	/** The project's rubric with this remote id, or (id null) the year rubric of this year. */
	static Rubric rubric(Project project, String id, String year) {
		if (project == null) return null;
		for (Rubric r : project.rubrics) {
			if (id != null ? id.equals(r.id) : r.id.isEmpty() && r.year.equals(year))
				return r;
		}
		return null;
	}

	/** Tracks of a playlist (-1: the whole collection) whose names contain q, in catalogue order. */
	List<Track> find(int playlist, String q) {
		List<Track> from = playlist == -1 ? new ArrayList<>(tracks.values())
				: playlists.containsKey(playlist) ? playlists.get(playlist).tracks : new ArrayList<Track>();
		String needle = q.toLowerCase(Locale.ROOT);
		List<Track> found = new ArrayList<>();
		for (Track t : from) {
			if (t.name.toLowerCase(Locale.ROOT).contains(needle)) found.add(t);
		}
		return found;
	}

	Station station(String element) {
		for (Station s : stations) if (s.element.equals(element)) return s;
		return null;
	}

	Station stationPlaying(int playlist) {
		for (Station s : stations) if (s.playlist.id == playlist) return s;
		return null;
	}

	/** The slot of the station's loop that is on air at the given moment. */
	static Slot onAir(Station station, long millis) {
		List<Track> loop = station.playlist.tracks;
		long cycle = 0;
		for (Track t : loop) cycle += t.seconds * 1000L;
		long start = millis - Math.floorMod(millis - LOOP_ORIGIN, cycle);
		for (int i = 0; i < loop.size(); i++) {
			Slot slot = new Slot(loop, i, start);
			if (slot.end() > millis) return slot;
			start = slot.end();
		}
		throw new IllegalStateException();
	}

	/**
	 * One pass of the station's loop: from the slot on air at from (or the first one that starts at
	 * from or later, when whole), each track once at most, all starting before until.
	 */
	static List<Slot> pass(Station station, long from, long until, boolean whole) {
		List<Slot> slots = new ArrayList<>();
		Slot slot = onAir(station, from);
		if (whole && slot.start < from) slot = next(station, slot);
		while (slot.start < until && slots.size() < station.playlist.tracks.size()) {
			slots.add(slot);
			slot = next(station, slot);
		}
		return slots;
	}

	private static Slot next(Station station, Slot slot) {
		List<Track> loop = station.playlist.tracks;
		return new Slot(loop, (slot.index + 1) % loop.size(), slot.end());
	}
}
