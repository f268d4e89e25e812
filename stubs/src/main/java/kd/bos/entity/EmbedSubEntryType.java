// Stand-in for the host platform: the row type of a sub-entry (an entry inside an entry's rows).
package kd.bos.entity;

public class EmbedSubEntryType extends EntryType {
    public EmbedSubEntryType(String name) {
        super(name);
    }
}
