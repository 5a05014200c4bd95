/*
 * Fetches the current track info for four stations from an info server, parses it from XML and
 * schedules the next fetch for when the earliest-ending track should finish. init starts the first
 * fetch on an InformerUpdateThread. The thread downloads and parses into mStationValues under the
 * object lock, then posts the server time (0 on failure) to InformerUpdateThreadHandler. The
 * handler notifies the listener and calls sheduleUpdate to post the next fetch, so each fetch
 * leads to the next. destroy sets mDestroyed and removes the posted fetch, which ends that loop.
 */
package com.cynovel.staroeradio.misc;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;

import com.cynovel.network.Network;
import com.cynovel.staroeradio.views.EllipsizingTextView;
import com.cynovel.util.BugReporter.Log;

import java.io.ByteArrayInputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

// Информер дает информацию.
public class Informer {

	// Слушатель
	public interface InformerListener {
		/**
		 * Called after a fetch whose XML parsed and whose Date header was read, or by
		 * updateIfNeeded when the last fetch went that way; updateFailed covers every other case.
		 */
		public void updateSucceded();
		public void updateFailed();
	}
    /**
     * Pattern for the HTTP Date response header; it is used with Locale.UK so day and month names
     * parse as English, and with the GMT zone.
     */
    public static final String DATE_FOMAT = "EEE, dd MMM yyyy HH:mm:ss 'GMT'";
	
	// Компонент для вывода информации
	private EllipsizingTextView mTextView;
	// Задача, которая внесена в расписание.
	private Runnable m_sheduledUpdate = null;
	// Хандлер; создается при первом запуске расписания.
	private Handler m_handler = null;
	// слушатель.
	private InformerListener m_listener;
	// Хандлер для задачи обновления.
	private InformerUpdateThreadHandler m_updateInfoThreadHandler = new InformerUpdateThreadHandler();
	
	// текущая информация, полученная с сервера.
	private Info[] mStationValues = null;
	
        // Время обновления.
        private long mUpdateTime = 0;
        // Результат последнего обновления; после destroy результаты не принимаются.
        private boolean mLastUpdateSucceded = false;
        /**
         * Set by destroy and never cleared; once it is true the handler drops fetch results, so
         * nothing more is scheduled.
         */
        private boolean mDestroyed = false;
            
    /**
     * Stays null if parser setup fails, and then updateValues always returns false.
     */
    DocumentBuilder mDomBuilder = null;
	
	private static final String LOG_TAG = "INFORMER";
    private static final String TIME_FORMAT = "HH:mm:ss";
    private static final String STARTED_FOMAT = "yyyy-MM-dd HH:mm:ss";
	/**
	 * Retry delay used when a fetch fails, or when the earliest track end is already behind server
	 * time.
	 */
	private static final long UPDATE_ERROR_TRY_INTERVAL = 10 * 1000; // 10 sec
    /**
     * Built once in the constructor and shared by the fetch thread and the parser: mTimeFormatter
     * reads durations, mStartedFormatter reads start times and mDateFormatter reads the Date
     * header.
     */
    private SimpleDateFormat mTimeFormatter = null;
    private SimpleDateFormat mStartedFormatter = null;
    private SimpleDateFormat mDateFormatter = null;
    /**
     * The last Informer constructed; getInstance returns null before the first one exists.
     */
    private static Informer mInstance;
	/**
	 * One station's current track. The defaults stand for missing data: an empty name, zero start
	 * and duration, and identifier -1. Start and duration are in milliseconds.
	 */
	public class Info {
		String mName = "";
		long mStarted = 0;
		long mDuration = 0;
        long mIdentifier = -1;
        public long getIdentifier() {
            return mIdentifier;
        }
        public long getDuration() {
            return mDuration;
        }
        public String getName() {
            return mName;
        }
	}

	public Informer( Context context ) {
		mTextView = null;
		
		try {
			mDomBuilder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
		}
		
        mTimeFormatter = new SimpleDateFormat(TIME_FORMAT);
        mStartedFormatter = new SimpleDateFormat(STARTED_FOMAT);
        mDateFormatter = new SimpleDateFormat(DATE_FOMAT, Locale.UK);
        // A duration parsed in GMT comes straight out as milliseconds, because the epoch is
        // midnight GMT: 00:03:25 gives 205000.
        mTimeFormatter.setTimeZone( TimeZone.getTimeZone("GMT") );
        // Start times in the feed are clock times in GMT+04; the fixed zone puts them on the same
        // epoch scale as the server Date.
        mStartedFormatter.setTimeZone( TimeZone.getTimeZone("GMT+04") );
        mDateFormatter.setTimeZone( TimeZone.getTimeZone("GMT") );
        
        mInstance = this;
	}
	
