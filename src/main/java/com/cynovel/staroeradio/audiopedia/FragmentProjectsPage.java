/*
 * Lists the projects stored in the first SuperModel row of the default Realm, and asks
 * CommandManager to run a GetProjectsCommand. A change listener rebuilds the list whenever the
 * stored projects change. Tapping a project records LASTPAGE_RUBRICS in AudiopediaPageHelper and
 * adds a FragmentRubricsFromProjectPage on top, with a back stack entry. The Realm instance and
 * the listener are set up in getProjectsList, called from onViewCreated, and both are released in
 * onDestroyView.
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
import com.cynovel.staroeradio.audiopedia.models.SuperModel;
import com.cynovel.staroeradio.network.CommandManager;
import com.cynovel.staroeradio.network.GetProjectsCommand;

import io.realm.OrderedCollectionChangeSet;
import io.realm.OrderedRealmCollectionChangeListener;
import io.realm.Realm;
import io.realm.RealmList;
import io.realm.RealmResults;

import java.util.ArrayList;

/**
 * Top-level list of projects. A click opens that project's rubrics page, and a new page
 * can reopen the project that was open last, using the state kept in AudiopediaPageHelper.
 */
public class FragmentProjectsPage extends Fragment {

    Handler mUiHandler = new Handler();

    /**
     * Opened in getProjectsList and closed in onDestroyView; model and its list belong to this
     * instance.
     */
    Realm mRealmInstance;
    /**
     * First SuperModel row; its ALL_PROJECTSLIST is the only source of the list shown.
     */
    SuperModel model;
    /**
     * Kept so onDestroyView removes the same listener object that was added.
     */
    OrderedRealmCollectionChangeListener<RealmList<ProjectRealmModel>> projectsListener;

    /**
     * Replaced by every fillProjectsList call; the click handler reads items from the current
     * adapter.
     */
    ProjectsAdapter adapter;

