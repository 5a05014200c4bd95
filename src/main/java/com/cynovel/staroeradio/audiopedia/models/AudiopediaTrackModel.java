/*
 * Realm-stored record for one audio track, keyed by a local long id and carrying its remote id,
 * name, length, project id and rubrik id as strings; RubrikRealmModel.tracksList holds these
 * records.
 */
package com.cynovel.staroeradio.audiopedia.models;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

public class AudiopediaTrackModel extends RealmObject {
    /**
     * Realm primary key, read and written through getModelId and setModelId, so each stored track
     * needs its own value.
     */
    @PrimaryKey
    long trackModelId;
    /**
     * Length and both link ids are plain strings; nothing here converts or checks their contents.
     */
    String projectId, name, length,trackRemoteId, rubrikModelId;

    public AudiopediaTrackModel() {
    }
    public long getModelId(){
        return trackModelId;
    }
    public void setModelId(long id){
        this.trackModelId=id;
    }
    public String getProjectId() {
        return projectId;
    }

    public void setProjectId(String projectId) {
        this.projectId = projectId;
    }

    public String getTrackRemoteId() {
        return trackRemoteId;
    }

    public void setTrackRemoteId(String trackRemoteId) {
        this.trackRemoteId = trackRemoteId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }


    public String getRubrikModelId() {
        return rubrikModelId;
    }

    public void setRubrikModelId(String rubrikModelId) {
        this.rubrikModelId = rubrikModelId;
    }

    public String getLength() {
        return length;
    }

    public void setLength(String length) {
        this.length = length;
    }
}
