/*
 * Caches Entry objects by int key in a SparseArray: getOrCreate returns the stored Entry or stores
 * and returns a new one, so repeated lookups share it.
 */
package unnamed;

import android.util.SparseArray;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Set;

public final class EntryStore {
    public final SparseArray entries = new SparseArray();
    public int count = 0;
    public final Set identityEntries = Collections.newSetFromMap(new IdentityHashMap());

    public final Entry getOrCreate(int i) {
        Entry entry = (Entry) this.entries.get(i);
        if (entry != null) {
            return entry;
        }
        Entry entry2 = new Entry();
        this.entries.put(i, entry2);
        return entry2;
    }
}
