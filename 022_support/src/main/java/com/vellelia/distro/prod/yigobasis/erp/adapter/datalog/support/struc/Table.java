/*
 * Serializable container for one table's changes inside a DiffDataJson, mapping a row id string to
 * its Row. CompareDataServiceUtil.dealRowData uses these keys to merge rows across snapshots.
 */
package com.vellelia.distro.prod.yigobasis.erp.adapter.datalog.support.struc;

import java.io.Serializable;
import java.util.Map;

public class Table implements Serializable {

    /**
     *  NotSerializableException 异常
     *  序列化ID
     */
    public static final long serialVersionUID = 20230308000001L;
    /* 数据信息 */
    private Map<String, Row> rowDataMap;

    public Map<String, Row> getRowDataMap() {
        return rowDataMap;
    }

    public void setRowDataMap(Map<String, Row> rowDataMap) {
        this.rowDataMap = rowDataMap;
    }
}
