// Stand-in for the host platform: the data behind a list (the bill entity it lists).
package kd.bos.entity.datamodel;

public interface IListModel {
    String getEntityId();
}