    static public Informer getInstance() {
        return mInstance;
    }
    
	// Остановка информера
	public void stop() {
		// Only clears the display; the fetch schedule keeps running until destroy.
		if ( mTextView != null ) {
			mTextView.setText("");
		}
	}
	public void setListener( InformerListener listener ) {
		m_listener = listener;
	}

    /**
     * The index is a station slot from 0 to 3 in Prefs.STATIONS_IDS order. Returns null before the
     * first fetch, or for an index at or past the array length. It is synchronized so it never
     * sees the array while updateValues refills it.
     */
    public synchronized String getCurrentTrackName( int index ) {
        if ( mStationValues != null && mStationValues.length > index ) {
            return mStationValues[index].mName;
        } else {
            return null;
        }
    }

    /**
     * Returns the stored Info itself; a later fetch replaces it with a new object rather than
     * changing it.
     */
    public synchronized Info getCurrentTrackInfo( int index ) {
        if ( mStationValues != null && mStationValues.length > index ) {
            return mStationValues[index];
        } else {
            return null;
        }
    }
	// Запуск информера.
	public void init( EllipsizingTextView ellipsizedView ) {
		
		mTextView = ellipsizedView;
		if ( mTextView != null ) {
			mTextView.setText("");
		}
			
        // The first fetch starts at once; later fetches are posted by sheduleUpdate.
        updateInfos();
	}
	
	public void destroy() {
        // Cancels the posted update. A fetch already running still delivers its result, which is
        // then ignored.
        mDestroyed = true;
        if ( m_handler != null ) {
    		if ( m_sheduledUpdate != null ) {
    			m_handler.removeCallbacks( m_sheduledUpdate );
    		}
        }
	}
	
	// Сообщает слушателю о результате последнего обновления.
    public synchronized void updateIfNeeded() {
            // Starts no fetch. Reports the result of the last fetch.
            updateCompleted( mLastUpdateSucceded );
    }

    /**
     * Each call starts a new thread; the result comes back through a message to
     * m_updateInfoThreadHandler.
     */
    private void updateInfos() {
        InformerUpdateThread thread = new InformerUpdateThread();
        thread.setHandler(m_updateInfoThreadHandler);
        thread.start();
    }
	
	// Планирование следующего обновления.
    public synchronized void sheduleUpdate( long serverTime ) {
        Log.d(LOG_TAG, "server time: " + getFormattedTime(serverTime));
        Log.d(LOG_TAG, "device time: " + getFormattedTime(System.currentTimeMillis()));
        long currentTime = System.currentTimeMillis();
        // Пытаемся найти самое ранее время обновления.
        boolean successUpdated = false;
        // A serverTime of 0 means the fetch failed. Otherwise the next fetch is timed to the
        // earliest track end, and entries whose start plus duration is 0 (the defaults) are
        // skipped.
        if (serverTime != 0 && mStationValues != null) {
                Log.i(LOG_TAG, "update completed time: " + getFormattedTime(currentTime));

                long min = Long.MAX_VALUE;
                for (Info info: mStationValues) {
                        long end = info.mStarted + info.mDuration;
                        if (end != 0 && end < min) {
                                min = end;
                        }
                }
                if (min != Long.MAX_VALUE){
                        successUpdated = true;
                        // The wait is measured against server time and then added to the device
                        // clock, so a skewed device clock does not shift it. Example: earliest end
                        // 12:03:25 and server time 12:02:00 give a diff of 85000 ms, so the next
                        // fetch comes in 85 s.
                        long diff = min - serverTime;
                        // A negative diff means a track should already have ended, so the fetch is
                        // retried after 10 s.
                        if (diff < 0) {
                                mUpdateTime = currentTime + UPDATE_ERROR_TRY_INTERVAL;
                        } else {
                                mUpdateTime = currentTime +  diff;
                        }
                }
        } else {
                Log.i(LOG_TAG, "update failed at time: " + getFormattedTime(currentTime));
        }
        
        // Covers a failed fetch, and also a fetch where no entry had a nonzero end.
        if ( !successUpdated ) {
                mUpdateTime = currentTime + UPDATE_ERROR_TRY_INTERVAL;
        }

        Log.i(LOG_TAG, "Schedule next update at: " + getFormattedTime(mUpdateTime));
        
        // Replaced on every call, so destroy removes the latest posted fetch.
        m_sheduledUpdate = new Runnable() {
            public void run() {updateInfos();}
        };

        // Created lazily on the thread running sheduleUpdate, which in the normal loop is the
        // thread of InformerUpdateThreadHandler; Handler() needs a Looper on that thread.
        if ( m_handler == null ) {
                m_handler = new Handler();
        }
        // The delay is either the 10 s retry or the non-negative diff.
        m_handler.postDelayed(m_sheduledUpdate, mUpdateTime - currentTime);
    }
	
