/* Stand-in for the host platform's link table definition: one table id per entity and entry. */
package kd.bos.entity.botp.runtime;

public class TableDefine {
    private final String entityKey;
    private final Long tableId;

    public TableDefine(String entityKey, Long tableId) {
        this.entityKey = entityKey;
        this.tableId = tableId;
    }

    public String getEntityKey() {
        return entityKey;
    }

    public Long getTableId() {
        return tableId;
    }
}
