/*
 * Row shape shared by data-source stores: a string data map plus its source id, primary key, user
 * id and last-update time.
 */
package com.solrafen.snappii.database.orm;

import java.util.Date;
import java.util.Map;

public interface DataSourceRecord {
    void setDataMap(Map<String, String> dataMap);

    Map<String, String> getDataMap();

    Integer getDataSourceId();

    Integer getSnappiiPrimaryKey();

    public Integer getSnappiiUserId();

    public Date getSnappiiLastUpdate();
}