	// Обработка результата потока обновления.
	private class InformerUpdateThreadHandler extends Handler {
		/**
		 * Sent for every fetch, failed or not; the Long in obj carries the outcome, with 0 meaning
		 * failure.
		 */
		static public final int INFORMER_UPDATE_THREAD_MESSAGE_SUCCEDED = 1;
		
		@Override
		public void handleMessage(Message msg) {
			Long serverTime = (Long) msg.obj;
			// After destroy, results are dropped and nothing is rescheduled, so the fetch loop
			// stops here.
			if ( msg.what == INFORMER_UPDATE_THREAD_MESSAGE_SUCCEDED && !mDestroyed ) {
				// Kept for updateIfNeeded.
				mLastUpdateSucceded = serverTime != 0;
				updateCompleted( serverTime != 0 );
				sheduleUpdate( serverTime );
			}
		}
	};
	
	// Внутренний класс для реализации асинхронного обновления.
	private class InformerUpdateThread extends Thread {
		
		private InformerUpdateThreadHandler m_handler;
		
		public void setHandler( InformerUpdateThreadHandler handler ) {
			m_handler = handler;
		}
		
		@Override
		public void run() {
			
			long serverTime = 0;
                        String resultStr = null;
			try {
                            Map<String, String> header = new HashMap<String, String>();
                            resultStr = Network.get( "http://info.example:8888/getcurrentinfo.php", header);
                            // Takes the response Date header as server time. Any failure,
                            // including a missing header, resets both values to their failure
                            // settings.
                            serverTime = mDateFormatter.parse(header.get("Date")).getTime();
                            Log.i(LOG_TAG, "Update current info");
			} catch (Exception e ) {
                            e.printStackTrace();
                            resultStr = null;
                            serverTime = 0;
			}
			
			// Runs even when the download failed, so the array is reset to blank entries and
			// readers never see old tracks.
			boolean succeeded = updateValues( resultStr );
			
			long msgParam = 0;
			// Server time is passed on only when parsing also succeeded; otherwise 0 signals
			// failure.
			if ( succeeded ) {
				msgParam = serverTime;
			}

			// The message is always sent, so the handler schedules a next fetch or a retry after
			// every attempt.
			Message msg = m_handler.obtainMessage( InformerUpdateThreadHandler.INFORMER_UPDATE_THREAD_MESSAGE_SUCCEDED, 
					Long.valueOf( msgParam ) ); 

			msg.sendToTarget();
		}
	}

	// Обновление информации.
	class UpdateTask extends AsyncTask<Void, Void, Long> {

		/**
		 * Same fetch and parse as InformerUpdateThread, but run through AsyncTask. The server time
		 * comes back as the task result, and onPostExecute reports it and schedules the next
		 * fetch.
		 */
		@Override
		protected Long doInBackground(Void... params) {
			
			long serverTime = 0;
            String resultStr = null;
	        try {
	            Map<String, String> header = new HashMap<String, String>();
	            resultStr = Network.get( "http://info.example:8888/getcurrentinfo.php", header);
	            serverTime = mDateFormatter.parse(header.get("Date")).getTime();
                Log.i(LOG_TAG, "Update current info");
	        } catch (Exception e ) {
	            e.printStackTrace();
	            resultStr = null;
	            serverTime = 0;
	        }
			
	        boolean succeeded = updateValues( resultStr );
			
			long result = 0;
			if ( succeeded ) {
				result = serverTime;
			}

			return Long.valueOf( result );
		}
		
