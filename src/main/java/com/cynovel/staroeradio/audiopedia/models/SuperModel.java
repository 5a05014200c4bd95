/*
 * Root Realm object keyed by table_id whose ALL_PROJECTSLIST leads to projects, then their
 * rubriks, then their tracks.
 */
package com.cynovel.staroeradio.audiopedia.models;

import io.realm.RealmList;
import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

public class SuperModel extends RealmObject {

    @PrimaryKey
    long table_id;
    public RealmList<ProjectRealmModel> ALL_PROJECTSLIST;

    public SuperModel() {
        // Starts with an empty list so the getter never returns null on a new instance.
        setALL_PROJECTSLIST(new RealmList<ProjectRealmModel>());
    }

    public RealmList<ProjectRealmModel> getALL_PROJECTSLIST() {
        return ALL_PROJECTSLIST;
    }

    public void setALL_PROJECTSLIST(RealmList<ProjectRealmModel> all_projectslist) {
        this.ALL_PROJECTSLIST = all_projectslist;
    }
}
