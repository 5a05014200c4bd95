/*
 * Runs the audiopedia screen against local stub servers, which are started once for the class,
 * with Start.network(true) called before each test. The helpers find the current fragment page,
 * its RecyclerViews and titles. They scroll a row into view so its holder exists, and until()
 * polls while the network thread and main looper run. The tests walk from projects to rubrics to
 * tracks and check paged loading, playback through the bound SRPlayerService, and the back stack
 * across closing and recreation. They also check that answers arriving after a page was left, or
 * answers that cannot be mapped, do not reach the pages.
 */
package com.cynovel.staroeradio.audiopedia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.cynovel.staroeradio.R;
import com.cynovel.staroeradio.Start;
import com.cynovel.staroeradio.network.CommandManager;
import com.cynovel.staroeradio.network.GetRubricsByProjectidCommand;
import com.cynovel.staroeradio.network.GetTracksByRubrikIdCommand;
import com.cynovel.staroeradio.player.BaseStreamPlayer;
import com.cynovel.staroeradio.service.SRPlayerService;

import java.time.Duration;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/** The audiopedia pages against the local catalogue and media server, with the service bound as Start binds it. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Start.HostContext.class, qualifiers = "w360dp-h640dp-normal-port-mdpi")
public class AudiopediaActivityTest {

    @BeforeClass
    public static void servers() throws Exception {
        stubserver.LocalServers.start();
    }

    @Before
    public void wifi() {
        Start.network(true);
    }

    /** Lets the network thread and the main looper run until the condition holds. */
    static void until(BooleanSupplier condition) throws Exception {
        // Runs at most 300 rounds. Each round sleeps 50 ms for the network thread and moves the
        // looper clock 250 ms, so delayed posts also run. The final assert fails the test if the
        // condition never held.
        for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
        }
        assertTrue(condition.getAsBoolean());
    }

    static View page(Activity activity) {
        // Every page is the fragment in fragment_frame, so the helpers look up views inside it
        // rather than in the whole activity.
        return activity.getFragmentManager().findFragmentById(R.id.fragment_frame).getView();
    }

    static RecyclerView list(Activity activity, int id) {
        return (RecyclerView) page(activity).findViewById(id);
    }

    static String text(Activity activity, int id) {
        return ((TextView) page(activity).findViewById(id)).getText().toString();
    }

    static String row(RecyclerView list, int position) {
        // Scrolling and idling lay out the row, because findViewHolderForAdapterPosition returns
        // null for a row that is not bound.
        list.scrollToPosition(position);
        shadowOf(Looper.getMainLooper()).idle();
        return ((TextView) list.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.title)).getText().toString();
    }

    static void tap(RecyclerView list, int position) {
        // row() is called here only for its scroll. After the click, the idle runs the fragment
        // transaction that opens the next page.
        row(list, position);
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static int count(RecyclerView list) {
        // A list without an adapter counts as empty, so until() can poll before the first load
        // arrives.
        return list.getAdapter() == null ? 0 : list.getAdapter().getItemCount();
    }

    static ActivityController<AudiopediaActivity> open() {
        return Robolectric.buildActivity(AudiopediaActivity.class).setup();
    }

    /** Opens the first project, then its rubric at rubricPosition, and waits for its tracks. */
    static RecyclerView openRubric(Activity activity, int rubricPosition, int tracks) throws Exception {
        RecyclerView projects = list(activity, R.id.projects_list_recyclerview);
        // On the stub server there are 5 projects and the first project has 3 rubrics. The track
        // count differs per rubric, so the caller passes it.
        until(() -> count(projects) == 5);
        tap(projects, 0);
        RecyclerView rubrics = list(activity, R.id.rubriks_list_recyclerview);
        until(() -> count(rubrics) == 3);
        tap(rubrics, rubricPosition);
        RecyclerView list = list(activity, R.id.tracks_list_recyclerview);
        until(() -> count(list) == tracks);
        return list;
    }

    static int playerSeconds(SRPlayerService service) {
        BaseStreamPlayer player = service.getmStreamPlayerInstance();
        // Returns -1 while the service has no player, so until() keeps waiting. getDuration is in
        // milliseconds.
        return player == null ? -1 : player.getDuration() / 1000;
    }

    @Test
    public void projectsRubricsPagedTracksAndPlay() throws Exception {
        Activity activity = open().get();
        RecyclerView tracks = openRubric(activity, 0, 30);
        // A named rubric shows its name, a year rubric its year
        RecyclerView rubrics = (RecyclerView) activity.findViewById(R.id.rubriks_list_recyclerview);
        assertEquals("История театра", row(rubrics, 0));
        assertEquals("1975", row(rubrics, 2));
        assertEquals("История театра", text(activity, R.id.tracks_from_rubriks_page_title));
        // The end of the list asks for the next page at offset 30: the rubric's last 5, each once
        row(tracks, 29);
        until(() -> count(tracks) == 35);
        // Row 29 keeps its title and row 30 is the first row of the new page, so the appended
        // tracks follow the first page.
        assertEquals("Лекция 30. Бертольт Брехт", row(tracks, 29));
        assertEquals("Лекция 31. Театр абсурда", row(tracks, 30));

        SRPlayerService service = ((AudiopediaActivity) activity).getServiceInstance();
        service.setCurrentPlaybackType(100500);
        // Row 30 comes from the second page, so playback starts from a track that was loaded
        // later.
        tap(tracks, 30);
        // The player reads the MP3 of site lektorium, id 5031, from the media server: 2710 s long
        until(() -> Math.abs(playerSeconds(service) - 2710) <= 1);
        assertEquals("Лекция 31. Театр абсурда", service.getCurrentTrackName());
    }

    @Test
    public void backCloseAndReturnToTheLastPage() throws Exception {
        ActivityController<AudiopediaActivity> first = open();
        openRubric(first.get(), 1, 4);
        // Closing on the tracks page finishes the activity, and the next open starts on that page
        // and reloads its list.
        page(first.get()).findViewById(R.id.close_button).performClick();
        assertTrue(first.get().isFinishing());
        first.pause().stop().destroy();

        ActivityController<AudiopediaActivity> again = open();
        Activity activity = again.get();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Русская литература", text(activity, R.id.tracks_from_rubriks_page_title));
        until(() -> count(list(activity, R.id.tracks_list_recyclerview)) == 4);
        // Neither a pause nor a recreation opens the pages again
        again.pause().stop().restart().start().resume();
        again.recreate();
        shadowOf(Looper.getMainLooper()).idle();
        // Two entries mean the rubrics and tracks pages each sit once above the projects page.
        assertEquals(2, again.get().getFragmentManager().getBackStackEntryCount());

        // Each back button pops one page, taking the count from 2 to 1 and then to 0.
        for (int pages = 1; pages >= 0; pages--) {
            page(again.get()).findViewById(R.id.backCollectionButton).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(pages, again.get().getFragmentManager().getBackStackEntryCount());
        }
        assertEquals("Аудиопедия", text(again.get(), R.id.project_page_title));
        // The projects page is the last one opened now
        again.pause().stop().destroy();
        // After leaving from the projects page, a new activity restores no pages.
        assertEquals(0, open().get().getFragmentManager().getBackStackEntryCount());
    }

    @Test
    public void theProjectsAreTheServersAndSystemBackRecordsThePageLeft() throws Exception {
        ActivityController<AudiopediaActivity> first = open();
        until(() -> count(list(first.get(), R.id.projects_list_recyclerview)) == 5);
        assertEquals("Радиотеатр", row(list(first.get(), R.id.projects_list_recyclerview), 4));
        openRubric(first.get(), 0, 30);
        // Back to the rubrics, then closed there: the audiopedia opens again on the rubrics
        first.get().onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        // System back from the tracks page leaves one entry, the rubrics page.
        assertEquals(1, first.get().getFragmentManager().getBackStackEntryCount());
        page(first.get()).findViewById(R.id.close_button).performClick();
        first.pause().stop().destroy();
        ActivityController<AudiopediaActivity> again = open();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, again.get().getFragmentManager().getBackStackEntryCount());
        // Back to the projects and out: it opens on the projects
        again.get().onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Аудиопедия", text(again.get(), R.id.project_page_title));
        again.get().onBackPressed();
        // Back on the projects page, with nothing left to pop, finishes the activity.
        assertTrue(again.get().isFinishing());
        again.pause().stop().destroy();
        assertEquals(0, open().get().getFragmentManager().getBackStackEntryCount());
    }

    @Test
    public void previousAndNextStopAtTheRubricEnds() throws Exception {
        Activity activity = open().get();
        RecyclerView tracks = openRubric(activity, 1, 4);
        SRPlayerService service = ((AudiopediaActivity) activity).getServiceInstance();
        service.setCurrentPlaybackType(100500);
        tap(tracks, 3);
        // Next on the last track keeps the same track, and prev on the first track keeps the
        // first. After that, next moves to the second track.
        service.collectionPlaybackNextAction();
        assertEquals("Серебряный век", service.getCurrentTrackName());
        tap(tracks, 0);
        service.collectionPlaybackPrevAction();
        assertEquals("Пушкин и его время", service.getCurrentTrackName());
        service.collectionPlaybackNextAction();
        assertEquals("Гоголь. Мёртвые души", service.getCurrentTrackName());
    }

    @Test
    public void yearRubricTracksAndTheServiceResumesTheLastOne() throws Exception {
        ActivityController<AudiopediaActivity> controller = open();
        AudiopediaActivity activity = controller.get();
        // The year rubric at position 2 has 3 tracks, and its page title is built from the year.
        RecyclerView tracks = openRubric(activity, 2, 3);
        assertEquals("Лекции 1975 года", text(activity, R.id.tracks_from_rubriks_page_title));
        SRPlayerService service = activity.getServiceInstance();
        service.setCurrentPlaybackType(100500);
        tap(tracks, 2);
        assertEquals("Беседа о Маяковском", service.getCurrentTrackName());

        // The service stops and starts again, with the app's database in place: it plays the same track
        RuntimeEnvironment.getApplication().openOrCreateDatabase("staroeradio.db", 0, null).close();
        // Stopping the service and restarting the activity binds a new instance. until waits for
        // that instance, then for its player to report the track's 2250 s length.
        activity.stopService(new Intent(activity, SRPlayerService.class));
        controller.pause().stop().restart().start().resume();
        until(() -> activity.getServiceInstance() != service);
        until(() -> Math.abs(playerSeconds(activity.getServiceInstance()) - 2250) <= 1);
        assertEquals("Беседа о Маяковском", activity.getServiceInstance().getCurrentTrackName());
    }

    @Test
    public void pagesLeftTakeNoMoreChangesOfTheStore() throws Exception {
        Activity activity = open().get();
        RecyclerView projects = list(activity, R.id.projects_list_recyclerview);
        until(() -> count(projects) == 5);
        tap(projects, 3);
        RecyclerView rubrics = list(activity, R.id.rubriks_list_recyclerview);
        until(() -> count(rubrics) == 2);
        // The page fragments are kept so their adapters can still be read after the pages are
        // popped.
        FragmentRubricsFromProjectPage rubricsPage = (FragmentRubricsFromProjectPage) activity.getFragmentManager().findFragmentById(R.id.fragment_frame);
        tap(rubrics, 0);
        RecyclerView tracks = list(activity, R.id.tracks_list_recyclerview);
        until(() -> count(tracks) == 3);
        FragmentTracksFromRubrickPage tracksPage = (FragmentTracksFromRubrickPage) activity.getFragmentManager().findFragmentById(R.id.fragment_frame);
        // The page's next-page load, 200 ms after its last scroll, has run before it is left
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // Two back presses pop the tracks and rubrics pages, leaving the projects page.
        for (int pages = 1; pages >= 0; pages--) {
            activity.onBackPressed();
            shadowOf(Looper.getMainLooper()).idle();
        }
        // The pages left take no part in later changes of the store
        new GetRubricsByProjectidCommand("4").doSomethingAfterCommandIsExecuted(200, "\"rubrics\":[{\"year\":\"1992\"}]", "");
        new GetTracksByRubrikIdCommand("4", tracksPage.rubrikModelId, "401", null).doSomethingAfterCommandIsExecuted(200,
                "{\"totalCount\":1,\"sounds\":[{\"identifier\":\"5409\",\"name\":\"Георгий Товстоногов\"}]}", "");
        shadowOf(Looper.getMainLooper()).idle();
        // The counts stay at the 2 and 3 items that were loaded before the pages were left.
        assertEquals(2, rubricsPage.adapter.getItemCount());
        assertEquals(3, tracksPage.adapter.getItemCount());
    }

    @Test
    public void anAnswerTheMapperCannotMapIsAFailure() throws Exception {
        // CopyOnWriteArrayList is used because the callbacks may run on the network thread while
        // until() reads the list on the test thread.
        final List<String> results = new CopyOnWriteArrayList<>();
        CommandManager.ApplyCommandMapperCallback callback = new CommandManager.ApplyCommandMapperCallback() {
            @Override public void onSuccess(Object responseModel) { results.add("success"); }
            @Override public void onFail(Object errorMessage) { results.add("fail"); }
        };
        // The rubrics answer is no JSON document, and a rubric's model has no constructor without arguments
        CommandManager.getInstance().applyCommand(new GetRubricsByProjectidCommand("1"), new HashMap<String, Object>(), callback);
        CommandManager.getInstance().applyCommand(new GetRubricsByProjectidCommand("1"),
                new GetRubricsByProjectidCommand.RubrikJsonModel(new JSONObject()), callback);
        // Both calls must report fail, and neither may report success.
        until(() -> results.size() == 2);
        assertEquals(Arrays.asList("fail", "fail"), results);
    }
}