    LinearLayoutManager layoutManager;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        return inflater.inflate(R.layout.projects_page_layout, null);
    }

    private void setTitle() {
        // Called from onViewCreated, when getView() already returns the inflated layout.
        TextView textView = (TextView) getView().findViewById(R.id.project_page_title);
        textView.setText(R.string.audiopedia_projects_page_title);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        setTitle();

        view.findViewById(R.id.close_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Finishes the whole activity rather than popping a page.
                getActivity().finish();
            }
        });
        // Opens mRealmInstance, which onDestroyView later closes, so this call must stay in
        // onViewCreated.
        getProjectsList();

        // Only a new page reopens the rubrics page that the helper says was open last; after a
        // recreation the FragmentManager restores the pages itself.
        if (savedInstanceState == null) checkLastRubricksPage();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The listener is removed while the Realm it belongs to is still open, and only then is
        // the instance closed.
        model.ALL_PROJECTSLIST.removeChangeListener(projectsListener);
        mRealmInstance.close();
    }

    private void getProjectsList() {

        mRealmInstance = Realm.getDefaultInstance();
        RealmResults<SuperModel> results = mRealmInstance.where(SuperModel.class).findAll();
        // Precondition: at least one SuperModel is stored; on an empty result get(0) throws.
        model = results.get(0);

        RealmList<ProjectRealmModel> data = model.ALL_PROJECTSLIST;
        fillProjectsList(data);

        // Rebuild the list whenever the stored projects change, until the view is destroyed
        model.ALL_PROJECTSLIST.addChangeListener(projectsListener = new OrderedRealmCollectionChangeListener<RealmList<ProjectRealmModel>>() {
            @Override public void onChange(RealmList<ProjectRealmModel> data, OrderedCollectionChangeSet changeSet) {
                // Ignores the change set and the passed list and rebuilds the whole adapter from
                // the model's list.
                fillProjectsList(model.ALL_PROJECTSLIST);
            }
        });

        // The list drawn above comes from local storage; this command is handed to CommandManager
        // to run.
        GetProjectsCommand command = new GetProjectsCommand();
        CommandManager.getInstance().codeToBeExecuted(command);

    }

    private void fillProjectsList(RealmList<ProjectRealmModel> projectsList) {

        Log.d(getClass().getName(), "fillProjectsList");

        // Copies the Realm list into a plain ArrayList that the adapter indexes by position.
        ArrayList<ProjectRealmModel> items = new ArrayList<ProjectRealmModel>();

        for (ProjectRealmModel projectRealmModel : projectsList) {
            items.add(projectRealmModel);
        }

        // With no view, nothing is drawn.
        if (getView() == null) {
            return;
        }

        RecyclerView recyclerView = (RecyclerView) getView().findViewById(R.id.projects_list_recyclerview);

        // A new layout manager and adapter are made on every call, so any scroll state is dropped.
        layoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(layoutManager);

        adapter = new ProjectsAdapter();

        adapter.mItems = items;
        recyclerView.setAdapter(adapter);
        recyclerView.requestFocus();

        // Every rebuild returns the list to its first row.
        recyclerView.smoothScrollToPosition(0);

        adapter.setOnItemViewClickListener(new OnItemViewClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                Log.d(FragmentProjectsPage.class.getName(), "onItemClick position " + String.valueOf(position));

                // LASTPAGE_RUBRICS is the value checkLastRubricksPage answers by reopening this
                // project at the saved rubrics scroll position.
                AudiopediaPageHelper.getInstance().setLastPage(AudiopediaPageHelper.LASTPAGE_RUBRICS);

                // The position comes from the row's bind, and the item is read from this adapter's
                // own list.
                ProjectRealmModel item = adapter.mItems.get(position);
                long projectModelId = item.getProjectModelId();
                String projectName = item.getName();
                // A tap always opens the rubrics page at scroll position 0; only
                // checkLastRubricksPage passes a saved position.
                showProjectFragmentPage(projectModelId, projectName, 0);
            }
        });

    }

    /**
     * Adds the rubrics page over R.id.fragment_frame instead of replacing, so this page stays
     * below it. The back stack entry, named after the class, lets Back or popBackStack return
     * here.
     */
    private void showProjectFragmentPage(long projectId, String projectName, int scrollPosition) {
        Bundle bundle = new Bundle();

        String modelId = String.valueOf(projectId);
        modelId = fixProjectModelId(modelId);

        bundle.putString(FragmentRubricsFromProjectPage.PROJECTMODELID, modelId);
        bundle.putString(FragmentRubricsFromProjectPage.PROJECTNAME, projectName);
        bundle.putInt(FragmentRubricsFromProjectPage.RUBRICS_SCROLLPOSITION, scrollPosition);

        FragmentManager fm = getActivity().getFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();

        FragmentRubricsFromProjectPage fragmentRubricsFromProjectPage = new FragmentRubricsFromProjectPage();
        fragmentRubricsFromProjectPage.setArguments(bundle);

        ft.add(R.id.fragment_frame, fragmentRubricsFromProjectPage);
        ft.addToBackStack(FragmentRubricsFromProjectPage.class.getName());
        ft.commit();
    }

    private String fixProjectModelId(String modelId) {

        return modelId;
    }

    /**
     * Called by the adapter with the view and the position the row was bound at.
     */
    public interface OnItemViewClickListener {

        void onItemClick(View view, int position);
    }

    public static class ProjectsItemViewHolder extends RecyclerView.ViewHolder {

        public ProjectsItemViewHolder(View itemView) {
            super(itemView);
            // Makes the row clickable so the click listener set in onBindViewHolder takes effect.
            itemView.setClickable(true);
        }
    }

    public static class ProjectsAdapter extends RecyclerView.Adapter<ProjectsItemViewHolder> {

        /**
         * Not initialised here; fillProjectsList sets it before attaching, since getItemCount
         * reads its size.
         */
        public ArrayList<ProjectRealmModel> mItems;

        OnItemViewClickListener onItemViewClickListener;

        @Override
        @NonNull
        public ProjectsItemViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int viewType) {

            View view = LayoutInflater.from(viewGroup.getContext())
                    .inflate(R.layout.projectslist_item, null, false);
            view.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

            return new ProjectsItemViewHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull ProjectsItemViewHolder holder, int position) {

            // Every bound row is marked selected.
            holder.itemView.setSelected(true);

            ProjectRealmModel item = mItems.get(position);

            TextView text = (TextView) holder.itemView.findViewById(R.id.title);
            text.setText(item.getName());

            holder.itemView.setOnClickListener(
                    new View.OnClickListener() {
                        @Override public void onClick(View view) {
                            // The position is the one captured when this row was bound; with no
                            // listener set, the tap is ignored.
                            if (onItemViewClickListener != null) onItemViewClickListener.onItemClick(holder.itemView, position);
                        }
                    });
        }

        @Override public void onViewAttachedToWindow(@NonNull ProjectsItemViewHolder holder) {
            super.onViewAttachedToWindow(holder);

            // Every row that attaches to the window asks for focus.
            holder.itemView.requestFocus();
        }

        @Override public int getItemCount() {
            return mItems.size();
        }

        public void setOnItemViewClickListener(OnItemViewClickListener onItemViewClickListener) {
            this.onItemViewClickListener = onItemViewClickListener;
        }
    }

    private void clearLastRubrikId() {
        AudiopediaPageHelper.getInstance().setRubrikModelId(AudiopediaPageHelper.DEFAULT_RUBRIK_MODELID);
    }

    // Reopens the rubrics page of the project that was open last
    private void checkLastRubricksPage() {

        // All three values are read from the shared helper, where the rubrics page stores them in
        // onResume.
        int lastPage = AudiopediaPageHelper.getInstance().getLastPage();
        String projectId = AudiopediaPageHelper.getInstance().getProjectId();
        String projectName = AudiopediaPageHelper.getInstance().getProjectName();

        // LASTPAGE_UNDEFINED returns before anything is reopened. After that, LASTPAGE_RUBRICS
        // restores the saved rubrics scroll position and LASTPAGE_TRACKS opens at the top. Any
        // other value reopens nothing, such as the LASTPAGE_PROJECTS set by the rubrics page back
        // button.
        if(lastPage == AudiopediaPageHelper.LASTPAGE_UNDEFINED) return;

        switch (lastPage) {
            case AudiopediaPageHelper.LASTPAGE_RUBRICS:
                int rubricsScrollPosition = AudiopediaPageHelper.getInstance().getRubricsScrollPosition();

                if(projectId != AudiopediaPageHelper.DEFAULT_PROJECT_ID) {
                    // The stored id is parsed as a number and turned back into a string; for
                    // example "42" becomes 42L and then "42" again. A non-numeric id makes
                    // parseLong throw NumberFormatException.
                    showProjectFragmentPage(Long.parseLong(projectId), projectName, rubricsScrollPosition);
                }
                break;
            case AudiopediaPageHelper.LASTPAGE_TRACKS:

                if(projectId != AudiopediaPageHelper.DEFAULT_PROJECT_ID) {
                    // The tracks case also reopens the rubrics page, which in turn reopens the
                    // tracks page through its own check.
                    showProjectFragmentPage(Long.parseLong(projectId), projectName, 0);
                }
                break;
        }
    }
}
