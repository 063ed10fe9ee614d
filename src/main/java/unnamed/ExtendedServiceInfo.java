/*
 * Holds a base service record plus two extra boolean flags: eleven constructor arguments go
 * unchanged to the superclass, and the last two are stored in public final fields.
 */
package unnamed;

public final class ExtendedServiceInfo extends BaseServiceInfo {

    public final boolean flagQ;

    public final boolean flagR;

    public ExtendedServiceInfo(String id,
                               Source source,
                               long timeValue,
                               int count,
                               long startTime,
                               Metadata metadata,
                               String text,
                               String extraText,
                               long offset,
                               long length,
                               boolean flag1,
                               boolean flagQ,
                               boolean flagR) {
        // The superclass constructor must run first, so every base field is set before the two
        // flags are assigned.
        super(id, source, timeValue, count, startTime, metadata, text, extraText, offset, length, flag1);
        this.flagQ = flagQ;
        this.flagR = flagR;
    }

}
