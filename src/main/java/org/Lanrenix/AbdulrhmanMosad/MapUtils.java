package org.Lanrenix.AbdulrhmanMosad;

import java.util.HashMap;

/**
 * Map helpers.
 */
public final class MapUtils {
    private MapUtils() {
    }

    /**
     * A HashMap sized so that the expected number of entries fits without rehashing at the
     * default load factor of 0.75.
     *
     * @param expectedSize number of entries expected
     */
    public static <K, V> HashMap<K, V> newHashMapForExpectedSize(int expectedSize) {
        int capacity = expectedSize < 3 ? expectedSize + 1 : (int) (expectedSize / 0.75f + 1.0f);
        return new HashMap<>(Math.max(capacity, 1));
    }
}
