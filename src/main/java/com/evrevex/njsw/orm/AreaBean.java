/*
 * One region that Gson reads, ORMLite stores in the area table, and a picker view shows.
 */
package com.evrevex.njsw.orm;

import com.bigkoo.pickerview.model.IPickerViewData;
import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * 地区（省、市、县）：ag/getagriculturallist 的一条（Gson），也是本地 area 表的一行（ORMLite）。
 * grade 1 为省级，parent_id 为上一级的 id。
 */
@DatabaseTable(tableName = "area")
public class AreaBean implements IPickerViewData {
    /**
     * id = true makes this string the primary key, so ids must be unique within the table.
     */
    @DatabaseField(id = true, columnName = "id")
    private String id;
    @DatabaseField(columnName = "name")
    private String name;
    /**
     * The JSON key parent_id maps to parentId, and the column keeps the name parent_id.
     */
    @SerializedName("parent_id")
    @DatabaseField(columnName = "parent_id")
    private String parentId;
    @DatabaseField(columnName = "grade")
    private int grade;

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    public String getPickerViewText() {
        // A null name shows as empty text in the picker.
        return name == null ? "" : name;
    }

    @Override
    public String toString() {
        // Unlike getPickerViewText, this returns null when name is null.
        return name;
    }
}
