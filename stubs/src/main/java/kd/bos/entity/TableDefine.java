// Stand-in for the host platform: the table holding a bill's header or one of its entries.
package kd.bos.entity;

public class TableDefine {
    private final String tableName;
    private final Long tableId;

    public TableDefine(String tableName, Long tableId) {
        this.tableName = tableName;
        this.tableId = tableId;
    }

    public String getTableName() {
        return tableName;
    }

    public Long getTableId() {
        return tableId;
    }
}
