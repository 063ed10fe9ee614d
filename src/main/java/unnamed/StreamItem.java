/*
 * Passes its arguments to the superclass and exposes a source or a fallback, chosen by storage.e,
 * through f() and b(), while a() returns null.
 */
package unnamed;

import android.net.Uri;

import java.util.ArrayList;

/**
 * Item de stream.
 */
public final class StreamItem extends d60 {

    public final m40 source;
    public final jb0 fallback;

    public StreamItem(hn client, pr entity, ca0 storage, ArrayList links) {
        super(client, entity, storage, links);
        final Uri uri = Uri.parse(((x7) entity.get(0)).a);
        source = storage.e <= 0 ? null : new m40(storage.d, storage.e, null);
        // Exactly one of source and fallback is non-null: storage.e of 3 builds source and leaves
        // fallback null, while 0 or less builds only fallback.
        fallback = (source == null) ? new jb0(new m40(0, -1, null)) : null;
    }

    @Override
    public final String a() {
        return null;
    }

    @Override
    public final zc b() {
        return fallback;
    }

    @Override
    public final m40 f() {
        return source;
    }
}
