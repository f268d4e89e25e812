// Stand-in for the host platform: the sort order of a list column.
package kd.bos.entity.filter;

public enum SortType {
    NotOrder, ASC, DESC
}