		@Override
		protected void onPostExecute( Long result) {
			updateCompleted( result != 0 );
			sheduleUpdate( result );
		}
	}

        
        // Обновление значений. Формат XML.
        // Если параметр null, возвращаем false.
        private synchronized boolean updateValues(String newxml) {

            // Создаем значения по умолчанию.
            // Пустые строки для значений, нулевое время - для времени начала и длительности
            mStationValues = new Info[ 4 ];
            // The array is replaced before any check, so every failure path leaves four blank
            // entries.
            for( int i = 0; i < 4; i ++ ) {
                mStationValues[ i ] = new Info();
            }

            if (mDomBuilder == null) {
                    return false;
            }

            if (newxml == null) {
                    return false;
            }

            Document dom = null;
            try {
                    ByteArrayInputStream param = new ByteArrayInputStream(newxml.getBytes());
                    dom = mDomBuilder.parse(param);

                    // Stations are the child elements of the document's first node. Each tag name
                    // is matched against Prefs.STATIONS_IDS[0..3], and the matching j is the slot
                    // index.
                    Node root = dom.getFirstChild();
                    NodeList list = root.getChildNodes();

                    for( int i = 0; i < list.getLength(); i++ ) {

                            Node n = list.item(i);
                            if ( n.getNodeType() == Node.ELEMENT_NODE ) {

                                    String id = n.getNodeName();

                                    for( int j = 0; j < 4; j++ ) {

                                            if ( Prefs.STATIONS_IDS[ j ].equals( id ) ) {

                                                    NodeList l = n.getChildNodes();
                                                    // Each station gets a new Info. Unknown child tags
                                                    // are ignored, and missing ones keep their defaults.
                                                    Info values = new Info();

                                                    for( int k = 0; k < l.getLength(); k ++ ) {

                                                            Node child = l.item( k );
                                                            if ( child.getNodeType() == Node.ELEMENT_NODE ) {

                                                                    String name = child.getNodeName();
                                                                    if ( "name".equals( name ) ){
                                                                            values.mName = child.getFirstChild().getNodeValue();
                                                                    } else if ( "time".equals( name ) ){
                                                                        // The track length: read in GMT, 00:03:25 becomes
                                                                        // 205000 ms.
                                                                        Date time = mTimeFormatter.parse(child.getFirstChild().getNodeValue());
                                                                        values.mDuration = time.getTime();
                                                                    } else if ( "start".equals( name ) ){
                                                                        // A full date-time; added to mDuration, it gives the
                                                                        // track end used by sheduleUpdate.
                                                                        Date time = mStartedFormatter.parse(child.getFirstChild().getNodeValue());
                                                                        values.mStarted = time.getTime();
                                                                    } else if ( "id".equals( name ) ){
                                                                        values.mIdentifier = Integer.parseInt( child.getFirstChild().getNodeValue() );
                                                                    }
                                                            }
                                                    }
                                                    mStationValues[ j ] = values;
                                            }
                                    }
                            }
                    }
            } catch (Exception e) {
                    // Any parse error returns false, including an element with no text child;
                    // slots already filled keep their new values.
                    e.printStackTrace();
                    return false;
            }
            return true;
        }

    /**
     * Returns the attribute maps of the direct child elements with the given tag. The list is
     * empty if none match.
     */
    public static List<Map<String, String>> getNodeChild(Node parent, String name) {
        List<Map<String, String>> list = new ArrayList<Map<String, String>>();
        NodeList nl = parent.getChildNodes();

        if (nl == null)
            return list;

        for (int i = 0; i < nl.getLength(); i++) {
            Node n = nl.item(i);
            if (n.getNodeType() == Node.ELEMENT_NODE && name.equals(n.getNodeName())) {
                list.add(getNodeAttr(n));
            }
        }

        return list;
    }

    /**
     * Maps each attribute name to its value; a null node gives an empty map.
     */
    public static Map<String, String> getNodeAttr(Node node) {
        Map<String, String> map = new HashMap<String, String>();

        if (node == null)
            return map;

        NamedNodeMap attrs = node.getAttributes();

        for (int i = 0; i < attrs.getLength(); i++) {
            Node n = attrs.item(i);

            String name = n.getNodeName();

            if (name != null) {
                map.put(name, n.getNodeValue());
            }
        }
        return map;
    }

	// Обновление завершено.
	private void updateCompleted( boolean succeded ) {

		// Success needs both the flag and a station array; the array exists after any updateValues
		// call.
		if (mStationValues != null && succeded  ) {
			updateSucceded();
		} else {
			updateFailed();
		}
	}
	
	private void updateSucceded() {
		if ( m_listener != null ) {
			m_listener.updateSucceded();
		}
	}
	private void updateFailed( ) {
		if ( m_listener != null ) {
			m_listener.updateFailed();
		}
	}
        
        /**
         * Used only for log output, formatted in the device's default zone with a 12-hour hour
         * field.
         */
        private String getFormattedTime(long time){
                Calendar cal = Calendar.getInstance();
                cal.setTimeInMillis(time);
                SimpleDateFormat formatter = new SimpleDateFormat("dd/MM/yyyy hh:mm:ss.SSS");
                return formatter.format(cal.getTime());
        }
}
