/*
 * Loads a radio programme schedule in the background, marks the track now playing, and shows the
 * days and tracks as a list. Tapping a track starts collection playback of that track and closes
 * the activity. updateWithActivity maps the channel and starts UpdateProgramTask. The task's
 * doInBackground fills m_days through parseProgram, adding days for each playlist, and
 * onPostExecute calls update, which builds ItemTxt rows for ProgramAdapter. m_days is written on
 * the background thread and read by update on the UI thread. update needs the activity and list
 * view set by updateWithActivity first.
 */
package com.cynovel.staroeradio.misc;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;

import com.cynovel.network.Network;
import com.cynovel.staroeradio.R;
import com.cynovel.staroeradio.collection.activities.ProgramParadeActivity;
import com.cynovel.staroeradio.commands.CommandManager;
import com.cynovel.staroeradio.commands.GetPlayedTrackInfoCommand;
import com.cynovel.staroeradio.service.managers.PlaybackManager;
import com.cynovel.util.BugReporter.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.RejectedExecutionException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProgramParade {
	private ListView m_listView;
	private ProgramParadeActivity m_programActivity;
	private UpdateProgramTask m_updateTask;
	/**
	 * Kept so the click listener can map a tapped position back to its ItemTxt.
	 */
	private ProgramAdapter m_adapter = null;
	private Context activityContext;
	
	/**
	 * Server playlist id: 2 or 4 for one playlist, or 0 to load both.
	 */
	private int m_channel;
	
	/**
	 * A null value means loading failed, and update then shows the error dialog instead of the
	 * list.
	 */
	private Day[] m_days;
	private Prefs m_prefs;
	
	class Track {
		String m_name, m_startTime, m_length;
		int m_identifier;
		
		public Track(int identifier, String start, String name, String length) {
			m_identifier = identifier;
			m_startTime = start;
			m_name = name;
			m_length = length;
		}
		
		public String getName() { return m_name; }
		
		public String getStartTime() { return m_startTime; }
		
		public int getIdentifier() { return m_identifier; }
	}
	
	class Day {
		Track[] m_tracks;
		String m_date;
		/**
		 * -1 when no track of this day is playing.
		 */
		int m_playedTrackIndex;
		
		public Day(String date, Track[] tracks) {
			m_date = date;
			m_tracks = tracks;
		}
		
		public Day(String date, Track[] tracks, int playedTrackIndex) {
			m_date = date;
			m_tracks = tracks;
			m_playedTrackIndex = playedTrackIndex;
		}
		
		public String getDate() { return m_date; }
		
		public Track[] getTracks() { return m_tracks; }
		
		public int playedTrackIndex() { return m_playedTrackIndex; }
	}
	
	/**
	 * Runs the network fetch and the played-track query off the UI thread, then hands the result
	 * to update through onPostExecute.
	 */
	class UpdateProgramTask extends AsyncTask<Void, Void, Long> {
		protected Long doInBackground(Void... params) {
			// Cleared first because parseProgram appends to a non-null array, so a previous load
			// would otherwise be kept.
			m_days = null;
			try {
				if (m_channel != 0) {
					Log.i("SR", "Getting programm for: " + getStationName(m_channel));
					String program = null;
					
					// A failed fetch leaves program null, and parseProgram then returns without
					// creating days. m_days stays null, so the error dialog is shown.
					try {
						program = Network.get("http://radio-program.example:8888/get_program.php?playlist=" + m_channel, null);
					} catch (Exception e) {
						e.printStackTrace();
					}
					// Checks between the blocking steps stop a cancelled task early without
					// parsing.
					if (isCancelled()) return null;
					Log.i("SR", "Getting programm for: " + getStationName(m_channel) + (program != null ? " succeded" : " failed"));
					
					Log.i("SR", "Getting info");
					// The station list is read from the command object after sendCommand returns.
					GetPlayedTrackInfoCommand command = new GetPlayedTrackInfoCommand();
					CommandManager.sharedManager().sendCommand(command, false);
					Log.i("SR", "Getting info succeded");
					
					String stationName = getStationName(m_channel);
					if (isCancelled()) return null;
					
					List<GetPlayedTrackInfoCommand.StationInfo> infos;
					GetPlayedTrackInfoCommand.StationInfo info = null;
					if (stationName != null) {
						infos = command.stationsInfo();
						// If several entries match the name, ignoring case, the last one wins.
						for (int i = 0; i < infos.size(); ++i) {
							GetPlayedTrackInfoCommand.StationInfo stationInfo = infos.get(i);
							if (stationInfo.stationName().equalsIgnoreCase(stationName))
								info = stationInfo;
						}
					}
					if (isCancelled()) return null;
					// info may be null, in which case no track is marked as playing.
					parseProgram(program, getChannelName(m_channel), info);
				}
				else {
					Log.i("SR", "Getting all programm");
					GetPlayedTrackInfoCommand command = new GetPlayedTrackInfoCommand();
					CommandManager.sharedManager().sendCommand(command, false);
					
					String stationName1 = getStationName(2);
					String stationName2 = getStationName(4);
					if (isCancelled()) return null;
					
					List<GetPlayedTrackInfoCommand.StationInfo> infos = command.stationsInfo();
					GetPlayedTrackInfoCommand.StationInfo info1 = null;
					GetPlayedTrackInfoCommand.StationInfo info2 = null;
					for (int i = 0; i < infos.size(); ++i) {
						GetPlayedTrackInfoCommand.StationInfo stationInfo = infos.get(i);
						if (stationName1 != null && stationInfo.stationName().equalsIgnoreCase(stationName1))
							info1 = stationInfo;
						if (stationName2 != null && stationInfo.stationName().equalsIgnoreCase(stationName2))
							info2 = stationInfo;
					}
					if (isCancelled()) return null;
					
					// Here Network.get failures are not caught locally, so they reach the outer
					// catch and discard all days. Playlist 2 is parsed first, so its days come
					// before those of playlist 4.
					String program = Network.get("http://radio-program.example:8888/get_program.php?playlist=2", null);
					parseProgram(program, getChannelName(2), info1);
					program = Network.get("http://radio-program.example:8888/get_program.php?playlist=4", null);
					parseProgram(program, getChannelName(4), info2);
				}
				// An empty schedule is treated like a failure so that the error dialog appears.
				if (m_days != null && m_days.length == 0)
					m_days = null;
			} 
			catch (Exception e) {
				m_days = null;
				e.printStackTrace();
			}
			
			if (m_days != null) {
				for (Day day : m_days) {
					int tracks = 0;
					if (day.getTracks() != null) {
						tracks = day.getTracks().length;
					}
					
					Log.i("SR", "Loaded programm day: " + day.getDate() + ". tracks: " + tracks);
				}
			}
			
			return 0l;
		}
		
		protected void onPostExecute(Long result) {
			// AsyncTask normally calls onCancelled instead of this method after cancel, so this
			// check is a second guard.
			if (!isCancelled()) {
				update();
			} else {
				Log.i("SR", "Cancelling update programm task");
			}
		}
	}
	 
	public ProgramParade(Context context) {
		setActivityContext(context);
		m_prefs = Prefs.getInstance(context);
	}

	public void updateWithActivity(ProgramParadeActivity activity, int channel) {
		// Map the selected channel to the server playlist id (0 loads both playlists)
		m_channel = channel;
		if (channel == 1)
			m_channel = 4;
		else if (channel == 3)
			m_channel = 2;
		else
			m_channel = 0;
		m_programActivity = activity;
		m_listView = activity.getListView();
		
		// The indicator stays visible until update hides it.
		m_programActivity.getActivityIndicator().setVisibility(View.VISIBLE);
		try {
			m_updateTask = new UpdateProgramTask();
			m_updateTask.execute();
		} catch (RejectedExecutionException e) {
			e.printStackTrace();
			Log.i("SR", "Update programm task rejected!");
			
			// With execution rejected, update runs straight away with no days, which shows the
			// error dialog.
			m_days = null;
			update();
		}
	}
	
	public void cancelUpdate() {
		if (m_updateTask != null) {
			// Passing true may interrupt the background thread while it is blocked in a network
			// call.
			m_updateTask.cancel(true);
			Log.i("SR", "Cancelling update programm task");
		}
	}
	
	/**
	 * Must run on the UI thread. It is called from onPostExecute or from the rejection path in
	 * updateWithActivity.
	 */
	public void update() {
		m_programActivity.getActivityIndicator().setVisibility(View.INVISIBLE);
		if (m_days == null) {
			AlertDialog alertDialog = new AlertDialog.Builder(m_programActivity).create();
			alertDialog.setTitle("Программа передач.");
			alertDialog.setMessage("Произошла ошибка при получении программы передач. Пожалуйста, попробуйте позже.");
			// Dismissing the dialog with back closes the activity, since there is nothing to show.
			alertDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					m_programActivity.finish();
				}
			});
			alertDialog.show();
			return;
		}
		
		{
			// Builds a flat list: one header row per day, followed by its tracks. For example,
			// days with 3 and 2 tracks give 7 rows, with headers at positions 0 and 4.
			ArrayList<ItemTxt> arrItems = new ArrayList<ItemTxt>();
			for (int i = 0; i < m_days.length; ++i) {		
				arrItems.add(new ItemTxt(m_days[i].getDate()));
				Track[] tracks = m_days[i].getTracks();
				for (int j = 0; j < tracks.length; ++j) {
					ItemTxt item = new ItemTxt(tracks[j].getStartTime(), tracks[j].getName(), tracks[j].getIdentifier());
					// For -1, every row keeps its default of not playing.
					if (m_days[i].playedTrackIndex() != -1) {
						item.setPlaying(m_days[i].playedTrackIndex() == j);
					}
					arrItems.add(item);
				}
			}
			m_adapter = new ProgramAdapter(m_programActivity, arrItems); 
			m_listView.setAdapter(m_adapter);
			m_listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			    	ItemTxt item  = (ItemTxt)m_adapter.getItem(position);
			    	// Header rows have the flag false, so taps on them do nothing. A tap on a
			    	// track switches playback to the collection and plays that track by its
			    	// identifier.
			    	if (item.getFlagCell()) {
						Prefs.getInstance(m_programActivity).setCurrentStation(0);
						((ProgramParadeActivity)getActivityContext()).getServiceInstance().setCurrentPlaybackType(PlaybackManager.PLAYBACK_TYPE_COLLECTION);
						((ProgramParadeActivity)getActivityContext()).getServiceInstance().playCollectionTrackFromPlaylist(item.getId(), 999, 0);
						m_programActivity.finish();
					}
			    }
			});
			
			// Scrolls to the playing track only when a single day is shown. A played index of 3
			// gives position 4, because the header sits at position 0.
			if (m_days.length == 1) {
				int itemIndex = m_days[0].playedTrackIndex();
				if (itemIndex != -1) {
					// Position 0 is the day header; the first track keeps the header visible
					if (itemIndex == 0)
						itemIndex = 0;
					else
						itemIndex = itemIndex + 1;
					// The list has tracks.length + 1 rows, so tracks.length is the last valid
					// position.
					if (itemIndex > m_days[0].getTracks().length) 
						itemIndex = m_days[0].getTracks().length;
					
					m_listView.setSelection(itemIndex);
				}
			}
		}
	}
	
	/**
	 * One list row. The date constructor makes a header with mFlagCell false; the three-argument
	 * constructor makes a track row.
	 */
	public class ItemTxt{
		String mTime = null;
		String mName = null;
		String mDate = null;
		int mId = -1;
		boolean mPlaying = false;
		boolean mFlagCell = true;
	
		public ItemTxt(String date){
			mFlagCell = false;
			mDate = date;
		}
		
		public ItemTxt(String time, String name, int id){
			mTime = time;
			mName = name;
			mId = id;
		}
		
		public String getTime(){
			return mTime;
		}
		
		public String getName(){
			return mName;
		}
		
		public int getId() {
			return mId;
		}
		
		public boolean getPlaying() {
			return mPlaying;
		}
		
		public void setPlaying(boolean playing) {
			mPlaying = playing;
		}
		
		public boolean getFlagCell(){
			return mFlagCell;
		}
		
		public String getDate(){
			return mDate;
		}
	}
		
	/**
	 * getView inflates a fresh view on every call, without using convertView, and picks a track
	 * cell or a date header from getFlagCell.
	 */
	class ProgramAdapter extends BaseAdapter{
		Context mContext;
		ArrayList<ItemTxt> mArrItem;
		
		public ProgramAdapter(Context context, ArrayList<ItemTxt> arrItem) {
			mArrItem = arrItem;
			mContext = context;
		}
	
		public int getCount() {
			return mArrItem.size();
		}
	
		public Object getItem(int position) {
			return mArrItem.get(position);
		}
	
		public long getItemId(int position) {
			return position;
		}
	
		public View getView(int position, View convertView, ViewGroup parent) {
			LayoutInflater liInflater = LayoutInflater.from(mContext);
			ItemTxt item = mArrItem.get(position);
			
			if (item.getFlagCell()) {
				// The cast needs the root of this layout to be a CustomListViewCell.
				CustomListViewCell cell = (CustomListViewCell)liInflater.inflate(R.layout.custom_listview_cell, parent, false);
				cell.getDetailTextView().setText(item.getTime());
				cell.getTitleTextView().setText(item.getName());
				cell.markPlaying(item.getPlaying());
				return cell;
			}
			else{
				ProgramHeader header = new ProgramHeader(mContext);
				header.getTitleTextView().setTextColor(Color.WHITE);
				header.getTitleTextView().setText(item.getDate());
				return header;
				}
			}
	}
		
	/**
	 * Display prefix for day titles; it is empty for any other id.
	 */
	private String getChannelName(int channel) {
		if (channel == 2) 
			return "Старое радио";
		if (channel == 4) 
			return "Детское радио";
		
		return "";
	}
	
	/**
	 * Matched, ignoring case, against the station names returned by GetPlayedTrackInfoCommand.
	 * null for other ids skips the matching.
	 */
	private String getStationName(int channel) {
		if (channel == 2) 
			return "staroeradio";
		if (channel == 4) 
			return "detskoeradio";
		
		return null;
	}

	/**
	 * Expects JSON such as
	 * {"Days":[{"title":…,"tracks":[{"identifier":int,"startTime":…,"name":…,"time":…}]}]}. The
	 * parsed days are appended after any days already in m_days.
	 */
	private void parseProgram(String program, String channel, GetPlayedTrackInfoCommand.StationInfo station) {
		if (program == null) return;

		int currentTrack = -1;
		if (station != null) {
			currentTrack = station.identifier();
		}
		
		try {
			JSONArray jsonDays = new JSONObject(program).getJSONArray("Days");
			
			int begin = 0;
			if (m_days == null) {
				m_days = new Day[jsonDays.length()];
				
			} else {
				// When appending, 3 old days plus 2 new ones give an array of 5, and the new days
				// are placed at indices 3 and 4.
				Day[] old = m_days.clone();
				begin = old.length;
				m_days = new Day[jsonDays.length() + old.length];
				for (int i = 0; i < old.length; ++i) {
					m_days[i] = old[i];
				}
			}
			
			if (jsonDays != null) {
				for (int i = 0; i < jsonDays.length(); ++i) {
					JSONObject jsonDay = jsonDays.getJSONObject(i);
					
					String dayTitle = jsonDay.getString("title");
					
					JSONArray jsonTracks = jsonDay.getJSONArray("tracks");
					
					int playedTrackIndex = -1;
					Track[] tracks = new Track[jsonTracks.length()];
					for (int j = 0; j < jsonTracks.length(); ++j) {
						JSONObject jsonTrack = jsonTracks.getJSONObject(j);
						tracks[j] = new Track(jsonTrack.getInt("identifier"), jsonTrack.getString("startTime"), jsonTrack.getString("name"), jsonTrack.getString("time"));
						
						if (currentTrack != -1) {
							// Only the first day of each playlist (i == 0) can get a played index.
							// If the identifier repeats, the last j wins.
							if (i==0 && currentTrack == jsonTrack.getInt("identifier")) {
								playedTrackIndex = j;
							}
						}
					}
					
					// The title gets the channel name as a prefix, so days from both playlists can
					// be told apart in one list.
					Day day = new Day(channel + " - " + dayTitle, tracks, playedTrackIndex);
					m_days[begin + i] = day;
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
			// Any parse error throws away every day loaded so far, including those of a playlist
			// parsed earlier.
			m_days = null;
		} catch (Exception e) {
			e.printStackTrace();
			m_days = null;
		}
	}

	/**
	 * The click listener casts this to ProgramParadeActivity, so the context passed to the
	 * constructor must be that activity.
	 */
	public Context getActivityContext() {
		return activityContext;
	}

	public void setActivityContext(Context activityContext) {
		this.activityContext = activityContext;
	}


}
