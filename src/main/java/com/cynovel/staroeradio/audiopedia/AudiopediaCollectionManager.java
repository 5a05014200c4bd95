/*
 * Keeps the Realm database's project, rubric and track tables in step with JSON arrays from the
 * server, and answers next and previous track queries for playback inside a rubric. Projects hang
 * from the list of a single SuperModel row, rubrics from a project's list and tracks from a
 * rubric's list. Each add method runs one write transaction, finds or creates a row for every JSON
 * element, updates its fields and appends it to the parent list once. Projects must be stored
 * before their rubrics, and rubrics before their tracks, because the rubric and track methods look
 * up the parent row by id. New rubric and track rows take the table's maximum id plus one as their
 * primary key.
 */
package com.cynovel.staroeradio.audiopedia;

import com.cynovel.staroeradio.audiopedia.models.AudiopediaTrackModel;
import com.cynovel.staroeradio.audiopedia.models.ProjectRealmModel;
import com.cynovel.staroeradio.audiopedia.models.RubrikRealmModel;
import com.cynovel.staroeradio.audiopedia.models.SuperModel;
import com.cynovel.staroeradio.network.GetProjectsCommand;
import com.cynovel.staroeradio.network.GetRubricsByProjectidCommand;

import io.realm.Realm;
import io.realm.RealmResults;

import org.json.JSONArray;
import org.json.JSONObject;

public class AudiopediaCollectionManager {

