package unnamed;

import java.util.Collections;
import java.util.WeakHashMap;

/**
 * Holds no state; only its static block runs.
 */
public final class WeakCacheUtil {

    // Creates a weak-keyed set without keeping it.
    static {
        Collections.newSetFromMap(new WeakHashMap());
    }

}
