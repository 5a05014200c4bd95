/*
 * Requests the descriptive text and image URLs for one track and wraps them in a TrackMetainfo.
 * The constructor takes the track id, which is appended to the base URL, and the reply is parsed
 * as JSON. postParseProcess then reads the Metainfo object from it. metainfo() returns null until
 * that step has succeeded.
 */
package com.cynovel.staroeradio.collection.commands;

import com.cynovel.staroeradio.commands.CommandResponseParserBase;
import com.cynovel.staroeradio.commands.CommandResponseParserJSON;
import com.cynovel.staroeradio.commands.WebCommandBase;

import java.util.ArrayList;
import java.util.HashMap;

public class GetTrackMetaInfoCommand extends WebCommandBase {
	public static final String GET_TRACK_METAINFO_BASE_URL = "http://api.radio.example:8888/getradioinfo.php?cmd=getMetaInfo&trackID=";
	
	// JSON keys
	private static final String 
		RESPONSE_METAINFO_DICTIONARY_KEY = "Metainfo",
		RESPONSE_METAINFO_TEXT_KEY = "text", 
		RESPONSE_METAINFO_IMAGES_KEY = "images";
	
	// input
	private int m_trackIdentifier;
	
	// output
	private TrackMetainfo m_metainfo;
	
	/**
	 * This is a non-static inner class, so instances can only be made through a
	 * GetTrackMetaInfoCommand; either field is null when the reply lacked that key.
	 */
	public class TrackMetainfo {
		private String m_text;
		private ArrayList<String> m_imageURLs;
		
		public TrackMetainfo(String text, ArrayList<String> imageURLs) {
			m_text = text;
			m_imageURLs = imageURLs;
		}
		
		public String text() {
			return m_text;
		}
		
		public ArrayList<String> imageURLS() {
			return m_imageURLs;
		}
	}

	// Initializing
	public GetTrackMetaInfoCommand(int trackIdentifier) {
		super(null);
		
		m_trackIdentifier = trackIdentifier;
	}

	// Accessing
	public TrackMetainfo metainfo() {
		return m_metainfo;
	}
	
	// Overrides
	
	@Override
	protected String getRequestURL() {
		// The id is appended as decimal text, so track 42 gives a URL ending in trackID=42.
		return GET_TRACK_METAINFO_BASE_URL + m_trackIdentifier;
	}

	@Override
	protected CommandResponseParserBase getResponseParser() {
		return new CommandResponseParserJSON();
	}

	@Override
	protected boolean postParseProcess() {
		// getting dictionary with metainfo info
		HashMap<String, Object> response = parsedResponse();
		if (response == null)
			return false;
		
		HashMap<String, Object> metainfoResponse = (HashMap<String, Object>) response.get(RESPONSE_METAINFO_DICTIONARY_KEY);
		// getting metainfo text
		String text = null;
		// Text and images are both optional: a missing key leaves that part null instead of
		// failing the command.
		if (metainfoResponse.containsKey(RESPONSE_METAINFO_TEXT_KEY))
			text = (String) metainfoResponse.get(RESPONSE_METAINFO_TEXT_KEY);
		
		// getting metainfo images
		ArrayList<String> imageURLs = null;
		if (metainfoResponse.containsKey(RESPONSE_METAINFO_IMAGES_KEY))
			imageURLs = (ArrayList<String>) metainfoResponse.get(RESPONSE_METAINFO_IMAGES_KEY);

		m_metainfo = new TrackMetainfo(text, imageURLs);
		return true;
	}

}
