/*
 * Asks the web API for the playable stream URL of a track and, when several streams are offered,
 * picks the one whose bitrate matches the requested one. The constructor stores the track id and
 * the bitrate, and getRequestURL sends only the id. postParseProcess chooses among the returned
 * Stream entries, and streamURL() stays null until that succeeds.
 */
package com.cynovel.staroeradio.collection.commands;

import com.cynovel.staroeradio.commands.CommandResponseParserBase;
import com.cynovel.staroeradio.commands.CommandResponseParserJSON;
import com.cynovel.staroeradio.commands.WebCommandBase;

import java.util.ArrayList;
import java.util.HashMap;

public class GetTrackStreamURLCommand extends WebCommandBase {
	public static final String GET_TRACK_STREAM_URL_BASE_URL = 
			"http://api.radio.example:8888/getradioinfo.php?cmd=getTrackStreamURL&trackID=";
	
	// JSON keys
	private static final String RESPONSE_STREAM_KEY = "Stream";
	private static final String RESPONSE_STREAM_BITRATE_KEY = "bitrate";
	private static final String RESPONSE_STREAM_URL_KEY = "url";
	
	// input
	private int m_trackIdentifier;
	private int m_requiredBitrate;
	
	// output
	private String m_streamURL;
	
	// Initializing
	public GetTrackStreamURLCommand(int trackIdentifier, int requiredBitrate) {
		super(null);
		
		m_trackIdentifier = trackIdentifier;
		// A request for 64 is replaced by 128, so asking for 64 selects the 128 stream when
		// several are offered.
		m_requiredBitrate = (requiredBitrate == 64) ? 128 : requiredBitrate;
	}
	
	// Accessing
	public String streamURL() {
		return m_streamURL;
	}
	
	// Overrides
	
	@Override
	protected String getRequestURL() {
		// The bitrate is not part of the request; the server lists its streams and the choice is
		// made locally in postParseProcess.
		return GET_TRACK_STREAM_URL_BASE_URL + m_trackIdentifier;
	}
	
	@Override
	protected CommandResponseParserBase getResponseParser() {
		return new CommandResponseParserJSON();
	}

	@Override @SuppressWarnings("unchecked")
	protected boolean postParseProcess() {
		HashMap<String, Object> response = parsedResponse();
		if (response == null)
			return false;
		
		// getting array of possible tracks
		ArrayList<Object> tracks = (ArrayList<Object>) response.get(RESPONSE_STREAM_KEY);
		// An empty Stream list gives a false result and leaves the URL null.
		if (tracks.size() == 0)
			return false;
		
		// filtering required bitrate track
		if (tracks.size() > 1) {	
			// The first entry whose bitrate equals the required one wins; for example, entries at
			// 64 and 128 with a required 128 give the second entry's URL.
			for (int index = 0; index < tracks.size(); index++) {
				HashMap<String, Object> trackInfo = (HashMap<String, Object>) tracks.get(index);
				int trackBitrate = Integer.parseInt( trackInfo.get(RESPONSE_STREAM_BITRATE_KEY).toString() );
			
				if (trackBitrate == m_requiredBitrate) {
					m_streamURL = (String) trackInfo.get(RESPONSE_STREAM_URL_KEY);
					return true;
				}
			}
		} else {
			// With a single stream, its URL is taken without checking its bitrate against the
			// required one.
			HashMap<String, Object> trackInfo = (HashMap<String, Object>) tracks.get(0);
			m_streamURL = (String) trackInfo.get(RESPONSE_STREAM_URL_KEY);
			return true;
		}
		
		// Several streams, none at the required bitrate: no URL, a failure.
		return false;
	}
}
