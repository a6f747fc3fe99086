package com.vellelia.distro.prod.yigobasis.erp.adapter.datalog.support.struc;

import java.io.Serializable;
import java.util.Map;

/**
 * One row of a stored change set: status 0 unchanged, 1 new, 2 modified, 3 deleted, with the
 * original and the current values by column key. Its serialVersionUID binds the stored files too.
 */
public class Row implements Serializable {

    public static final long serialVersionUID = 20230308000001L;

    private int status;

    private Map<String, Object> originalRowData;

    private Map<String, Object> rowData;

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public Map<String, Object> getOriginalRowData() {
        return originalRowData;
    }

    public void setOriginalRowData(Map<String, Object> originalRowData) {
        this.originalRowData = originalRowData;
    }

    public Map<String, Object> getRowData() {
        return rowData;
    }

    public void setRowData(Map<String, Object> rowData) {
        this.rowData = rowData;
    }
}
