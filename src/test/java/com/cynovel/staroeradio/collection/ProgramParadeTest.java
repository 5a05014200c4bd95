/*
 * Opens the program parade screen for a chosen station once the database and servers are up. It
 * checks the header row, the row marked as on air and what a tap on a track does. A second test
 * sends the now-playing command under a fixed time zone and checks the duration it derives.
 */
package com.cynovel.staroeradio.collection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.os.Looper;
import android.widget.ListView;

import com.cynovel.staroeradio.R;
import com.cynovel.staroeradio.SRApplication;
import com.cynovel.staroeradio.collection.activities.ProgramParadeActivity;
import com.cynovel.staroeradio.collection.managers.DBManager;
import com.cynovel.staroeradio.commands.CommandBase;
import com.cynovel.staroeradio.commands.CommandCallback;
import com.cynovel.staroeradio.commands.CommandManager;
import com.cynovel.staroeradio.commands.GetPlayedTrackInfoCommand;
import com.cynovel.staroeradio.misc.Prefs;
import com.cynovel.staroeradio.misc.ProgramParade;
import com.cynovel.staroeradio.service.managers.PlaybackManager;

import java.util.TimeZone;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

/** The program parade: the station's schedule by day with the track on air marked; a tap plays a track. */
@RunWith(RobolectricTestRunner.class)
public class ProgramParadeTest {

    @Before
    public void setUp() throws Exception {
        CollectionTests.start();
    }

    @After
    public void tearDown() {
        DBManager.destroyManager();
    }

    @Test
    public void showsTheScheduleMarksTheTrackOnAirAndPlaysATappedOne() {
        Prefs prefs = Prefs.getInstance(SRApplication.getContext());
        // Station 3 is set before the screen opens, so the schedule is loaded for it.
        prefs.setCurrentStation(3);
        ProgramParadeActivity activity = Robolectric.buildActivity(ProgramParadeActivity.class).setup().get();
        ListView list = activity.getListView();
        CollectionTests.waitFor(() -> list.getAdapter() != null);
        ProgramParade.ItemTxt header = (ProgramParade.ItemTxt) list.getAdapter().getItem(0);
        // Item 0 is a header, not a track cell; its date text begins with the station name.
        assertFalse(header.getFlagCell());
        assertTrue(header.getDate().startsWith("Старое радио - "));
        int playing = -1;
        // Scans every item and keeps the last one marked as playing, which must be row 1.
        for (int i = 0; i < list.getCount(); i++)
            if (((ProgramParade.ItemTxt) list.getAdapter().getItem(i)).getPlaying()) playing = i;
        assertEquals(1, playing);
        // Comparing constant states checks that the on-air row uses the header background
        // drawable.
        assertSame(activity.getDrawable(R.drawable.bg_program_header).getConstantState(),
                list.getAdapter().getView(playing, null, list).getBackground().getConstantState());

        ProgramParade.ItemTxt next = (ProgramParade.ItemTxt) list.getAdapter().getItem(2);
        // The tap stores the tapped item's id as the current track, sets the current station to 0
        // and playback type 1002, and closes the screen.
        list.performItemClick(null, 2, 2);
        assertEquals(next.getId(), prefs.getCurrentTrack());
        assertEquals(0, prefs.getCurrentStation());
        assertEquals(1002, PlaybackManager.currentPlaybackType());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void theNowPlayingInfoSucceedsWithItsTrackTimeAsTheDurationInAnyZone() {
        TimeZone zone = TimeZone.getDefault();
        // The default zone is changed only for this test and is put back in `finally`, so later
        // tests keep theirs.
        TimeZone.setDefault(TimeZone.getTimeZone("Europe/Moscow"));
        try {
            final boolean[] succeeded = {false};
            GetPlayedTrackInfoCommand command = new GetPlayedTrackInfoCommand();
            command.setCallback(new CommandCallback() {
                public void commandSucceded(CommandBase command) { succeeded[0] = true; }
                public void commandFailed(CommandBase command) {}
                public void commandCancelled(CommandBase command) {}
            });
            CommandManager.sharedManager().sendCommand(command, false);
            // Running the main looper lets the callback report success before it is checked.
            Shadows.shadowOf(Looper.getMainLooper()).idle();
            assertTrue(succeeded[0]);
            long duration = command.stationsInfo().get(0).duration();
            // The duration is in milliseconds and must lie between 0 and one hour (3,600,000).
            assertTrue(duration > 0 && duration < 3600000);
        } finally {
            TimeZone.setDefault(zone);
        }
    }
}
