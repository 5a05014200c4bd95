/*
 * Requests one page of tracks, filtered by a search string and a playlist, and converts the JSON
 * reply into CollectionTrack objects. The constructor stores the offset, limit, query and playlist
 * id, and getRequestURL formats them into the query string. postParseProcess reads the Tracks
 * array and totalCount from parsedResponse(). receivedTracks() stays null until a reply has
 * parsed, and offset() lets a callback tell a first page (offset 0) from a later one.
 */
package com.cynovel.staroeradio.collection.commands;

import com.cynovel.staroeradio.collection.objects.CollectionTrack;
import com.cynovel.staroeradio.commands.CommandResponseParserBase;
import com.cynovel.staroeradio.commands.CommandResponseParserJSON;
import com.cynovel.staroeradio.commands.WebCommandBase;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class GetTracksCommand extends WebCommandBase {
	public static final String GET_TRACKS_BASE_URL = "http://api.radio.example:8888/getradioinfo.php?cmd=getTracks&offset=%d&limit=%d&q=%s&playlist=%d";
	
	// JSON keys
	public static final String RESPONSE_TOTAL_COUNT_KEY = "totalCount";
	
	public static final String RESPONSE_TRACKS_ARRAY_KEY = "Tracks";
	public static final String RESPONSE_TRACK_NAME_KEY = "name";
	public static final String RESPONSE_TRACK_DURATION_KEY = "time";
	public static final String RESPONSE_TRACK_IDENTIFIER_KEY = "identifier";
	public static final String RESPONSE_TRACK_META_KEY = "meta";
	
	// input
	private int m_limit, m_offset, m_playlistID;
	private String m_searchString = "";
	
	// output
	private int m_totalCount;
	private List<CollectionTrack> m_receivedTracks;
	
	// Initializing
	public GetTracksCommand(int offset, int limit, String searchString, int playlistID) {
		super(null);
		
		m_offset = offset;
		m_limit = limit;
		// A null search becomes empty, so URLEncoder always gets a string and the q parameter is
		// sent empty.
		m_searchString = (searchString == null) ? "" : searchString;
		m_playlistID = playlistID;
	}
	
	// Accessing
	public List<CollectionTrack> receivedTracks() {
		return m_receivedTracks;
	}
	
	public int offset() {
		return m_offset;
	}
	
	// Overrides
	
	@Override
	protected String getRequestURL() {
		String urlString = null;
		
	try {
		// Encoding keeps the query from breaking the URL: with "old radio", offset 20, limit 20
		// and playlist -1, the tail is offset=20&limit=20&q=old+radio&playlist=-1. If encoding or
		// formatting throws, the trace is printed and null is returned.
		String query = URLEncoder.encode(m_searchString, "UTF-8");
		urlString = String.format(GET_TRACKS_BASE_URL, m_offset, m_limit, query, m_playlistID);
		} catch (Exception e) {
			e.printStackTrace();
		}
	
		return urlString;
	}
	
	
	@Override
	protected CommandResponseParserBase getResponseParser() {
		return new CommandResponseParserJSON();
	}
	
	@Override @SuppressWarnings("unchecked")
	protected boolean postParseProcess() {
		HashMap<String, Object> parsedResponse = parsedResponse();
		if (parsedResponse == null)
			return false;
		
		ArrayList<Object> tracks = null;
		try {
		tracks = (ArrayList<Object>) parsedResponse.get(RESPONSE_TRACKS_ARRAY_KEY);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		if (tracks == null)
			return false;
		
		m_totalCount = Integer.parseInt( parsedResponse.get(RESPONSE_TOTAL_COUNT_KEY).toString() );
		
		List<CollectionTrack> parsedTracks = new ArrayList<CollectionTrack>();
		for (int i = 0; i < tracks.size(); i++) {
			HashMap<String, Object> receivedTrack = (HashMap<String, Object>) tracks.get(i);
			
			int identifier = Integer.parseInt( receivedTrack.get(RESPONSE_TRACK_IDENTIFIER_KEY).toString() );
			int duration = Integer.parseInt( receivedTrack.get(RESPONSE_TRACK_DURATION_KEY).toString() );
			String name = (String) receivedTrack.get(RESPONSE_TRACK_NAME_KEY);
			// The meta flag is true only for the number 1; 0 or any other number gives false.
			boolean existMetainfo = (Integer.parseInt( receivedTrack.get(RESPONSE_TRACK_META_KEY).toString() ) == 1);
			
			CollectionTrack track = new CollectionTrack(identifier, duration, name, existMetainfo);
			parsedTracks.add(track);
		}
		
		// The output list is assigned only after every track has parsed, so an exception during
		// the loop leaves the previous list in place.
		m_receivedTracks = parsedTracks;
		
		return true;
	}
}
