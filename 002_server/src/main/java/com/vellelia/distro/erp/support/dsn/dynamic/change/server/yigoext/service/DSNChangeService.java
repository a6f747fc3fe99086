/*
 * Reads the single YBS_DSNChange form document and turns it into a MultiDSNConfig that is stored
 * locally and passed on to a producer. loadMultiDSNInfo loads the document through the form
 * metadata and drops its YBS_GroupKeyItem table. getMultiDSNConfig reads the head row, builds one
 * DSNItem per YBS_DSNChangeDtl row with that row's group keys queried separately, and adds the xa
 * and druid property tables. changeMultiDsnConfig stamps the result with a fresh signature, stores
 * it in MultiDSNConfigManager and then hands it to DSNChangeProducerRegister. loadGroupItem
 * separately replaces the group-key table of the context's current document with the rows for one
 * parent OID.
 */
package com.vellelia.distro.erp.support.dsn.dynamic.change.server.yigoext.service;

import com.vellelia.distro.erp.support.dsn.dynamic.change.commons.config.DSNItem;
import com.vellelia.distro.erp.support.dsn.dynamic.change.commons.config.DsnGroupKeyItem;
import com.vellelia.distro.erp.support.dsn.dynamic.change.commons.config.ExtConfig;
import com.vellelia.distro.erp.support.dsn.dynamic.change.commons.config.MultiDSNConfig;
import com.vellelia.distro.erp.support.dsn.dynamic.change.commons.config.MultiDSNConfigManager;
import com.vellelia.distro.erp.support.dsn.dynamic.change.commons.register.DSNChangeProducerRegister;
import com.vellelia.distro.tech.yigosupport.extension.base.IStaticMethodByNameExtServiceWrapper;
import com.vellelia.yigo.meta.form.MetaForm;
import com.vellelia.yigo.mid.base.DefaultContext;
import com.vellelia.yigo.mid.document.LoadFormData;
import com.vellelia.yigo.struct.datatable.DataTable;
import com.vellelia.yigo.struct.document.Document;
import com.vellelia.yigo.struct.document.FilterMap;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

public class DSNChangeService implements IStaticMethodByNameExtServiceWrapper {

	/**
	 * Takes the OID from the query over YBS_DSNChange and loads that document through
	 * LoadFormData. The context's form key, data object and document are reset first, so the load
	 * runs against the YBS_DSNChange metadata rather than whatever form the caller was holding.
	 */
	public static Object loadMultiDSNInfo(DefaultContext context) throws Throwable {

		DataTable head = (context.getDBManager()).execQuery(" select OID from YBS_DSNChange ");
		FilterMap filterMap = new FilterMap();
		// Only the OID in row 0 is used, so YBS_DSNChange is treated as holding one DSN-change
		// document.
		filterMap.setOID(head.getLong(0, "OID"));
		context.setFormKey("YBS_DSNChange");
		MetaForm metaForm = context.getVE().getMetaFactory().getMetaForm(context.getFormKey());
		context.setDataObject(metaForm.getDataSource().getDataObject());
		context.setDocument(null);
		LoadFormData loadData = new LoadFormData(context.getFormKey(), filterMap, null, null);
		Document document = loadData.load(context, null);
		// The group-key table is left out of the returned document. getMultiDSNConfig fetches
		// group keys per detail row by its own query, and loadGroupItem fills this table on
		// request.
		document.remove("YBS_GroupKeyItem");
		return document;
	}

	/**
	 * Order matters here: the signature is set on both the config and the manager before the
	 * config is stored and sent. As a result, the config that is sent carries the same signature
	 * the manager holds.
	 */
	public static void changeMultiDsnConfig(DefaultContext context) throws Throwable {
		MultiDSNConfig config = new MultiDSNConfig();
		config = getMultiDSNConfig(context, config);
		// A random UUID with its dashes removed, which leaves 32 hex characters.
		String signature = UUID.randomUUID().toString().replaceAll("-", "");
		config.setSignature(signature);
		MultiDSNConfigManager.getInstance().setSignature(signature);
		MultiDSNConfigManager.getInstance().setMultiDSNConfig(config);
		DSNChangeProducerRegister.getInstance().sendMsg(config);
	}

