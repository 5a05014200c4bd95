/*
 * Stand-in for Realm (io.realm.Realm), whose native library does not load on a desktop JVM.
 * One in-memory store per process, not kept across restarts: objects by class and @PrimaryKey,
 * queries by equality of the models' Java fields. Writes from any thread take turns and are seen
 * at once by every thread. After each transaction, each RealmList with listeners that it changed
 * (elements added, removed, or their fields set to new values) calls them on the main looper.
 * A transaction that throws is not rolled back.
 */
package io.realm;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import io.realm.annotations.PrimaryKey;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.locks.ReentrantLock;

public class Realm {
    private static final Realm INSTANCE = new Realm();

    private final Map<Class<?>, Map<Object, RealmObject>> tables = new HashMap<>();
    private final ReentrantLock writeLock = new ReentrantLock();
    private final Set<RealmList<?>> watchedLists = Collections.newSetFromMap(new IdentityHashMap<RealmList<?>, Boolean>());
    /** Each watched list's rows, and each row's field values, as they were when the transaction began. */
    private final Map<RealmList<?>, List<Object>> rowsBefore = new IdentityHashMap<>();
    private final Map<RealmList<?>, List<List<Object>>> valuesBefore = new IdentityHashMap<>();

    public interface Transaction {
        void execute(Realm realm);
    }

    public static void init(Context context) {
    }

    public static Realm getDefaultInstance() {
        return INSTANCE;
    }

    /** The store lives as long as the process, so closing an instance releases nothing and it stays usable. */
    public void close() {
    }

    public void executeTransaction(Transaction transaction) {
        beginTransaction();
        try {
            transaction.execute(this);
        } finally {
            commitTransaction();
        }
    }

    public void beginTransaction() {
        writeLock.lock();
        for (RealmList<?> list : watchedLists) {
            List<Object> rows = new ArrayList<>(list);
            List<List<Object>> values = new ArrayList<>();
            for (Object row : rows) {
                values.add(values(row));
            }
            rowsBefore.put(list, rows);
            valuesBefore.put(list, values);
        }
    }

    public void commitTransaction() {
        try {
            for (Map.Entry<RealmList<?>, List<Object>> entry : rowsBefore.entrySet()) {
                RealmList<?> list = entry.getKey();
                List<Object> before = entry.getValue();
                List<Object> after = new ArrayList<>(list);
                List<Integer> deletions = new ArrayList<>(), insertions = new ArrayList<>(), changes = new ArrayList<>();
                for (int i = 0; i < before.size(); i++) {
                    if (!after.contains(before.get(i))) {
                        deletions.add(i);
                    }
                }
                for (int i = 0; i < after.size(); i++) {
                    int old = before.indexOf(after.get(i));
                    if (old < 0) {
                        insertions.add(i);
                    } else if (!valuesBefore.get(list).get(old).equals(values(after.get(i)))) {
                        changes.add(i);
                    }
                }
                if (!deletions.isEmpty() || !insertions.isEmpty() || !changes.isEmpty()) {
                    notify(list, new OrderedCollectionChangeSet(ints(deletions), ints(insertions), ints(changes)));
                }
            }
        } finally {
            rowsBefore.clear();
            valuesBefore.clear();
            writeLock.unlock();
        }
    }

    /** Throws when a row of this class already has the key. */
    public <E extends RealmObject> E createObject(Class<E> clazz, Object primaryKeyValue) {
        try {
            E row = clazz.getDeclaredConstructor().newInstance();
            Field key = primaryKey(clazz);
            key.set(row, key.getType() == long.class ? Long.valueOf(primaryKeyValue.toString()) : primaryKeyValue);
            synchronized (tables) {
                if (table(clazz).putIfAbsent(key.get(row), row) != null) {
                    throw new IllegalArgumentException(clazz.getSimpleName() + ": primary key value already exists: " + primaryKeyValue);
                }
            }
            return row;
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException(clazz.getName(), e);
        }
    }

    /** Stores the object under its key, in place of any row that had that key. */
    public <E extends RealmObject> E copyToRealmOrUpdate(E object) {
        try {
            synchronized (tables) {
                table(object.getClass()).put(primaryKey(object.getClass()).get(object), object);
            }
            return object;
        } catch (IllegalAccessException e) {
            throw new IllegalArgumentException(object.getClass().getName(), e);
        }
    }

    public <E extends RealmObject> RealmQuery<E> where(Class<E> clazz) {
        return new RealmQuery<>(this, clazz);
    }

    @SuppressWarnings("unchecked")
    <E> List<E> rows(Class<E> clazz) {
        synchronized (tables) {
            return new ArrayList<>((Collection<E>) table(clazz).values());
        }
    }

    void watch(RealmList<?> list) {
        writeLock.lock();
        watchedLists.add(list);
        writeLock.unlock();
    }

    static Object read(Object row, String fieldName) {
        try {
            Field field = row.getClass().getDeclaredField(fieldName);
            field.setAccessible(true);
            return field.get(row);
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException(row.getClass().getName() + "." + fieldName, e);
        }
    }

    private Map<Object, RealmObject> table(Class<?> clazz) {
        return tables.computeIfAbsent(clazz, c -> new LinkedHashMap<>());
    }

    private static Field primaryKey(Class<?> clazz) {
        for (Field field : clazz.getDeclaredFields()) {
            if (field.isAnnotationPresent(PrimaryKey.class)) {
                field.setAccessible(true);
                return field;
            }
        }
        throw new IllegalArgumentException(clazz.getName() + " has no @PrimaryKey");
    }

    /** The row's field values; a list field is copied, so that adding to it counts as a change. */
    private static List<Object> values(Object row) {
        List<Object> values = new ArrayList<>();
        for (Field field : row.getClass().getDeclaredFields()) {
            if (!Modifier.isStatic(field.getModifiers())) {
                Object value = read(row, field.getName());
                values.add(value instanceof List ? new ArrayList<>((List<?>) value) : value);
            }
        }
        return values;
    }

    private static int[] ints(List<Integer> indexes) {
        int[] array = new int[indexes.size()];
        for (int i = 0; i < array.length; i++) {
            array[i] = indexes.get(i);
        }
        return array;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static void notify(final RealmList list, final OrderedCollectionChangeSet changeSet) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                for (Object listener : list.listeners) {
                    ((OrderedRealmCollectionChangeListener) listener).onChange(list, changeSet);
                }
            }
        });
    }
}
