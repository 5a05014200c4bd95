/*
 * Base for commands that fetch a text response by HTTP GET and turn it into a key-value map.
 * Subclasses override getRequestURL, getResponseParser and postParseProcess, and run() calls them
 * in that order. The parsed map is stored before postParseProcess runs, so a subclass can inspect
 * parsedResponse() there and veto success by returning false.
 */
package com.cynovel.staroeradio.commands;

import android.util.Log;

import com.cynovel.network.Network;

import java.util.HashMap;

public class WebCommandBase  extends CommandBase {

    public WebCommandBase(CommandCallback callback) {
        super(callback);
    }

    private HashMap<String, Object> m_parsedResponse;
    public HashMap<String, Object> parsedResponse() { return m_parsedResponse; }

    protected String getRequestURL() { return null; }

    protected CommandResponseParserBase getResponseParser() {
        return new CommandResponseParserBase();
    }

    protected boolean postParseProcess() {
        return true;
    }

    @Override
    public void run() {
        String inputString = null;
        String requestURL = getRequestURL();
        Log.d(getClass().getName(), requestURL);
        try {
            inputString = Network.get(requestURL, null);
        } catch (Exception e) {
            e.printStackTrace();
        }


        if (isCancelled())
            return;

        // A request that threw or returned null goes straight to commandFailed without calling the
        // parser.
        if (inputString != null) {
            CommandResponseParserBase parser = getResponseParser();
            parser.setInputString(inputString);
            m_parsedResponse = parser.parse();
            if (postParseProcess()) {
                commandSucceded();
                return;
            }
        }

        commandFailed();
    }

}
