/*
 * Startup listener that seeds the YBS_DSNChange tables from the classpath resource MultiDSN.yml,
 * but only when the head table is empty. It parses the YAML into a MultiDSNConfig, and returns
 * early if YBS_DSNChange already holds any row. Otherwise it writes one head row, then child rows
 * for the xa and druid property sets, each DSN item, and each item's group keys. Every child row's
 * SOID is the head OID, and group-key rows also carry their DSN item's OID as POID. The inserts
 * are committed together or rolled back together.
 */
package com.vellelia.distro.erp.support.dsn.dynamic.change.server.yigoext.listener;

import com.vellelia.distro.erp.support.dsn.dynamic.change.commons.config.DSNItem;
import com.vellelia.distro.erp.support.dsn.dynamic.change.commons.config.DsnGroupKeyItem;
import com.vellelia.distro.erp.support.dsn.dynamic.change.commons.config.ExtConfig;
import com.vellelia.distro.erp.support.dsn.dynamic.change.commons.config.MultiDSNConfig;
import com.vellelia.yes.base.IStartListener;
import com.vellelia.yes.common.log.LogSvr;
import com.vellelia.yigo.mid.base.DefaultContext;
import com.vellelia.yigo.mid.connection.IDBManager;
import com.vellelia.yigo.struct.datatable.DataTable;

import java.io.InputStream;
import java.util.List;
import java.util.Map;

import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.Constructor;

