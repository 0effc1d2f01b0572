// Stand-in for fr.cea.impact.core.utils.maths.MathUtil (CEA "impact" library, not available here):
// only count(int), the member that the HAL calls.
package fr.cea.impact.core.utils.maths;

import java.util.Iterator;
import java.util.NoSuchElementException;

public final class MathUtil {

    private MathUtil() {
    }

    /** Iterates 0, 1, ..., n-1 (nothing when n <= 0). */
    public static Iterable<Integer> count(final int n) {
        return () -> new Iterator<Integer>() {
            private int next = 0;

            @Override
            public boolean hasNext() {
                return next < n;
            }

            @Override
            public Integer next() {
                if (next >= n) {
                    throw new NoSuchElementException();
                }
                return next++;
            }
        };
    }
}
