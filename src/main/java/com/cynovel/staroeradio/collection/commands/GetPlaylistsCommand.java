/*
 * Fetches the list of playlists from the radio web API and turns its JSON reply into
 * CollectionPlaylist objects. The base class gets the URL from getRequestURL and a JSON parser
 * from getResponseParser. postParseProcess then reads parsedResponse() and builds the list that
 * getReceivedPlaylists returns. That getter yields null until postParseProcess has succeeded, and
 * a list it yields ends with one extra entry for all tracks.
 */
package com.cynovel.staroeradio.collection.commands;

import android.util.Log;

import com.cynovel.staroeradio.R;
import com.cynovel.staroeradio.SRApplication;
import com.cynovel.staroeradio.collection.objects.CollectionPlaylist;
import com.cynovel.staroeradio.commands.CommandResponseParserBase;
import com.cynovel.staroeradio.commands.CommandResponseParserJSON;
import com.cynovel.staroeradio.commands.WebCommandBase;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class GetPlaylistsCommand extends WebCommandBase {
	public static final String GET_PLAYLISTS_URL = "http://api.radio.example:8888/getradioinfo.php?cmd=getPlaylists";
	
	// JSON keys
	public static final String RESPONSE_PLAYLIST_NAME_KEY = "name";
	public static final String RESPONSE_PLAYLIST_IDENTIFIER_KEY = "identifier";
	public static final String RESPONSE_PLAYLISTS_ARRAY_KEY = "playlists";
	
	// output
	private List<CollectionPlaylist> m_playlists = null;
	
	// Initializing
	public GetPlaylistsCommand() {
		super(null);
	}

	// Accessing
	public List<CollectionPlaylist> getReceivedPlaylists() {
		return m_playlists;
	}
	
	// Implementing abstract methods
	@Override
	protected String getRequestURL() {
		return GET_PLAYLISTS_URL;
	}
	
	@Override
	protected CommandResponseParserBase getResponseParser() {
		return new CommandResponseParserJSON();
	}
	
	@Override @SuppressWarnings("unchecked")
	protected boolean postParseProcess() {
		// getting response
		HashMap<String, Object> parsedResponse = parsedResponse();
		// A null parse result means there is no usable reply, so the method returns false and the
		// output stays null.
		if (parsedResponse == null)
			return false;
		
		// getting array of playlists
		ArrayList<Object> playlists = null;
		try {
			// If the playlists value is not a list, this cast throws ClassCastException; the trace
			// is printed and the null check below turns it into a false result.
			playlists = (ArrayList<Object>) parsedResponse.get(RESPONSE_PLAYLISTS_ARRAY_KEY);
			} catch (Exception e) {
			e.printStackTrace();
			}
		
		if (playlists == null)
			return false;
		
		// iterating into array of playlists
		List<CollectionPlaylist> parsedPlaylists = new ArrayList<CollectionPlaylist>();
		for (int i = 0; i < playlists.size(); i++) {
			HashMap<String, Object> inputPlaylist = (HashMap<String, Object>)playlists.get(i);
			
			// DEBUG LOG /////////////////////////////////////////////////
			if (inputPlaylist.containsKey("identifier"))
				Log.w("SR", "Playlist ID: " + inputPlaylist.get("identifier"));
			
			String name = (String) inputPlaylist.get(RESPONSE_PLAYLIST_NAME_KEY);
			// The identifier goes through toString, so both a JSON number and a numeric string
			// parse; for example 12 and "12" both give 12.
			int identifier = Integer.parseInt( inputPlaylist.get(RESPONSE_PLAYLIST_IDENTIFIER_KEY).toString() );
			
			CollectionPlaylist playlist = new CollectionPlaylist(identifier, name);
			parsedPlaylists.add(playlist);
		}
		
		// adding all tracks playlist
		CollectionPlaylist playlist = 
			new CollectionPlaylist(-1, SRApplication.getContext().getString(R.string.fix_all));
		// The all-tracks entry uses identifier -1 and a name from the string resources; it is
		// appended after the server's playlists, so it always comes last.
		parsedPlaylists.add(playlist);
		
		// The field is set only after every entry has parsed, so an exception part-way through the
		// loop leaves the earlier result in place.
		m_playlists = parsedPlaylists;
		return true;
	}
}
