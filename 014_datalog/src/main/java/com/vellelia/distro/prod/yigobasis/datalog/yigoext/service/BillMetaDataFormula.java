package com.vellelia.distro.prod.yigobasis.datalog.yigoext.service;

import java.util.ArrayList;
import java.util.List;

/**
 * 单据元数据相关公式: holds the system fields that the data log leaves out.
 */
public class BillMetaDataFormula {

    private static List<String> systemFields = new ArrayList<>();

    public static void setSystemFields(List<String> systemFields) {
        BillMetaDataFormula.systemFields = null == systemFields ? new ArrayList<>() : systemFields;
    }

    /**
     * 是否系统字段, compared without letter case.
     */
    public static boolean isSystemField(String fieldKey) {
        for (String systemField : systemFields) {
            if (systemField.equalsIgnoreCase(fieldKey)) {
                return true;
            }
        }
        return false;
    }
}
