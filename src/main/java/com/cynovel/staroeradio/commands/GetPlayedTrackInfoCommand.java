/*
 * Fetches the current-track XML from a fixed server address and turns it into a list of
 * per-station records. run() downloads the text through Network.get and returns quietly if the
 * command was cancelled in the meantime. Otherwise it reports success or failure from parse().
 * parse() walks the children of the document's first node and keeps only elements whose tag
 * matches one of the first four entries of Prefs.STATIONS_IDS. It fills a StationInfo from each
 * kept element's name, time, start and id children, and the resulting list is read back through
 * stationsInfo().
 */
package com.cynovel.staroeradio.commands;

import android.util.Log;

import com.cynovel.network.Network;
import com.cynovel.staroeradio.misc.Prefs;

import java.io.ByteArrayInputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class GetPlayedTrackInfoCommand extends CommandBase {
    private static final String GET_PLAYED_TRACK_INFO_URL = "http://server.example:8888/getcurrentinfo.php";
    private static final String TIME_FORMAT = "HH:mm:ss";
    private static final String STARTED_FOMAT = "yyyy-MM-dd HH:mm:ss";
    public static final String DATE_FOMAT = "EEE, dd MMM yyyy HH:mm:ss 'GMT'";
    private static final String STATION_INFO_ATTRIBUTE_ID = "id";

    /**
     * Mutable record for one station's entry. It is an inner, non-static class, so each instance
     * is tied to the command that created it.
     */
    public class StationInfo {
        private String m_stationName;
        public String stationName() { return m_stationName; }
        public void setStationName(String name) { m_stationName = name; }

        private int m_identifier;
        public int identifier() { return m_identifier; }
        public void setIdentifier(int identifier) { m_identifier = identifier; }

        private String m_file;
        public String file() {return m_file; }
        public void setFile(String file) { m_file = file; }

        private String m_name;
        public String name() { return m_name; }
        public void setName(String name) { m_name = name; }

        /**
         * Track length in milliseconds, taken from the time element read as a UTC time of day.
         */
        private long m_duration;
        public long duration() { return m_duration; }
        public void setDuration(long duration) { m_duration = duration; }

        /**
         * Epoch milliseconds from the start element. Its formatter has no time zone set, so the
         * device's default zone applies.
         */
        private long m_startTime;
        public long startTime() { return m_startTime; }
        public void setStartTime(long startTime) { m_startTime = startTime; }
    }

    /**
     * Stays null until a response is read as XML, and is then replaced by a fresh list on each
     * parse. If an exception hits partway through the loop, the list keeps the entries added
     * before it.
     */
    private List<StationInfo> m_infos;
    public List<StationInfo> stationsInfo() { return m_infos; }

    private String m_stationName;

    public GetPlayedTrackInfoCommand(String stationName) {
        m_stationName = stationName;
    }

    public GetPlayedTrackInfoCommand() {
        m_stationName = null;
    }

    /**
     * Returns false for null input, when no parser can be built, or when anything throws while
     * reading. A missing text child (getFirstChild() returning null), an unparseable time or date,
     * and a non-numeric id all land in the catch and fail the whole parse.
     */
    private boolean parse(String inputString) {
        if (inputString == null) return false;
        DocumentBuilder dbuilder = null;
        try {
            DocumentBuilderFactory dbfactory = DocumentBuilderFactory.newInstance();
            try {
                // refuse DTDs so the response can't pull in external entities
                dbfactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            } catch (ParserConfigurationException e) {
                // the platform parser doesn't support this feature
            }
            dbuilder = dbfactory.newDocumentBuilder();
        } catch (ParserConfigurationException e) {
            e.printStackTrace();
        }
        if (dbuilder == null) return false;

        // A "time" value is read as a time of day on the epoch day in UTC, so "00:03:15" gives
        // 195000 ms.
        SimpleDateFormat dateTimeFormatter = new SimpleDateFormat(TIME_FORMAT);
        dateTimeFormatter.setTimeZone(TimeZone.getTimeZone("UTC"));
        SimpleDateFormat dateFormatter = new SimpleDateFormat(STARTED_FOMAT);
        SimpleDateFormat browserFormatter = new SimpleDateFormat(DATE_FOMAT , Locale.UK);

        try {
            // getBytes() uses the platform default charset. Station elements must be direct
            // children of the document's first child, which is the root element unless a comment
            // or processing instruction comes before it.
            NodeList nl = dbuilder.parse(new ByteArrayInputStream(inputString.getBytes())).getFirstChild().getChildNodes();
            m_infos = new ArrayList<StationInfo>();
            for (int i = 0; i < nl.getLength(); i++) {
                Node node = nl.item(i);
                if (node.getNodeType() == Node.ELEMENT_NODE) {
                    String nodeName = node.getNodeName();
                    // Only the first four entries of Prefs.STATIONS_IDS are compared against the
                    // element's tag.
                    for (int j = 0; j < 4; j++) {
                        if (Prefs.STATIONS_IDS[j].equals(nodeName)) {
                            NodeList infoNodes = node.getChildNodes();
                            StationInfo stationInfo = new StationInfo();
                            stationInfo.setStationName(nodeName);
                            for (int k = 0; k < infoNodes.getLength(); k++) {
                                Node infoNode = infoNodes.item(k);
                                if (infoNode.getNodeType() == Node.ELEMENT_NODE) {
                                    String infoNodeName = infoNode.getNodeName();
                                    // Unknown child elements are ignored. If a child appears
                                    // twice, the later value overwrites the earlier one.
                                    if ("name".equals(infoNodeName)) {
                                        stationInfo.setName(infoNode.getFirstChild().getNodeValue());
                                    } else if ("time".equals(infoNodeName)) {
                                        stationInfo.setDuration(dateTimeFormatter.parse(infoNode.getFirstChild().getNodeValue()).getTime());
                                    } else if ("start".equals(infoNodeName)) {
                                        stationInfo.setStartTime(dateFormatter.parse(infoNode.getFirstChild().getNodeValue()).getTime());
                                    } else if (infoNodeName.equals(STATION_INFO_ATTRIBUTE_ID)) {
                                        stationInfo.setIdentifier(Integer.parseInt(infoNode.getFirstChild().getNodeValue()));
                                    }
                                }
                            }
                            // Added even when some children were absent, leaving those fields null
                            // or zero.
                            m_infos.add(stationInfo);
                        }
                    }
                }
            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    @Override
    public void run() {
        // Stays null if the request throws, and parse() then turns that into a failure.
        String inputString = null;
        try {
            inputString = Network.get(getRequestURL(), null);
        } catch (Exception e) {
            e.printStackTrace();
            Log.w("SR", "GetPlayedTrackInfoCommand>>> error " + e.getLocalizedMessage());
        }

        // A cancelled command reports neither success nor failure.
        if (isCancelled())
            return;

        if (parse(inputString)) {
            commandSucceded();
        } else {
            commandFailed();
        }
    }

    /**
     * Subclasses can override this to query a different address.
     */
    protected String getRequestURL() {
        return GET_PLAYED_TRACK_INFO_URL;
    }

}
