/*
 * Shows the rubrics of the project named by the fragment arguments. The project is looked up in
 * Realm, and the list is refreshed by a change listener while a GetRubricsByProjectidCommand is
 * handed to CommandManager. onResume stores the project in AudiopediaPageHelper. Tapping a rubric
 * stores the rubric and adds a FragmentTracksFromRubrickPage on top, and scrolling keeps saving
 * the first visible row. The back button records LASTPAGE_PROJECTS and pops this page. On a fresh
 * creation, checkLastTracksPage may push the tracks page of the last rubric straight away.
 */
package com.cynovel.staroeradio.audiopedia;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cynovel.staroeradio.R;
import com.cynovel.staroeradio.audiopedia.models.ProjectRealmModel;
import com.cynovel.staroeradio.audiopedia.models.RubrikRealmModel;
import com.cynovel.staroeradio.network.CommandManager;
import com.cynovel.staroeradio.network.GetRubricsByProjectidCommand;

import io.realm.OrderedCollectionChangeSet;
import io.realm.OrderedRealmCollectionChangeListener;
import io.realm.Realm;
import io.realm.RealmList;

import java.util.ArrayList;

/**
 * Shows the rubrics of one project. The project comes from the PROJECTMODELID, PROJECTNAME and
 * RUBRICS_SCROLLPOSITION arguments. A click opens the tracks page, and a new page can
 * reopen the rubric that was open last.
 */
public class FragmentRubricsFromProjectPage extends Fragment {

    /**
     * Inflated in onCreateView; setTitle and fillRubriksList look up their views through it.
     */
    View rootView;

    Handler mUiHandler = new Handler();

    /**
     * Argument keys; PROJECTMODELID is also reused for the bundle passed to the tracks page.
     */
    public static final String PROJECTMODELID = "PROJECTMODELID";
    public static final String PROJECTNAME = "PROJECTNAME";
    public static final String RUBRICS_SCROLLPOSITION = "RUBRICS_SCROLLPOSITION";

    String projectModelId;
    String projectName;
    /**
     * Bundle.getInt returns 0 for a missing key, so a page opened without a position starts at the
     * top.
     */
    int scrollPosition = 0;

    Realm mRealmInstance;
    /**
     * Null when the project is not in the database; then no listener is added and onDestroyView
     * skips the removal.
     */
    ProjectRealmModel projectModel;
    OrderedRealmCollectionChangeListener<RealmList<RubrikRealmModel>> rubriksListener;
    LinearLayoutManager layoutManager;

    /**
     * Stays null until the first fill; updateItems uses that to choose between a full build and an
     * in-place refresh.
     */
    RubriksAdapter adapter;

    @Override

    public void onCreate(@Nullable Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        // Arguments are read here, so setArguments must be called before the fragment is added, as
        // the projects page does.
        projectModelId = getArguments()
                .getString(PROJECTMODELID);
        projectName = getArguments()
                .getString(PROJECTNAME);
        scrollPosition = getArguments().getInt(RUBRICS_SCROLLPOSITION);

        Log.d(FragmentRubricsFromProjectPage.class.getName(), "projectModelId  " + projectModelId);
        Log.d(FragmentRubricsFromProjectPage.class.getName(), "projectName  " + projectName);

        rootView = inflater.inflate(R.layout.rubrics_fromproject_page_layout, null);

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();

        // The projects page uses these values to reopen this project.
        AudiopediaPageHelper.getInstance().setProjectId(projectModelId);
        AudiopediaPageHelper.getInstance().setProjectName(projectName);
    }