public class DSNConfigInitialize implements IStartListener {
    @Override
    public void invoke(DefaultContext context) throws Throwable {
        LogSvr.getInstance().info("初始化MultiDSN.yml.");

        // Parsing happens before the emptiness check, so a malformed MultiDSN.yml fails startup
        // even when the tables are already seeded.
        Yaml yaml = new Yaml(new Constructor(MultiDSNConfig.class));
        MultiDSNConfig multiDSNConfig;
        try (InputStream properties = this.getClass().getClassLoader()
                .getResourceAsStream("MultiDSN.yml")) {
            multiDSNConfig = yaml.loadAs(properties, MultiDSNConfig.class);
        }

        IDBManager dbManager = context.getDBManager();

        // Any existing head row means the data was seeded or edited before, so nothing is written;
        // this keeps repeated startups from inserting duplicates.
        DataTable dataTable = dbManager.execQuery("select * from YBS_DSNChange");
        if (dataTable != null && dataTable.size() > 0) {
            return;
        }
        // This one OID serves as the head row's own OID and SOID, and as the SOID of every child
        // row, which ties all inserted rows to one document.
        Long newID = context.applyNewOID();
        try {
            /***
             * insert into YBS_DSNChange (OID,SOID,User,Password,DbType,ConnectionType,DbFactory,Driver,DriverExt,ExtConfig,ExtConfig2)
             * values (?,?,?,?,?,?,?,?,?,?,?)
             */
            String headSql = "insert into YBS_DSNChange (OID,SOID,User,Password,DbType,ConnectionType,DbFactory,Driver,DriverExt,ExtConfig,ExtConfig2) values (?,?,?,?,?,?,?,?,?,?,?)";
            // The eleven array values map by position to the column list, so the SQL column order
            // and the array order must stay aligned.
            dbManager.execPrepareUpdate(headSql, new Object[]{newID, newID, multiDSNConfig.getUser(), multiDSNConfig.getPassword(),
                    multiDSNConfig.getDbType(), multiDSNConfig.getConnectionType(), multiDSNConfig.getDbFactory(), multiDSNConfig.getDriver(),
                    multiDSNConfig.getDriverExt(), multiDSNConfig.getExtConfig(), multiDSNConfig.getExtConfig2()});

            /***
             * 保存XA配置
             */
            ExtConfig xaConfig = getExtConfigByName("xa", multiDSNConfig.getExtConfigs());
            /***
             * insert into YBS_DSNChangeXaConfig (OID,SOID,PropName,PropValue) values (?,?,?,?)
             */
            String xaExtConfigSql = "insert into YBS_DSNChangeXaConfig (OID,SOID,PropName,PropValue) values (?,?,?,?)";
            // getExtConfigByName returns null when no entry named xa exists, so the YAML must
            // define an xa ext config with props. Otherwise this line throws and the catch rolls
            // everything back.
            Map<String, String> xaProps = xaConfig.getProps();
            for (Map.Entry<String, String> entry : xaProps.entrySet()){
                // Each property becomes its own row with a fresh OID; for example, props {a:1,
                // b:2} yield two rows that both have SOID newID.
                Long newOID = context.applyNewOID();
                dbManager.execPrepareUpdate(xaExtConfigSql, new Object[]{newOID, newID, entry.getKey(), entry.getValue()});
            }

            /***
             * 保存Druid配置
             */
            ExtConfig druidConfig = getExtConfigByName("druid", multiDSNConfig.getExtConfigs());
            /***
             * insert into YBS_DSNChangeDruidConfig (OID,SOID,PropName,PropValue) values (?,?,?,?)
             */
            String druidExtConfigSql = "insert into YBS_DSNChangeDruidConfig (OID,SOID,PropName,PropValue) values (?,?,?,?)";
            // Carries the same precondition as xa: the YAML must contain an ext config named druid
            // with non-null props.
            Map<String, String> druidProps = druidConfig.getProps();
            for (Map.Entry<String, String> entry : druidProps.entrySet()){
                Long newOID = context.applyNewOID();
                dbManager.execPrepareUpdate(druidExtConfigSql, new Object[]{newOID, newID, entry.getKey(), entry.getValue()});
            }

            /***
             * 保存DSN配置
             */
            List<DSNItem> dsnitems = multiDSNConfig.getDsnItems();
            /***
             * insert into YBS_DSNChangeDtl(OID,SOID,Name,Url,ConnectionType,Driver,User,Password,DbType,DbFactory,DriverExt,ExtConfig,ExtConfig2) values(?,?,?,?,?,?,?,?,?,?,?,?,?)
             */
            String dtlSql = "insert into YBS_DSNChangeDtl(OID,SOID,Name,Url,ConnectionType,Driver,User,Password,DbType,DbFactory,DriverExt,ExtConfig,ExtConfig2) values(?,?,?,?,?,?,?,?,?,?,?,?,?)";
            // dsnItems must be non-null; an empty list inserts only the head row and the
            // ext-config rows.
            for (DSNItem dsnitem : dsnitems) {
                Long newOID = context.applyNewOID();
                dbManager.execPrepareUpdate(dtlSql, new Object[]{newOID, newID, dsnitem.getName(), dsnitem.getUrl(), dsnitem.getConnectionType(), dsnitem.getDriver(),
                        dsnitem.getUser(), dsnitem.getPassword(), dsnitem.getDbType(), dsnitem.getDbFactory(), dsnitem.getDriverExt(), dsnitem.getExtConfig(), dsnitem.getExtConfig2()});

                List<DsnGroupKeyItem> groupKeys = dsnitem.getGroupKeys();
                /***
                 * insert into YBS_GroupKeyItem(OID,SOID,POID, groupKey, CompanyCodeID, DocumentDate, FiscalYear, FiscalYearPeriod) values(?,?,?,?,?,?,?,?)
                 */
                String groupItemSql = "insert into YBS_GroupKeyItem(OID,SOID,POID, groupKey, CompanyCodeID, DocumentDate, FiscalYear, FiscalYearPeriod) values(?,?,?,?,?,?,?,?)";
                // Group keys are optional for each item; a null or empty list skips the nested
                // inserts.
                if (groupKeys != null && groupKeys.size() > 0) {
                    for (DsnGroupKeyItem groupKeyItem : groupKeys) {
                        Long newSubDtlOID = context.applyNewOID();
                        // POID is the DSN item's row OID, so each group key links to its detail
                        // row while its SOID still points at the head.
                        dbManager.execPrepareUpdate(groupItemSql, new Object[]{newSubDtlOID, newID, newOID, groupKeyItem.getGroupKey(), groupKeyItem.getCompanyCodeID(),
                                groupKeyItem.getDocumentDate(), groupKeyItem.getFiscalYear(),  groupKeyItem.getFiscalYearPeriod()});
                    }
                }
            }
            // Commits the head and all child inserts as one unit.
            context.commit();
        } catch (Throwable e) {
            context.rollback();
            // Rethrows after rollback so the caller of invoke receives the original error.
            throw e;
        } finally {
            // Runs on both the success path and the failure path of the insert block.
            context.close();
        }
    }

    /**
     * Performs a linear, case-insensitive match on name and returns the first hit or null, so "XA"
     * in the YAML matches "xa". A null list, or an entry with a null name, throws here.
     */
    private ExtConfig getExtConfigByName(String name, List<ExtConfig> extConfigs) {
        for (ExtConfig extConfig : extConfigs) {
            if (extConfig.getName().equalsIgnoreCase(name)) {
                return extConfig;
            }
        }
        return null;
    }
}
