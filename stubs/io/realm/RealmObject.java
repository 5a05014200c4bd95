// Stand-in for Realm's io.realm.RealmObject: base class of the stored models (see Realm).
package io.realm;

public abstract class RealmObject {
}
