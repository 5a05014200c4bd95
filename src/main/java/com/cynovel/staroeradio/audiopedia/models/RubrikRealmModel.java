/*
 * Realm-stored rubrik with a remote id, project id, name, year and an ordered list of
 * AudiopediaTrackModel tracks, keyed by a local long id; ProjectRealmModel.rubriksList holds these
 * objects.
 */
package com.cynovel.staroeradio.audiopedia.models;

import io.realm.RealmList;
import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

public class RubrikRealmModel extends RealmObject {
    public RubrikRealmModel() {
        // Created empty here so a freshly constructed rubrik always has a non-null list to append
        // tracks to.
        tracksList=new RealmList<>();
    }

    /**
     * The year is kept as a string, so no numeric range applies to it.
     */
    String rubrikRemoteId, projectId, name,year;

    @PrimaryKey
    long rubrikModelId;
    public RealmList<AudiopediaTrackModel> tracksList;

    public String getRubrikRemoteId() {
        return rubrikRemoteId;
    }

    public void setRubrikRemoteId(String rubrikRemoteId) {
        this.rubrikRemoteId = rubrikRemoteId;
    }

    public String getProjectId() {
        return projectId;
    }

    public void setProjectId(String projectId) {
        this.projectId = projectId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getYear() {
        return year;
    }

    public void setYear(String year) {
        this.year = year;
    }
    public long getModelId(){
        return rubrikModelId;
    }
    public void setModelId(long id){
        this.rubrikModelId=id;
    }

}
