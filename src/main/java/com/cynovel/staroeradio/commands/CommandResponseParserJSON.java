/*
 * Turns a JSON response into a map of its top-level keys with Jackson's ObjectMapper. parse
 * returns null for null input, or when Jackson throws an IOException, whose stack trace is
 * printed. parseProcess throws instead, and it builds a fresh mapper on every call.
 */
package com.cynovel.staroeradio.commands;

import org.codehaus.jackson.JsonFactory;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.type.TypeReference;

import java.io.IOException;
import java.util.HashMap;

public class CommandResponseParserJSON extends CommandResponseParserBase {

	@Override
	public HashMap<String, Object> parse() {
		if (m_inputString == null) {
			return null;
		}
		
		try {
			HashMap<String, Object> parsed = parseProcess(m_inputString);
			if (parsed != null) {
				return parsed;
			}
		} catch (IOException e) {
			e.printStackTrace();
		}

		return null;
	}
	
	public HashMap<String, Object> parseProcess(String json) throws IOException {
		JsonFactory f = new JsonFactory();
		ObjectMapper mapper = new ObjectMapper(f);
		// The anonymous TypeReference keeps the full generic type, so readValue produces a
		// HashMap<String,Object> rather than a raw map.
		TypeReference<HashMap<String,Object>> typeRef =
		new TypeReference<HashMap<String,Object>>() {};

		return mapper.readValue(json, typeRef);
	}
}
