/*
 * Immutable key that identifies an invoice write service by three values: the bill entity id, the
 * import mode and the client type. equals and hashCode both use all three fields, so keys built
 * from the same values are interchangeable in hash-based collections.
 */
package kd.fi.er.formplugin.invoicecloud.v3.writer;

import java.util.Objects;

/**
 * 发票写入服务 Key 值对象。
 * <p>
 * 三维坐标：单据标识 + 导入模式 + 客户端类型。
 */
public class InvoiceWriteKey {
    /** 单据标识 */
    private final String entityId;
    /** 导入模式 */
    private final ImportMode importMode;
    /** 客户端类型 */
    private final ClientType clientType;

    /**
     * 构造方法。
     *
     * @param entityId   单据标识
     * @param importMode 导入模式
     * @param clientType 客户端类型
     */
    public InvoiceWriteKey(String entityId, ImportMode importMode, ClientType clientType) {
        this.entityId = entityId;
        this.importMode = importMode;
        this.clientType = clientType;
    }

    /**
     * 获取单据标识。
     *
     * @return 单据标识
     */
    public String getEntityId() {
        return entityId;
    }

    /**
     * 获取导入模式。
     *
     * @return 导入模式
     */
    public ImportMode getImportMode() {
        return importMode;
    }

    /**
     * 获取客户端类型。
     *
     * @return 客户端类型
     */
    public ClientType getClientType() {
        return clientType;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // Comparing with getClass means an instance of a subclass never equals an InvoiceWriteKey,
        // which keeps equals symmetric.
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        InvoiceWriteKey that = (InvoiceWriteKey) o;
        // The enums are compared by identity. entityId may be null, so two keys with null ids and
        // the same mode and client type are equal.
        return Objects.equals(entityId, that.entityId)
                && importMode == that.importMode
                && clientType == that.clientType;
    }

    @Override
    public int hashCode() {
        // Uses the same three fields as equals, and all of them are final, so a key's hash never
        // changes while it sits in a hash map.
        return Objects.hash(entityId, importMode, clientType);
    }

    @Override
    public String toString() {
        return "InvoiceWriteKey{"
                + "entityId='" + entityId + '\''
                + ", importMode=" + importMode
                + ", clientType=" + clientType
                + '}';
    }
}
