/*
 * Holds the field values used to group multi-DSN routing: a group key, company code ID, fiscal
 * year, fiscal year period and document date, all kept as strings. Every setter except setGroupKey
 * ignores null or empty input, so values can be gathered from several sources without a later
 * blank value erasing one set earlier.
 */
package com.vellelia.distro.erp.support.dsn.dynamic.change.commons.config;

import org.apache.commons.lang3.StringUtils;

/**
 * 多dsn分组字段项
 */
public class DsnGroupKeyItem {

    /**
     * 分组键
     */
    private String groupKey;

    /**
     * 公司字段CompanyCodeID
     */
    private String companyCodeID;

    /**
     * 财期字段值
     */
    private String fiscalYearPeriod;

    /**
     * 单据日期字段值
     */
    private String documentDate;

    /**
     * 会计年度
     */
    private String fiscalYear;

    /**
     * The five STR_GroupField_ constants spell out, as text, the names of the grouping fields this
     * class holds.
     */
    public static final String STR_GroupField_GroupKey = "GroupKey";

    public static final String STR_GroupField_CompanyCodeID = "CompanyCodeID";

    public static final String STR_GroupField_DocumentDate = "DocumentDate";

    public static final String STR_GroupField_FiscalYear = "FiscalYear";

    public static final String STR_GroupField_FiscalYearPeriod = "FiscalYearPeriod";


    public String getGroupKey() {
        return groupKey;
    }

    /**
     * Unlike the other setters this one overwrites unconditionally, so passing null or an empty
     * string clears the group key.
     */
    public void setGroupKey(String groupKey) {
        this.groupKey = groupKey;
    }

    public String getCompanyCodeID() {
        return companyCodeID;
    }

    public void setCompanyCodeID(String companyCodeID) {
        // 空值不覆盖已有值
        if (StringUtils.isNotEmpty(companyCodeID)) {
            this.companyCodeID = companyCodeID;
        }
    }

    public String getFiscalYearPeriod() {
        return fiscalYearPeriod;
    }

    /**
     * For example, setting "A" and then "" leaves "A" in place, because StringUtils.isNotEmpty is
     * false for both null and "".
     */
    public void setFiscalYearPeriod(String fiscalYearPeriod) {
        if (StringUtils.isNotEmpty(fiscalYearPeriod)) {
            this.fiscalYearPeriod = fiscalYearPeriod;
        }
    }

    public String getDocumentDate() {
        return documentDate;
    }

    public void setDocumentDate(String documentDate) {
        if (StringUtils.isNotEmpty(documentDate)) {
            this.documentDate = documentDate;
        }
    }

    public String getFiscalYear() {
        return fiscalYear;
    }

    public void setFiscalYear(String fiscalYear) {
        if (StringUtils.isNotEmpty(fiscalYear)) {
            this.fiscalYear = fiscalYear;
        }
    }
}
