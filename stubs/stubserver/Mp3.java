/*
 * Placeholder audio for the stand-in servers (LocalServers): silent MPEG-1 Layer III frames,
 * 44.1 kHz mono, each a valid 4-byte header followed by zeros.
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.OutputStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class Mp3 {

	static final int SAMPLE_RATE = 44100, FRAME_SAMPLES = 1152;

	private static final int[] BITRATES = { 0, 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320 };
	private static final Pattern RANGE = Pattern.compile("bytes=(\\d+)-(\\d*)");

	private Mp3() {}

	static int bitrateIndex(int kbps) {
		for (int i = 1; i < BITRATES.length; i++) if (BITRATES[i] == kbps) return i;
		return -1;
	}

	/** One silent frame: sync, MPEG-1, Layer III, no CRC; bitrate; 44.1 kHz, no padding; mono. */
	static byte[] frame(int kbps) {
		byte[] frame = new byte[144 * kbps * 1000 / SAMPLE_RATE];
		frame[0] = (byte) 0xFF;
		frame[1] = (byte) 0xFB;
		frame[2] = (byte) (bitrateIndex(kbps) << 4);
		frame[3] = (byte) 0xC0;
		return frame;
	}

	/** A whole file of the given length in seconds, with Content-Length; a "Range: bytes=a-[b]" gets its part. */
	static void sendFile(HttpExchange ex, int seconds, int kbps) throws IOException {
		byte[] frame = frame(kbps);
		long frames = ((long) seconds * SAMPLE_RATE + FRAME_SAMPLES - 1) / FRAME_SAMPLES;
		long total = frames * frame.length, from = 0, to = total - 1;
		int status = 200;
		String range = ex.getRequestHeaders().getFirst("Range");
		Matcher m = range == null ? null : RANGE.matcher(range);
		if (m != null && m.matches()) {
			from = Long.parseLong(m.group(1));
			if (!m.group(2).isEmpty()) to = Math.min(to, Long.parseLong(m.group(2)));
			if (from > to) {
				ex.getResponseHeaders().set("Content-Range", "bytes */" + total);
				LocalServers.send(ex, 416, "text/plain", "range not satisfiable");
				return;
			}
			status = 206;
			ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + total);
		}
		ex.getResponseHeaders().set("Content-Type", "audio/mpeg");
		ex.getResponseHeaders().set("Accept-Ranges", "bytes");
		ex.sendResponseHeaders(status, to - from + 1);
		try (OutputStream out = ex.getResponseBody()) {
			byte[] buffer = new byte[64 * 1024];
			for (long pos = from; pos <= to; ) {
				int n = (int) Math.min(buffer.length, to - pos + 1);
				for (int i = 0; i < n; i++) buffer[i] = frame[(int) ((pos + i) % frame.length)];
				out.write(buffer, 0, n);
				pos += n;
			}
		} catch (IOException e) {
			// the player stopped reading
		}
	}
}