    private void setTitle() {
        TextView textView = (TextView) rootView.findViewById(R.id.rubriks_page_title);
        textView.setText(projectName);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Uses the projectName read from the arguments in onCreateView.
        setTitle();

        // Only a new page reopens the tracks page that was open last, as the projects page does.
        if (savedInstanceState == null) checkLastTracksPage();

        rootView.findViewById(R.id.close_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().finish();
            }
        });
        // Runs after checkLastTracksPage, so the rubric list is filled even when a tracks page was
        // just pushed above it.
        getRubricsByProjectId(projectModelId);

        getView().findViewById(R.id.backCollectionButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {

                    // LASTPAGE_PROJECTS is neither LASTPAGE_RUBRICS nor LASTPAGE_TRACKS. After the
                    // pop, the projects page therefore does not reopen this page when the
                    // audiopedia opens again.
                    AudiopediaPageHelper.getInstance().setLastPage(AudiopediaPageHelper.LASTPAGE_PROJECTS);
                    // Pops the top back stack entry; any exception is printed and otherwise
                    // ignored.
                    getActivity().getFragmentManager().popBackStack();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (projectModel != null) projectModel.rubriksList.removeChangeListener(rubriksListener);
        // The instance is opened before getRubricsByProjectId's null check, so it is set here even
        // when no project was found.
        mRealmInstance.close();
    }

    private void getRubricsByProjectId(String projectId) {

        // Opened first so that onDestroyView always has an instance to close.
        mRealmInstance = Realm.getDefaultInstance();

        // Looks up the project by the string id taken from the arguments.
        projectModel = AudiopediaCollectionManager.getInstance().getProjectModelFromdb(mRealmInstance, projectId);
        if (projectModel == null) {
            return;
        }

        // Refresh the shown rubrics whenever the stored list changes, until the view is destroyed
        projectModel.rubriksList.addChangeListener(rubriksListener = new OrderedRealmCollectionChangeListener<RealmList<RubrikRealmModel>>() {
            @Override public void onChange(RealmList<RubrikRealmModel> data, OrderedCollectionChangeSet changeSet) {
               // Ignores the passed list and change set and rereads the model's list.
               updateItems(projectModel.rubriksList);
            }
        });

        GetRubricsByProjectidCommand command = new GetRubricsByProjectidCommand(projectId);
        CommandManager.getInstance().codeToBeExecuted(command);

        // With no stored rubrics yet, no adapter is built and the saved scroll position is not
        // applied. The first non-empty change then reaches fillRubriksList through updateItems and
        // stays at the top.
        if(projectModel.rubriksList.size() == 0) return;

        fillRubriksList(projectModel.rubriksList);

        // fillRubriksList has just created layoutManager; a saved position such as 5 brings row 5
        // into view.
        layoutManager.scrollToPosition(scrollPosition);
    }

    private void updateItems(RealmList<RubrikRealmModel> data) {

        if(adapter == null) {
            fillRubriksList(data);
            return;
        }

        // Refreshing in place keeps the existing layout manager and its scroll position, unlike
        // fillRubriksList.
        adapter.mItems.clear();
        adapter.mItems.addAll(data);
        adapter.notifyDataSetChanged();
    }

    private void fillRubriksList(RealmList<RubrikRealmModel> rubriksList) {

        Log.d(getClass().getName(), "fillRubriksList");

        // Copies the Realm list into a plain list for the adapter.
        ArrayList<RubrikRealmModel> items = new ArrayList<RubrikRealmModel>();

        for(RubrikRealmModel item : rubriksList) {
            items.add(item);
        }

        RecyclerView recyclerView = (RecyclerView) rootView.findViewById(R.id.rubriks_list_recyclerview);

        // A fresh layout manager each time; the scroll listener reads this field, so it always
        // queries the current one.
        layoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(layoutManager);

        adapter = new RubriksAdapter();
        adapter.mItems.addAll(items);
        recyclerView.setAdapter(adapter);
        recyclerView.requestFocus();

        adapter.setOnItemViewClickListener(new OnItemViewClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                Log.d(FragmentProjectsPage.class.getName(), "onItemClick position " + String.valueOf(position));

                // Reads the tapped item from the adapter's current list.
                RubrikRealmModel item = adapter.mItems.get(position);
                String rubrikRemoteId = item.getRubrikRemoteId();
                String rubrikModelId = String.valueOf(item.getModelId());
                String rubrikYear = item.getYear();
                String rubrikName = item.getName();

                // The rubric is saved before navigating, so a later opening can reopen it through
                // checkLastTracksPage.
                saveRubrikData(projectModelId, rubrikRemoteId, rubrikModelId, rubrikYear, rubrikName);
                // A tap opens the tracks at the top; only checkLastTracksPage passes a saved
                // position.
                showTracksFromRubric(projectModelId, rubrikRemoteId, rubrikModelId, rubrikYear, rubrikName, 0);
            }
        });

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                // The first visible row is saved on every scroll callback. LinearLayoutManager
                // returns RecyclerView.NO_POSITION (-1) when no row is visible.
                int currentFirstVisible = layoutManager.findFirstVisibleItemPosition();
                AudiopediaPageHelper.getInstance().saveRubricsScrollPosition(currentFirstVisible);

                Log.d(getClass().getName(), "RecyclerView.OnScrollListener currentFirstVisible ===============>>>" + String.valueOf(currentFirstVisible));
            }
        });

    }

    /**
     * Builds the tracks page arguments and adds the page over this one in R.id.fragment_frame,
     * with a back stack entry named after the class.
     */
    private void showTracksFromRubric(
            String projectId,
            String rubrikRemoteId,
            String rubrikModelId,
            String rubrikYear,
            String rubrikName,
            int trackScrollPosition) {
        Bundle bundle = new Bundle();

        bundle.putInt(FragmentTracksFromRubrickPage.TRACKS_SCROLLPOSITION, trackScrollPosition);

        bundle.putString(FragmentRubricsFromProjectPage.PROJECTMODELID, projectId);
        bundle.putString(FragmentTracksFromRubrickPage.RUBRIK_REMOTEID, rubrikRemoteId);
        bundle.putString(FragmentTracksFromRubrickPage.RUBRIK_MODELID, rubrikModelId);
        bundle.putString(FragmentTracksFromRubrickPage.RUBRIKYEAR, rubrikYear);
        // Rubrics without a name are titled by their year
        if(rubrikName == null || rubrikName.equals("")) {
            bundle.putString(FragmentTracksFromRubrickPage.RUBRIKNAME, rubrikYear);
        } else {
            bundle.putString(FragmentTracksFromRubrickPage.RUBRIKNAME, rubrikName);
        }
        FragmentManager fm = getActivity().getFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();

        FragmentTracksFromRubrickPage fragmentTracksFromRubrickPage = new FragmentTracksFromRubrickPage();
        fragmentTracksFromRubrickPage.setArguments(bundle);

        ft.add(R.id.fragment_frame, fragmentTracksFromRubrickPage);
        ft.addToBackStack(FragmentTracksFromRubrickPage.class.getName());
        ft.commit();
    }

    /**
     * Marks LASTPAGE_TRACKS and stores the rubric fields in AudiopediaPageHelper for
     * checkLastTracksPage. A null name is stored as the year; for example, name null and year
     * "1960" store "1960". An empty name is stored as it is.
     */
    private void saveRubrikData(
            String projectId,
            String rubrikId,
            String rubrikModelId,
            String rubrikYear,
            String rubrikName) {

        AudiopediaPageHelper.getInstance().setLastPage(AudiopediaPageHelper.LASTPAGE_TRACKS);
        AudiopediaPageHelper.getInstance().setProjectId(projectId);
        AudiopediaPageHelper.getInstance().setRubrikId(rubrikId);
        AudiopediaPageHelper.getInstance().setRubrikModelId(rubrikModelId);
        AudiopediaPageHelper.getInstance().setRubrikYear(rubrikYear);
        if(rubrikName == null) {
            rubrikName = rubrikYear;
        }
        AudiopediaPageHelper.getInstance().setRubrikName(rubrikName);
    }

    // Reopens the tracks page of the rubric that was open last
    private void checkLastTracksPage() {

        // Read from the shared helper, which saveRubrikData sets when a rubric is tapped.
        int lastPage = AudiopediaPageHelper.getInstance().getLastPage();

        // Only LASTPAGE_TRACKS, the value set when a rubric is clicked, reopens a tracks page.
        if(lastPage != AudiopediaPageHelper.LASTPAGE_TRACKS) return;

        String rubrikModelId = AudiopediaPageHelper.getInstance().getRubrikModelId();
        // The tracks position is read before the callback, which uses this captured value.
        int tracksScrollPosition = AudiopediaPageHelper.getInstance().getTracksScrollPosition();

        if(rubrikModelId != AudiopediaPageHelper.DEFAULT_RUBRIK_MODELID) {
            // The helper supplies the stored rubric fields through this callback, and the tracks
            // page then opens at the saved scroll position.
            AudiopediaPageHelper.getInstance().checkLastRubricksPage(new AudiopediaPageHelper.CheckLastRubricksPage() {
                @Override
                public void onCheckLastRubricksPage(
                        String projectModelId,
                        String rubrikRemoteId,
                        String rubrikModelId,
                        String rubrikYear,
                        String rubrikName) {

                    showTracksFromRubric(
                            projectModelId,
                            rubrikRemoteId,
                            rubrikModelId,
                            rubrikYear,
                            rubrikName,
                            tracksScrollPosition);
                }
            });
        }
    }

    /**
     * Called by RubriksAdapter with the view and the position the row was bound at.
     */
    public interface OnItemViewClickListener {

        void onItemClick(View view, int position);
    }

    /**
     * Holder for rubric rows; it only makes the row clickable.
     */
    public static class ProjectsItemViewHolder extends RecyclerView.ViewHolder {

        public ProjectsItemViewHolder(View itemView) {
            super(itemView);
            itemView.setClickable(true);
        }
    }

    public static class RubriksAdapter extends RecyclerView.Adapter<ProjectsItemViewHolder> {

        /**
         * Starts empty so fillRubriksList and updateItems can add to and clear it directly.
         */
        public ArrayList<RubrikRealmModel> mItems = new ArrayList<>();

        OnItemViewClickListener onItemViewClickListener;

        @Override
        @NonNull
        public ProjectsItemViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int viewType) {

            View view = LayoutInflater.from(viewGroup.getContext())
                    .inflate(R.layout.rubrikslist_item, null, false);
            view.setLayoutParams(
                    new RecyclerView.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT));

            return new ProjectsItemViewHolder(view);
        }

        @Override
        public void onBindViewHolder(
                @NonNull ProjectsItemViewHolder holder,
                int position) {

            // Every bound row is marked selected.
            holder.itemView.setSelected(true);

            RubrikRealmModel item = mItems.get(position);

            TextView text = (TextView) holder.itemView.findViewById(R.id.title);

            // The title shows the name, but a non-empty year overwrites it. For example, name "A"
            // with year "1960" shows "1960", and name "A" with year "" shows "A".
            if(!item.getName().equals("")) {
                text.setText(item.getName());
            }

            if(!item.getYear().equals("")) {
                text.setText(item.getYear());
            }

            holder.itemView.setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // The position is the one captured at bind time; without a listener,
                            // taps are ignored.
                            if (onItemViewClickListener != null) onItemViewClickListener.onItemClick(holder.itemView, position);
                        }
                    });
        }

        @Override
        public void onViewAttachedToWindow(@NonNull ProjectsItemViewHolder holder) {
            super.onViewAttachedToWindow(holder);

            // Every row that attaches to the window asks for focus.
            holder.itemView.requestFocus();
        }

        @Override
        public int getItemCount() {
            return mItems.size();
        }

        public void setOnItemViewClickListener(OnItemViewClickListener onItemViewClickListener) {
            this.onItemViewClickListener = onItemViewClickListener;
        }
    }
}