    /**
     * Created on the first getInstance call and reused afterwards, so the SuperModel check in the
     * constructor runs once per process.
     */
    private static AudiopediaCollectionManager mInstance;
    /**
     * Primary key given to the SuperModel row when the constructor has to create it.
     */
    private final int superModelTableId =  100;
    public static AudiopediaCollectionManager getInstance()
    {
        if (mInstance == null)
        {
            mInstance = new AudiopediaCollectionManager();
        }
        return mInstance;
    }
    /**
     * Creating the manager makes sure a SuperModel row exists, which addProjectsToDB depends on
     * when it reads row 0.
     */
    private AudiopediaCollectionManager()
    {
        createSuperModel();
    }
    private void createSuperModel()
    {
        Realm realm = Realm.getDefaultInstance();
        // Checks and creates in one transaction, so a second call finds the row and creates no
        // duplicate.
        realm.executeTransaction(new Realm.Transaction() {
            @Override
            public void execute(Realm realm) {
                RealmResults<SuperModel> modelRealmResults = realm.where(SuperModel.class)
                        .findAll();
                if (modelRealmResults.size() == 0)
                {
                    realm.createObject(SuperModel.class, superModelTableId);
                }
            }
        });
        realm.close();

    }
    /**
     * rubrikIdentifier is the rubric's numeric model id as a string; a non-numeric value makes
     * Long.parseLong throw inside the transaction. If no rubric matches the project and that id,
     * the whole array is ignored. Each element is handled in its own try block, so one bad element
     * is printed and skipped while the rest are still stored.
     */
    public void addTracksToRubrik(final String projectIdentifier, final String rubrikIdentifier, final JSONArray tracksArray)
    {
        Realm realm = Realm.getDefaultInstance();
        realm.executeTransaction(new Realm.Transaction() {
            @Override
            public void execute(Realm realm) {
                RubrikRealmModel rubrikRealmModel = getRubrikRealmModelByModelId(realm,
                        projectIdentifier, rubrikIdentifier);
                if (rubrikRealmModel != null)
                {
                    for (int i = 0; i < tracksArray.length(); i++) {
                        try {
                            JSONObject trackJsonObject = (JSONObject) tracksArray.get(i);
                            TrackFromJsonModel trackFromJsonModel = new TrackFromJsonModel(trackJsonObject);
                            // The private lookup matches project, rubric and remote track id, and
                            // creates a row with the next free id when nothing matches, so a row
                            // comes back either way.
                            AudiopediaTrackModel trackRealmModel = getTrackRealmModel(realm,
                                    projectIdentifier, rubrikIdentifier, trackFromJsonModel.identifier);

                            if (trackRealmModel == null) {
                                trackRealmModel = realm.createObject(AudiopediaTrackModel.class,
                                        Long.parseLong(trackFromJsonModel.identifier));
                            }
                            // Fields are overwritten on every call, so re-sending a track
                            // refreshes its name and length in place.
                            trackRealmModel.setTrackRemoteId(trackFromJsonModel.identifier);
                            trackRealmModel.setName(trackFromJsonModel.name);
                            trackRealmModel.setRubrikModelId(rubrikIdentifier);
                            trackRealmModel.setLength(trackFromJsonModel.Length);
                            trackRealmModel.setProjectId(projectIdentifier);

                            // The indexOf check keeps a track in the rubric's list only once when
                            // the same array is stored again.
                            if (rubrikRealmModel.tracksList.indexOf(trackRealmModel) == -1) {
                                rubrikRealmModel.tracksList.add(trackRealmModel);
                            }
                            realm.copyToRealmOrUpdate(trackRealmModel);
                            realm.copyToRealmOrUpdate(rubrikRealmModel);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        });
        realm.close();
    }
    /**
     * Returns 0 when the rubric is missing. Otherwise it returns the id of the track after the
     * given one, or the given id when that track is last. Example: for a list of 3 tracks with the
     * given one at index 2, 2 + 1 equals the size 3, so the input id comes back.
     */
    public long getNextTrackModelId(int projectIdentifier, long trackModelId, final String rubrikIdentifier)
    {
        Realm realm = Realm.getDefaultInstance();
        RubrikRealmModel rubrikRealmModel = getRubrikRealmModelByModelId(realm,
                String.valueOf(projectIdentifier), rubrikIdentifier);
        if (rubrikRealmModel == null)
        {
            realm.close();
            return 0;
        }
        // If this track is not in the rubric's list, indexOf gives -1, so the check below compares
        // 0 with the size and a non-empty list yields its first track.
        AudiopediaTrackModel trackRealmModel = getTrackRealmModel(trackModelId);
        int trackIndex = rubrikRealmModel.tracksList.indexOf(trackRealmModel);
        if (trackIndex + 1 == rubrikRealmModel.tracksList.size())
        {
            realm.close();
            return trackModelId;
        }
        AudiopediaTrackModel audiopediaTrackModel = rubrikRealmModel.tracksList.get(trackIndex + 1);
        long nextTrackModelId = audiopediaTrackModel.getModelId();
        realm.close();
        return nextTrackModelId;
    }
    /**
     * Mirror of getNextTrackModelId: 0 for a missing rubric, and the input id when the track is
     * first or not in the list.
     */
    public long getPreviousTrackModelId(int projectIdentifier, long trackModelId, final String rubrikIdentifier)
    {
        Realm realm = Realm.getDefaultInstance();
        RubrikRealmModel rubrikRealmModel = getRubrikRealmModelByModelId(realm,
                String.valueOf(projectIdentifier), rubrikIdentifier);
        if (rubrikRealmModel == null)
        {
            realm.close();
            return 0;
        }
        AudiopediaTrackModel trackRealmModel = getTrackRealmModel(trackModelId);
        // A track at index 0 gives -1 and one missing from the list gives -2; both fall into the
        // branch that returns the input id.
        int previousIndex = rubrikRealmModel.tracksList.indexOf(trackRealmModel) - 1;
        if (previousIndex < 0)
        {
            realm.close();
            return trackModelId;
        }
        AudiopediaTrackModel audiopediaTrackModel = rubrikRealmModel.tracksList.get(previousIndex);
        long previousTrackModelId = audiopediaTrackModel.getModelId();
        realm.close();
        return previousTrackModelId;
    }
    /**
     * Looks the track up by its primary key in a Realm instance opened here; the returned object
     * belongs to that instance, and null comes back when no row has the id.
     */
    public AudiopediaTrackModel getTrackRealmModel(long identifier)
    {
        Realm realm = Realm.getDefaultInstance();
        RealmResults<AudiopediaTrackModel> trackRealmModelRealmResults = realm.where(AudiopediaTrackModel.class)
                .equalTo("trackModelId", identifier).findAll();
        if (trackRealmModelRealmResults.size() != 0)
        {
            return trackRealmModelRealmResults.get(0);
        }
        return null;
    }
    /**
     * Must be called inside a write transaction, because a miss creates a new row.
     */
    private AudiopediaTrackModel getTrackRealmModel(Realm realm, String projectIdentifier, String rubrikModelId, String trackIdentifier)
    {
        RealmResults<AudiopediaTrackModel> trackRealmModelRealmResults = realm.where(AudiopediaTrackModel.class)
                .equalTo("projectId", projectIdentifier).and()
                .equalTo("rubrikModelId", rubrikModelId).and()
                .equalTo("trackRemoteId", trackIdentifier).findAll();
        if (trackRealmModelRealmResults.size() != 0)
        {
            return trackRealmModelRealmResults.get(0);
        }
        else
        {
            return createTrackRealmModel(realm, projectIdentifier, rubrikModelId, trackIdentifier);
        }
    }

    /**
     * Primary key is the current maximum plus one: with a highest trackModelId of 41 the new row
     * gets 42. The caller must already be in a write transaction.
     */
    private AudiopediaTrackModel createTrackRealmModel(Realm realm, String projectIdentifier, String rubrikModelId, String trackIdentifier) {
        AudiopediaTrackModel trackRealmModel = realm.createObject(AudiopediaTrackModel.class,
                getTrackRealmTableMaxId(realm) + 1);
        trackRealmModel.setProjectId(projectIdentifier);
        trackRealmModel.setRubrikModelId(rubrikModelId);
        trackRealmModel.setTrackRemoteId(trackIdentifier);
        return trackRealmModel;
    }

    /**
     * Rubrics that carry a remote id are matched on it; those without one are matched on their
     * year within the project. Each element runs in its own try block, so a failing element is
     * printed and the loop goes on.
     */
    public void addRubriksToDB(final String projectIdentifier, final JSONArray rubriksArray)
    {
        Realm realm = Realm.getDefaultInstance();
        realm.executeTransaction(new Realm.Transaction() {
            @Override
            public void execute(Realm realm) {
                ProjectRealmModel projectRealmModel = getProjectModelFromDB(realm, projectIdentifier);
                for (int i = 0; i < rubriksArray.length(); i++)
                {
                    try {
                        JSONObject rubrikJsonObject = (JSONObject) rubriksArray.get(i);
                        GetRubricsByProjectidCommand.RubrikJsonModel rubrikJsonModel = new GetRubricsByProjectidCommand.RubrikJsonModel(rubrikJsonObject);

                        RubrikRealmModel rubrikRealmModel;
                        // Example: an element with id "7" is found or created by remote id 7,
                        // while an element with no id but year "1965" is found or created by that
                        // year.
                        if (rubrikJsonModel.id != null) {
                            rubrikRealmModel = getRubrikRealmModelByRemoteId(realm, projectIdentifier, rubrikJsonModel.id, rubrikJsonModel.name);
                        }
                        else {
                            rubrikRealmModel = getRubrikRealmModelByYear(realm, projectIdentifier, rubrikJsonModel.year);
                        }

                        // Null JSON values are stored as empty strings, so these three fields on a
                        // rubric processed here are never null.
                        rubrikRealmModel.setName(rubrikJsonModel.name == null ? "" : rubrikJsonModel.name);
                        rubrikRealmModel.setYear(rubrikJsonModel.year == null ? "" : rubrikJsonModel.year);
                        rubrikRealmModel.setRubrikRemoteId(rubrikJsonModel.id == null ? "" : rubrikJsonModel.id);
                        rubrikRealmModel.setProjectId(projectIdentifier);

                        // Adds the rubric to the project's list only once, so storing the same
                        // array again adds no duplicates.
                        if (projectRealmModel.rubriksList.indexOf(rubrikRealmModel) == -1) {
                            projectRealmModel.rubriksList.add(rubrikRealmModel);
                        }
                        realm.copyToRealmOrUpdate(rubrikRealmModel);
                        realm.copyToRealmOrUpdate(projectRealmModel);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        });
        realm.close();
    }
    /**
     * A row with a remote id gets the name and the remote id; a row without one gets the year.
     * Both take the maximum rubric id plus one as primary key.
     */
    private RubrikRealmModel createRubrikModel(Realm realm, String projectIdentifier, String rubrikRemoteId, String rubrikName, String rubrikYear)
    {
        RubrikRealmModel rubrikRealmModel;
        if (rubrikRemoteId != null)
        {
            rubrikRealmModel = realm.createObject(RubrikRealmModel.class, getRubrikRealmTableMaxId(realm)+1);
            rubrikRealmModel.setName(rubrikName);
            rubrikRealmModel.setRubrikRemoteId(rubrikRemoteId);
            rubrikRealmModel.setProjectId(projectIdentifier);
        }
        else {
            rubrikRealmModel = realm.createObject(RubrikRealmModel.class, getRubrikRealmTableMaxId(realm)+1);
            rubrikRealmModel.setYear(rubrikYear);
            rubrikRealmModel.setProjectId(projectIdentifier);
        }
        return rubrikRealmModel;
    }
    /**
     * Wrapped in a transaction because the lookup creates a rubric row when none matches the
     * project and year.
     */
    public RubrikRealmModel getRubrikRealmModelByYear(String projectIdentifier, String rubrikYear)
    {
        Realm realm = Realm.getDefaultInstance();
        realm.beginTransaction();
        RubrikRealmModel rubrikRealmModel = getRubrikRealmModelByYear(realm, projectIdentifier, rubrikYear);
        realm.commitTransaction();
        return rubrikRealmModel;
    }
    /**
     * Passes a null name, so a rubric created through this call has no name until addRubriksToDB
     * fills it.
     */
    public RubrikRealmModel getRubrikRealmModelByRemoteId(String projectIdentifier, String rubrikRemoteId)
    {
        Realm realm = Realm.getDefaultInstance();
        realm.beginTransaction();
        RubrikRealmModel rubrikRealmModel = getRubrikRealmModelByRemoteId(realm, projectIdentifier, rubrikRemoteId, null);
        realm.commitTransaction();
        return rubrikRealmModel;
    }
    private RubrikRealmModel getRubrikRealmModelByYear(Realm realm, String projectIdentifier, String rubrikYear)
    {
        RealmResults<RubrikRealmModel> rubrikRealmModels = realm.where(RubrikRealmModel.class)
                .equalTo("projectId", projectIdentifier).and()
                .equalTo("year", rubrikYear).findAll();
        if (rubrikRealmModels.size() != 0)
        {
            return rubrikRealmModels.get(0);
        }
        else
        {
            return createRubrikModel(realm, projectIdentifier, null, null, rubrikYear);
        }
    }

    private RubrikRealmModel getRubrikRealmModelByRemoteId(Realm realm, String projectIdentifier, String rubrikRemoteId, String rubrikName) {
        RealmResults<RubrikRealmModel> rubrikRealmModels = realm.where(RubrikRealmModel.class)
            .equalTo("projectId", projectIdentifier).and()
                .equalTo("rubrikRemoteId", rubrikRemoteId).findAll();
        if (rubrikRealmModels.size() != 0)
        {
            return rubrikRealmModels.get(0);
        }
        else
        {
            return createRubrikModel(realm, projectIdentifier, rubrikRemoteId, rubrikName, null);
        }
    }
    /**
     * rubrikModelId is parsed as a long, so a null or non-numeric string throws
     * NumberFormatException. Returns null rather than creating a row when nothing matches.
     */
    public RubrikRealmModel getRubrikRealmModelByModelId(Realm realm, String projectIdentifier, String rubrikModelId)
    {
        RealmResults<RubrikRealmModel> rubrikRealmModels = realm.where(RubrikRealmModel.class)
                .equalTo("projectId", projectIdentifier).and()
                .equalTo("rubrikModelId", Long.parseLong(rubrikModelId)).findAll();
        if (rubrikRealmModels.size() != 0)
        {
            return rubrikRealmModels.get(0);
        }
        else
        {
            return null;
        }
    }

    /**
     * Read-only lookup by numeric project id; returns null when no project matches.
     */
    public ProjectRealmModel getProjectModelFromDB(Realm realm, String projectIdentifier) {
        RealmResults<ProjectRealmModel> projectRealmModels = realm.where(ProjectRealmModel.class)
                .equalTo("projectModelId", Long.parseLong(projectIdentifier)).findAll();
        if (projectRealmModels.size() != 0)
        {
            return projectRealmModels.get(0);
        }
        else
        {
            return null;
        }
    }

    /**
     * Stores each project under its id, refreshes its remote id and name, and links it to the
     * SuperModel list. Failures are caught per element, so the remaining projects are still saved.
     */
    public void addProjectsToDB(final JSONArray projectsArray)
    {
        Realm realm = Realm.getDefaultInstance();
        realm.executeTransaction(new Realm.Transaction() {
            @Override
            public void execute(Realm realm) {
                RealmResults<SuperModel> modelRealmResults = realm.where(SuperModel.class)
                        .findAll();
                // Relies on the SuperModel row created in the constructor.
                final SuperModel superModel = modelRealmResults.get(0);
                for (int i = 0; i < projectsArray.length(); i++)
                {
                    try {
                        JSONObject projectJsonObject = (JSONObject) projectsArray.get(i);
                        GetProjectsCommand.ProjectCommandModel projectCommandModel = new GetProjectsCommand.ProjectCommandModel(projectJsonObject);
                        String projectModelId = projectCommandModel.id;
                        ProjectRealmModel projectRealmModel = getProjectModelFromdb(realm, projectModelId);
                        if (projectRealmModel == null)
                        {
                            projectRealmModel = realm.createObject(ProjectRealmModel.class, projectModelId);
                        }
                        projectRealmModel.setProjectRemoteId(projectCommandModel.id);
                        projectRealmModel.setName(projectCommandModel.name);

                        // Keeps each project in the SuperModel list only once, even when the same
                        // array is stored again.
                        if (superModel.ALL_PROJECTSLIST.indexOf(projectRealmModel) == -1)
                        {
                            superModel.ALL_PROJECTSLIST.add(projectRealmModel);
                        }

                        realm.copyToRealmOrUpdate(projectRealmModel);
                    }catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                }
            }
        });
        realm.close();
    }

    /**
     * Performs the same lookup as getProjectModelFromDB.
     */
    public ProjectRealmModel getProjectModelFromdb(Realm realm, String projectIdentifier)
    {
        RealmResults<ProjectRealmModel> projectRealmModels = realm.where(ProjectRealmModel.class)
                .equalTo("projectModelId", Long.parseLong(projectIdentifier)).findAll();
        if (projectRealmModels.size() > 0)
        {
            return projectRealmModels.get(0);
        }
        return null;
    }

    /**
     * maxId is shared by both max lookups and is overwritten on every call. Both return 1 for an
     * empty table, not 0, so the first row created in either table gets id 2.
     */
    long maxId = 1;
    /**
     * Realm's max returns null for an empty table, which is mapped to 1. The caller adds 1 to get
     * the next primary key.
     */
    public long getTrackRealmTableMaxId(Realm realm)
    {
        Number number = realm.where(AudiopediaTrackModel.class).max("trackModelId");
        if (number == null)
            maxId = 1;
        else
            maxId = number.longValue();
        return maxId;
    }
    /**
     * Same scheme as the track lookup, applied to the rubrikModelId column and used by
     * createRubrikModel.
     */
    public long getRubrikRealmTableMaxId(Realm realm)
    {
        Number number = realm.where(RubrikRealmModel.class).max("rubrikModelId");
        if (number == null)
            maxId = 1;
        else
            maxId = number.longValue();
        return maxId;
    }

    /**
     * Holds the string fields of one track element; a key missing from the JSON leaves its field
     * null.
     */
    public static class TrackFromJsonModel{
        public String identifier;
        public String name;
        public String rubric;
        public String Length;
        public TrackFromJsonModel () {}
        public TrackFromJsonModel(JSONObject trackJson)
        {
            // All four reads share one try block, so an exception while reading one key leaves it
            // and every later field null.
            try {

                if (trackJson.has("identifier"))
                {
                    identifier = trackJson.getString("identifier");
                }
                if (trackJson.has("name"))
                {
                    name = trackJson.getString("name");
                }
                if (trackJson.has("rubric"))
                {
                    rubric = trackJson.getString("rubric");
                }
                if (trackJson.has("Length"))
                {
                    Length = trackJson.getString("Length");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

}
