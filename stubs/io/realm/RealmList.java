// Stand-in for Realm's io.realm.RealmList: a list field of a stored model, whose listeners hear
// each transaction that changed it (see Realm).
package io.realm;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class RealmList<E> extends CopyOnWriteArrayList<E> {
    final List<OrderedRealmCollectionChangeListener<RealmList<E>>> listeners = new CopyOnWriteArrayList<>();

    public RealmList() {
    }

    public void addChangeListener(OrderedRealmCollectionChangeListener<RealmList<E>> listener) {
        listeners.add(listener);
        Realm.getDefaultInstance().watch(this);
    }

    public void removeChangeListener(OrderedRealmCollectionChangeListener<RealmList<E>> listener) {
        listeners.remove(listener);
    }
}
