/*
 * Immutable key that combines two ints and two strings, with field-by-field equality and a
 * matching hash, so it can be used in hash-based maps and sets.
 */
package unnamed;

import java.util.Arrays;
import java.util.Objects;

public final class LookupKey {
    public final String uuid;
    public final int major;
    public final int minor;
    public final String instanceId;

    public LookupKey(int major, int minor, String uuid, String instanceId) {
        this.uuid = uuid;
        this.instanceId = instanceId;
        this.major = major;
        this.minor = minor;
    }

    @Override
    public final boolean equals(Object object) {
        if (this == object) {
            return true;
        }
        if (!(object instanceof LookupKey)) {
            return false;
        }
        LookupKey key = (LookupKey) object;
        // Objects.equals treats two nulls as equal, so keys whose uuid and instanceId are both
        // null can still match.
        return major == key.major && minor == key.minor && Objects.equals(uuid, key.uuid) && Objects.equals(instanceId, key.instanceId);
    }

    @Override
    public final int hashCode() {
        // Hashes exactly the four fields that equals compares, so equal keys always give equal
        // hashes.
        return Arrays.hashCode(new Object[]{uuid, instanceId, major, minor});
    }
}
