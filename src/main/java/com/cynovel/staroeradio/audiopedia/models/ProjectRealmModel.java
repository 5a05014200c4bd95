/*
 * Realm-stored project with a local long key, a name, a remote id and an ordered list of
 * RubrikRealmModel entries; SuperModel.ALL_PROJECTSLIST collects these projects.
 */
package com.cynovel.staroeradio.audiopedia.models;

import io.realm.RealmList;
import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

public class ProjectRealmModel extends RealmObject {
    public ProjectRealmModel() {
        // Every new instance starts with an empty list, so getRubriksList gives a non-null list
        // before any rubrik is added.
        setRubriksList(new RealmList<RubrikRealmModel>());
    }
    @PrimaryKey
    long projectModelId;
    String name, projectRemoteId;

    /**
     * Reachable both directly and through the accessors; setRubriksList swaps in a whole new list
     * rather than merging.
     */
    public RealmList<RubrikRealmModel> rubriksList;
    public long getProjectModelId() {
        return projectModelId;
    }

    public void setProjectModelId(long projectModelId) {
        this.projectModelId = projectModelId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getProjectRemoteId() {
        return projectRemoteId;
    }

    public void setProjectRemoteId(String projectRemoteId) {
        this.projectRemoteId = projectRemoteId;
    }

    public RealmList<RubrikRealmModel> getRubriksList() {
        return rubriksList;
    }

    public void setRubriksList(RealmList<RubrikRealmModel> rubriksList) {
        this.rubriksList = rubriksList;
    }
}
