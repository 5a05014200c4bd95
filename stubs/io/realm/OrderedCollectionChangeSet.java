// Stand-in for Realm's io.realm.OrderedCollectionChangeSet: what one transaction did to a list.
// Deletions index the old list; insertions and changes index the new one.
package io.realm;

public class OrderedCollectionChangeSet {
    private final int[] deletions, insertions, changes;

    OrderedCollectionChangeSet(int[] deletions, int[] insertions, int[] changes) {
        this.deletions = deletions;
        this.insertions = insertions;
        this.changes = changes;
    }

    public int[] getDeletions() {
        return deletions;
    }

    public int[] getInsertions() {
        return insertions;
    }

    public int[] getChanges() {
        return changes;
    }
}
