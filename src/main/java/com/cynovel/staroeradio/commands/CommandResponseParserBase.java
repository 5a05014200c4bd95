/*
 * Holds the raw response text; parse returns null here, so actual parsing comes from an overriding
 * parse such as the JSON one.
 */
package com.cynovel.staroeradio.commands;

import java.util.HashMap;

public class CommandResponseParserBase {
	
	protected String m_inputString;
	
	public void setInputString(String inputString) {
		m_inputString = inputString;
	}
	
	public HashMap<String, Object> parse() {
		return null;
	}
}
