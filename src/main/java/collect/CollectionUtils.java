/*
 * Builds a raw HashSet from an array, dropping duplicates and keeping no order.
 */
package collect;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public final class CollectionUtils {

    private CollectionUtils() {
    }

    public static Set setOf(Object[] elements) {
        return new HashSet<>(Arrays.asList(elements));
    }
}
