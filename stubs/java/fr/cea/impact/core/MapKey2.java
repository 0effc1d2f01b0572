// Stand-in for fr.cea.impact.core.MapKey2 (CEA "impact" library, not available here):
// a two-part map key with value equality, plus the key-set helpers that the HAL calls.
package fr.cea.impact.core;

import java.util.LinkedHashSet;
import java.util.Objects;
import java.util.Set;

public final class MapKey2<K1, K2> {

    private final K1 key1;
    private final K2 key2;

    public MapKey2(K1 key1, K2 key2) {
        this.key1 = key1;
        this.key2 = key2;
    }

    /** All first keys of the set. */
    public static <K1, K2> Set<K1> buildKey1Set(Set<MapKey2<K1, K2>> keys) {
        Set<K1> res = new LinkedHashSet<>();
        for (MapKey2<K1, K2> k : keys) {
            res.add(k.key1);
        }
        return res;
    }

    /** The second keys paired with the given first key. */
    public static <K1, K2> Set<K2> buildKey21Set(K1 key1, Set<MapKey2<K1, K2>> keys) {
        Set<K2> res = new LinkedHashSet<>();
        for (MapKey2<K1, K2> k : keys) {
            if (Objects.equals(k.key1, key1)) {
                res.add(k.key2);
            }
        }
        return res;
    }

    /** The first keys paired with the given second key (the reverse of {@link #buildKey21Set}). */
    public static <K1, K2> Set<K1> buildKey12Set(K2 key2, Set<MapKey2<K1, K2>> keys) {
        Set<K1> res = new LinkedHashSet<>();
        for (MapKey2<K1, K2> k : keys) {
            if (Objects.equals(k.key2, key2)) {
                res.add(k.key1);
            }
        }
        return res;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof MapKey2)) {
            return false;
        }
        MapKey2<?, ?> other = (MapKey2<?, ?>) o;
        return Objects.equals(key1, other.key1) && Objects.equals(key2, other.key2);
    }

    @Override
    public int hashCode() {
        return 31 * Objects.hashCode(key1) + Objects.hashCode(key2);
    }
}
