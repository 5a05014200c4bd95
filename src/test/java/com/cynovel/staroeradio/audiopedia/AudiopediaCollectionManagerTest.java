/*
 * Feeds canned server replies straight into the after-execution hooks of the three catalogue
 * commands, each one twice, and checks the default Realm afterwards. Projects, then rubrics, then
 * tracks must be fed in that order, because each step looks up what the previous one stored:
 * project "2" and then the rubric's local model id. Repeating each answer shows that nothing is
 * stored twice. Each stored object must also come back through the manager's lookups, and the
 * track list must tell its listener about the inserted rows exactly once.
 */
package com.cynovel.staroeradio.audiopedia;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.cynovel.staroeradio.audiopedia.models.AudiopediaTrackModel;
import com.cynovel.staroeradio.audiopedia.models.ProjectRealmModel;
import com.cynovel.staroeradio.audiopedia.models.RubrikRealmModel;
import com.cynovel.staroeradio.audiopedia.models.SuperModel;
import com.cynovel.staroeradio.network.GetProjectsCommand;
import com.cynovel.staroeradio.network.GetRubricsByProjectidCommand;
import com.cynovel.staroeradio.network.GetTracksByRubrikIdCommand;

import io.realm.OrderedCollectionChangeSet;
import io.realm.OrderedRealmCollectionChangeListener;
import io.realm.Realm;
import io.realm.RealmList;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The catalogue as the network commands hand server answers to AudiopediaCollectionManager. The
 * store lives as long as the process, so the rubric and its tracks are ones no other test uses.
 */
@RunWith(RobolectricTestRunner.class)
public class AudiopediaCollectionManagerTest {

    @Test
    public void catalogueFromServerIsStoredOnceFoundAgainAndHeard() {
        AudiopediaCollectionManager manager = AudiopediaCollectionManager.getInstance();
        Realm realm = Realm.getDefaultInstance();
        for (int i = 0; i < 2; i++) {
            // The second, identical answer must add no projects, so the list still holds 5
            // afterwards.
            new GetProjectsCommand().doSomethingAfterCommandIsExecuted(200, "{\"totalCount\":\"5\",\"Projects\":["
                    + "{\"id\":\"1\",\"name\":\"Лекториум\"},{\"id\":\"2\",\"name\":\"Репортаж\"},{\"id\":\"3\",\"name\":\"Свидетель\"},"
                    + "{\"id\":\"4\",\"name\":\"Театрология\"},{\"id\":\"5\",\"name\":\"Радиотеатр\"}]}", "");
        }
        // The projects hang under the first SuperModel in the store and keep the answer's order,
        // so index 1 is the project with id "2".
        SuperModel root = realm.where(SuperModel.class).findAll().get(0);
        assertEquals(5, root.ALL_PROJECTSLIST.size());
        ProjectRealmModel project = manager.getProjectModelFromdb(realm, "2");
        assertEquals(root.ALL_PROJECTSLIST.get(1), project);

        // Taken as a baseline because the store outlives this test, so the checks below count only
        // what this answer appends.
        int rubrics = project.rubriksList.size();
        for (int i = 0; i < 2; i++) {
            new GetRubricsByProjectidCommand("2").doSomethingAfterCommandIsExecuted(200,
                    "\"rubrics\":[{\"id\":\"9077\",\"name\":\"Seasons\"},{\"year\":\"1897\"}]", "");
        }
        // Both entries are appended once, even though the answer came twice; the second entry has
        // no id, only a year, and is stored all the same.
        assertEquals(rubrics + 2, project.rubriksList.size());
        RubrikRealmModel named = project.rubriksList.get(rubrics);
        assertEquals("9077", named.getRubrikRemoteId());
        assertEquals("1897", project.rubriksList.get(rubrics + 1).getYear());
        // The local model id differs from the remote id "9077" and is passed to the lookups as a
        // string.
        String rubrikModelId = String.valueOf(named.getModelId());
        assertEquals(named, manager.getRubrikRealmModelByModelId(realm, "2", rubrikModelId));

        // Each notification adds one entry holding the indexes of the rows it inserted.
        final List<int[]> heard = new ArrayList<>();
        named.tracksList.addChangeListener(new OrderedRealmCollectionChangeListener<RealmList<AudiopediaTrackModel>>() {
            @Override public void onChange(RealmList<AudiopediaTrackModel> list, OrderedCollectionChangeSet changeSet) {
                heard.add(changeSet.getInsertions());
            }
        });
        for (int i = 0; i < 2; i++) {
            new GetTracksByRubrikIdCommand("2", rubrikModelId, "9077", null).doSomethingAfterCommandIsExecuted(200,
                    "{\"totalCount\":2,\"sounds\":[{\"identifier\":\"501\",\"name\":\"Spring\"},{\"identifier\":\"502\",\"name\":\"Summer\"}]}", "");
        }
        // Realm change notifications are handled on the main looper, so it must run before `heard`
        // is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, heard.size());
        // A single notification with insertions 0 and 1 means the repeated answer changed nothing.
        assertArrayEquals(new int[]{0, 1}, heard.get(0));
        assertEquals(2, named.tracksList.size());
        AudiopediaTrackModel first = named.tracksList.get(0);
        assertEquals("501", manager.getTrackRealmModel(first.getModelId()).getTrackRemoteId());
        // The next track after the first in this rubric is the second entry of its track list.
        assertEquals(named.tracksList.get(1).getModelId(), manager.getNextTrackModelId(2, first.getModelId(), rubrikModelId));
    }
}
