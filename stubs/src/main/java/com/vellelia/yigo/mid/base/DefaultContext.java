/*
 * Stand-in (stubs/) for the Yigo platform's DefaultContext: the Env of the caller, the DB manager of
 * the default DSN (opened on first use; commit, rollback and close go to its connection), the document
 * and form being worked on, parameters and head infos of the request, and the formula evaluator.
 * A context made from another (new DefaultContext(parent)) shares the parent's Env and DB manager;
 * only the context that opened the DB manager commits, rolls back and closes it.
 */
package com.vellelia.yigo.mid.base;

import com.vellelia.yes.common.struct.StringHashMap;
import com.vellelia.yes.mid.connection.DSNManager;
import com.vellelia.yigo.meta.dataobject.MetaDataObject;
import com.vellelia.yigo.mid.connection.IDBManager;
import com.vellelia.yigo.mid.parser.MidParser;
import com.vellelia.yigo.struct.document.Document;
import com.vellelia.yigo.struct.env.Env;

import java.sql.Connection;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

public class DefaultContext implements IServiceContext {
	private static final AtomicLong LAST_OID = new AtomicLong();

	private final VE ve;
	private final DefaultContext parent;
	private IDBManager dbManager;
	private Document document;
	private String formKey;
	private MetaDataObject dataObject;
	private final Map<String, Object> paras = new StringHashMap<>();
	private Map<String, Object> headInfos = new StringHashMap<>();

	public DefaultContext(VE ve) {
		this.ve = ve;
		this.parent = null;
		ve.setContext(this);
	}

	public DefaultContext(DefaultContext parent) {
		this.ve = parent.ve;
		this.parent = parent;
		this.document = parent.document;
		this.formKey = parent.formKey;
		this.dataObject = parent.dataObject;
		this.headInfos = parent.headInfos;
	}

	@Override
	public VE getVE() {
		return ve;
	}

	public Env getEnv() {
		return ve.getEnv();
	}

	public IDBManager getDBManager() throws Throwable {
		if (null != parent) {
			return parent.getDBManager();
		}
		if (null == dbManager) {
			String dsn = DSNManager.getInstance().getDefaultDSN();
			if (null == dsn) {
				throw new IllegalStateException("未配置数据源(DSN)");
			}
			dbManager = DSNManager.getInstance().getDBManager(dsn);
		}
		return dbManager;
	}

	public MidParser getMidParser() {
		return new MidParser(this);
	}

	public Object getPara(String key) {
		return paras.get(key);
	}

	public void setPara(String key, Object value) {
		paras.put(key, value);
	}

	public String getHeadInfo(String key) {
		Object v = headInfos.get(key);
		return null == v ? null : v.toString();
	}

	public void setHeadInfos(Map<String, Object> headInfos) {
		this.headInfos = new StringHashMap<>(headInfos);
	}

	public Document getDocument() {
		return document;
	}

	public void setDocument(Document document) {
		this.document = document;
	}

	public String getFormKey() {
		return formKey;
	}

	public void setFormKey(String formKey) {
		this.formKey = formKey;
	}

	public MetaDataObject getDataObject() {
		return dataObject;
	}

	public void setDataObject(MetaDataObject dataObject) {
		this.dataObject = dataObject;
	}

	/**
	 * A new object id, unique and rising: milliseconds since 1970 times 1000 plus a counter.
	 */
	public long applyNewOID() {
		long now = System.currentTimeMillis() * 1000;
		return LAST_OID.updateAndGet(last -> Math.max(last + 1, now));
	}

	public void commit() throws Throwable {
		if (null == parent && null != dbManager) {
			dbManager.getConnection().commit();
		}
	}

	public void rollback() throws Throwable {
		if (null == parent && null != dbManager) {
			dbManager.getConnection().rollback();
		}
	}

	@Override
	public void close() throws Throwable {
		if (null == parent && null != dbManager) {
			Connection conn = dbManager.getConnection();
			dbManager = null;
			conn.close();
		}
	}
}
