/*
 * A row of the syncpoints table and the Gson shape of each entry in the user syncpoints reply; the
 * string id is the primary key, and sizes, order and timestamps are kept as BigDecimal.
 */
package jp.veltaria.api.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.math.BigDecimal;

/**
 * 同期ポイント。
 */
@DatabaseTable(tableName = "syncpoints")
public class Syncpoint {

    @DatabaseField(id = true)
    public String id;

    @DatabaseField
    public String type;

    @DatabaseField
    public String name;

    @DatabaseField
    public String contents_root_id;

    @DatabaseField
    public BigDecimal storage_used_size;

    @DatabaseField
    public BigDecimal storage_available_size;

    @DatabaseField
    public BigDecimal order_number;

    @DatabaseField
    public BigDecimal created;

    @DatabaseField
    public BigDecimal updated;

}
