/*
 * Mutable holder of DBTypeInfo entries: it starts with an empty list, the getter exposes the live
 * list, and the setter replaces it outright.
 */
package com.vellelia.distro.tech.commons.basis.jdbc.struc;

import java.util.ArrayList;
import java.util.List;

public class DBTypeCollection {
    protected List<DBTypeInfo> dbTypeInfos;

    public DBTypeCollection() {
        dbTypeInfos = new ArrayList<DBTypeInfo>();
    }

    public List<DBTypeInfo> getDbTypeInfos() {
        return dbTypeInfos;
    }

    public void setDbTypeInfos(List<DBTypeInfo> dbTypeInfos) {
        this.dbTypeInfos = dbTypeInfos;
    }
}
