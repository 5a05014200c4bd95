// Stand-in for Realm's io.realm.OrderedRealmCollectionChangeListener (see Realm).
package io.realm;

public interface OrderedRealmCollectionChangeListener<T> {
    void onChange(T collection, OrderedCollectionChangeSet changeSet);
}
