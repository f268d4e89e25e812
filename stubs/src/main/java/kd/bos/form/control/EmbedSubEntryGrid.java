// Stand-in for the host platform: the grid of a sub-entry shown inside its entry's grid.
package kd.bos.form.control;

public class EmbedSubEntryGrid extends EntryGrid {
}
