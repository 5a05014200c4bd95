// Stand-in for Realm's io.realm.RealmQuery: rows of one class whose Java fields equal given values.
package io.realm;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class RealmQuery<E extends RealmObject> {
    private final Realm realm;
    private final Class<E> clazz;
    private final Map<String, Object> conditions = new LinkedHashMap<>();

    RealmQuery(Realm realm, Class<E> clazz) {
        this.realm = realm;
        this.clazz = clazz;
    }

    public RealmQuery<E> equalTo(String field, String value) {
        conditions.put(field, value);
        return this;
    }

    public RealmQuery<E> equalTo(String field, Long value) {
        conditions.put(field, value);
        return this;
    }

    /** Conditions are always joined by "and". */
    public RealmQuery<E> and() {
        return this;
    }

    public RealmResults<E> findAll() {
        List<E> found = new ArrayList<>();
        for (E row : realm.rows(clazz)) {
            boolean matches = true;
            for (Map.Entry<String, Object> condition : conditions.entrySet()) {
                matches &= Objects.equals(Realm.read(row, condition.getKey()), condition.getValue());
            }
            if (matches) {
                found.add(row);
            }
        }
        return new RealmResults<>(found);
    }

    /** The largest value of a numeric field among the found rows, or null when there are none. */
    public Number max(String field) {
        Long max = null;
        for (E row : findAll()) {
            long value = ((Number) Realm.read(row, field)).longValue();
            if (max == null || value > max) {
                max = value;
            }
        }
        return max;
    }
}