	/**
	 * Fills the given config and returns that same object. Row 0 of YBS_DSNChange supplies the
	 * common settings, and each detail row supplies its own DSN's settings.
	 */
	private static MultiDSNConfig getMultiDSNConfig(DefaultContext context, MultiDSNConfig config) throws Throwable {
		// 加载YBS_DSNChange单据数据
		Document document = (Document) loadMultiDSNInfo(context);
		// 获取YBS_DSNChange数据
		DataTable dataTable = document.get("YBS_DSNChange");
		// 给YBS_DSNChange的公用属性赋值
		config.setUser(dataTable.getString(0, "User"));
		config.setPassword(dataTable.getString(0, "Password"));
		config.setConnectionType(dataTable.getString(0, "ConnectionType"));
		config.setDriver(dataTable.getString(0, "Driver"));
		config.setDbType(dataTable.getString(0, "DbType"));
		config.setDbFactory(dataTable.getString(0, "DbFactory"));
		config.setDriverExt(dataTable.getString(0, "DriverExt"));
		config.setExtConfig(dataTable.getString(0, "ExtConfig"));
		config.setExtConfig2(dataTable.getString(0, "ExtConfig2"));
		// 获取YBS_DSNChangeDtl表中连接DSN的属性信息
		dataTable = document.get("YBS_DSNChangeDtl");
		List<DSNItem> dsnItems = new ArrayList<>();
		// 为连接DSN的属性信息字段赋值
		for (int i = 0; i < dataTable.size(); i++) {
			DSNItem dsnItem = new DSNItem();
			dsnItem.setUser(dataTable.getString(i, "User"));
			dsnItem.setPassword(dataTable.getString(i, "Password"));
			dsnItem.setConnectionType(dataTable.getString(i, "ConnectionType"));
			dsnItem.setDriver(dataTable.getString(i, "Driver"));
			dsnItem.setDbType(dataTable.getString(i, "DbType"));
			dsnItem.setDbFactory(dataTable.getString(i, "DbFactory"));
			dsnItem.setDriverExt(dataTable.getString(i, "DriverExt"));
			dsnItem.setExtConfig(dataTable.getString(i, "ExtConfig"));
			dsnItem.setExtConfig2(dataTable.getString(i, "ExtConfig2"));
			dsnItem.setUrl(dataTable.getString(i, "Url"));
			String name = dataTable.getString(i, "Name");
			dsnItem.setName(name);
			// Each DSN gets its own list, which stays empty when no group-key rows match.
			List<DsnGroupKeyItem> list = new ArrayList<>();
			// 获取GroupKey数据
			Long parentOID = dataTable.getLong(i, "OID");
			DataTable groupKeysDataTable = context.getDBManager()
					.execQuery("select * from YBS_GroupKeyItem where poid = " + parentOID);
			if (groupKeysDataTable != null && groupKeysDataTable.size() > 0) {
				int size = groupKeysDataTable.size();
				for (int j = 0; j < size; j++) {
					DsnGroupKeyItem groupKeyItem = new DsnGroupKeyItem();
					groupKeyItem.setGroupKey(groupKeysDataTable.getString(j, "GroupKey"));
					groupKeyItem.setCompanyCodeID(groupKeysDataTable.getString(j, "CompanyCodeID"));
					groupKeyItem.setFiscalYear(groupKeysDataTable.getString(j, "FiscalYear"));
					groupKeyItem.setFiscalYearPeriod(groupKeysDataTable.getString(j, "FiscalYearPeriod"));
					groupKeyItem.setDocumentDate(groupKeysDataTable.getString(j, "DocumentDate"));
					list.add(groupKeyItem);
				}
			}
			dsnItem.setGroupKeys(list);
			dsnItems.add(dsnItem);
		}
		config.setDsnItems(dsnItems);
		List<ExtConfig> extConfigs = new ArrayList<>();
		// xa配置
		dataTable = document.get("YBS_DSNChangeXaConfig");
		// The xa entry is added even when its table has no rows, in which case its property map is
		// empty. If a PropName repeats, the last row's value wins.
		ExtConfig xaConfig = new ExtConfig();
		xaConfig.setName("xa");
		HashMap<String, String> xaProps = new HashMap<>();
		for (int i = 0; i < dataTable.size(); i++) {
			xaProps.put(dataTable.getString(i, "PropName"), dataTable.getString(i, "PropValue"));
		}
		xaConfig.setProps(xaProps);
		extConfigs.add(xaConfig);
		// druid配置
		dataTable = document.get("YBS_DSNChangeDruidConfig");
		// The druid entry follows the same rules as xa, so extConfigs ends up holding two entries,
		// xa first and druid second.
		ExtConfig druidConfig = new ExtConfig();
		druidConfig.setName("druid");
		HashMap<String, String> druidProps = new HashMap<>();
		for (int i = 0; i < dataTable.size(); i++) {
			druidProps.put(dataTable.getString(i, "PropName"), dataTable.getString(i, "PropValue"));
		}
		druidConfig.setProps(druidProps);
		extConfigs.add(druidConfig);
		config.setExtConfigs(extConfigs);

		return config;
	}

	/**
	 * Works on the document already in the context, and always removes the group-key table first.
	 * The table is then refilled from rows whose poid equals args[0]. With no argument, or with no
	 * matching rows, the document is returned without that table.
	 */
	public static Object loadGroupItem(DefaultContext context, Object... args) throws Throwable {
		Document document = context.getDocument();
		document.remove("YBS_GroupKeyItem");
		if (args.length == 0) {
			return document;
		}
		Object parentOID = args[0];
		// 参数化查询, 避免拼接外部传入的参数
		String sql = "select * from YBS_GroupKeyItem where poid = ?";
		DataTable dataTable = context.getDBManager().execPrepareQuery(sql, parentOID);
		if (dataTable == null || dataTable.size() == 0) {
			return document;
		}
		document.put("YBS_GroupKeyItem", dataTable);
		return document;
	}

}
