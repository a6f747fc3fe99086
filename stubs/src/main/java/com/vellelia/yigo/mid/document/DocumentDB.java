// Stand-in for the Yigo platform's document persistence: loads, saves and deletes documents over JDBC through
// the context's IDBManager (one row per document in head tables, keyed by OID; detail rows by SOID), runs the
// Pre/Post processes of MidProcessFlowHandler around SaveData/DeleteData, and creates the tables and columns of
// persisted meta tables that the database lacks.
package com.vellelia.yigo.mid.document;

import com.vellelia.yes.mid.service.MidProcessFlowHandler;
import com.vellelia.yigo.meta.dataobject.MetaColumn;
import com.vellelia.yigo.meta.dataobject.MetaDataObject;
import com.vellelia.yigo.meta.dataobject.MetaTable;
import com.vellelia.yigo.mid.base.DefaultContext;
import com.vellelia.yigo.mid.connection.IDBManager;
import com.vellelia.yigo.struct.datatable.DataTable;
import com.vellelia.yigo.struct.datatable.DataTableMetaData;
import com.vellelia.yigo.struct.document.Document;
import com.vellelia.yigo.tools.document.DocumentUtil;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DocumentDB {

	private static final Logger log = LoggerFactory.getLogger(DocumentDB.class);

	/** The identifier quoted for the database type (4 MySQL: backticks, 1 SQL Server: brackets, else double quotes). */
	public static String q(IDBManager dbm, String name) {
		switch (dbm.getDBType()) {
		case 4: return "`" + name + "`";
		case 1: return "[" + name + "]";
		default: return "\"" + name + "\"";
		}
	}

	// ---- load ----

	/** The document oid of the data object, read from its persisted tables (rows unchanged, cursors on row 0). */
	public static Document load(DefaultContext ctx, MetaDataObject mdo, long oid) throws Throwable {
		if (null == mdo) {
			throw new IllegalArgumentException("Data object not found.");
		}
		IDBManager dbm = ctx.getDBManager();
		Document doc = DocumentUtil.emptyDocument(mdo, oid);
		for (MetaTable t : mdo.getTableCollection()) {
			if (!t.isPersist()) {
				continue;
			}
			DataTable dt = doc.get(t.getKey());
			String sql = "SELECT * FROM " + q(dbm, t.getBindingDBTableName()) + " WHERE " + q(dbm, t.isHead() ? "OID" : "SOID")
					+ " = ?" + (t.isHead() ? "" : " ORDER BY " + q(dbm, "OID"));
			DataTable rs = dbm.execPrepareQuery(sql, oid);
			DataTableMetaData md = dt.getMetaData();
			for (int r = 0; r < rs.size(); r++) {
				dt.append();
				for (int c = 0; c < md.getColumnCount(); c++) {
					String key = md.getColumnInfo(c).getColumnKey();
					if (rs.getMetaData().constains(key)) {
						dt.setObject(r, c, rs.getObject(r, key), false);
					}
				}
			}
			dt.acceptChanges();
			dt.first();
		}
		return doc;
	}

	// ---- save ----

	/** Saves doc: gives it (the OID of its main head row when that has one, else a new one) and its new rows OIDs, runs the SaveData Pre processes, writes the changed rows, runs the Post processes. */
	public static void save(DefaultContext ctx, MetaDataObject mdo, Document doc) throws Throwable {
		if (null == mdo) {
			mdo = doc.getMetaDataObject();
		}
		IDBManager dbm = ctx.getDBManager();
		MetaTable main = mdo.getMainTable();
		DataTable mainDt = null == main || !main.isHead() ? null : doc.get(main.getKey());
		if (doc.getOID() <= 0 && null != mainDt && mainDt.size() > 0 && null != mainDt.getLong(0, "OID") && mainDt.getLong(0, "OID") > 0) {
			doc.setOID(mainDt.getLong(0, "OID"));
		}
		if (doc.getOID() <= 0) {
			doc.setOID(ctx.applyNewOID());
		}
		List<Object[]> work = new ArrayList<Object[]>();
		for (MetaTable t : mdo.getTableCollection()) {
			DataTable dt = doc.get(t.getKey());
			if (null == dt || !t.isPersist()) {
				continue;
			}
			boolean shown = dt.isShowDeleted();
			dt.setShowDeleted(true);
			for (int i = 0; i < dt.size(); i++) {
				if (dt.getState(i) == DataTable.STATE_DELETED) {
					continue;
				}
				Long oid = has(dt, "OID") ? dt.getLong(i, "OID") : null;
				if (t.isHead()) {
					setIf(dt, i, "OID", doc.getOID());
				} else if (null == oid || oid <= 0) {
					setIf(dt, i, "OID", ctx.applyNewOID());
				}
				setIf(dt, i, "SOID", doc.getOID());
			}
			dt.setShowDeleted(shown);
			work.add(new Object[] { t, dt });
		}

		ctx.setDocument(doc);
		ctx.setDataObject(mdo);
		MidProcessFlowHandler.process("SaveData", "Pre", ctx);

		for (Object[] w : work) {
			writeTable(dbm, (MetaTable) w[0], (DataTable) w[1], doc.isNew());
		}

		MidProcessFlowHandler.process("SaveData", "Post", ctx);

		for (DataTable dt : doc.getTables().values()) {
			dt.acceptChanges();
		}
		doc.setModified();
	}

	private static boolean has(DataTable dt, String key) {
		return dt.getMetaData().constains(key);
	}

	private static void setIf(DataTable dt, int row, String key, Object value) {
		if (has(dt, key)) {
			dt.setObject(row, dt.getMetaData().findColumnIndexByKey(key), value, false);
		}
	}

	private static void writeTable(IDBManager dbm, MetaTable t, DataTable dt, boolean docNew) throws Throwable {
		String table = q(dbm, t.getBindingDBTableName());
		boolean shown = dt.isShowDeleted();
		dt.setShowDeleted(true);
		try {
			for (int i = 0; i < dt.size(); i++) {
				int state = dt.getState(i);
				Object oid = dt.getObject(i, "OID");
				if (state == DataTable.STATE_DELETED) {
					dbm.execPrepareUpdate("DELETE FROM " + table + " WHERE " + q(dbm, "OID") + " = ?", oid);
					continue;
				}
				if (state == DataTable.STATE_NEW || (docNew && state == DataTable.STATE_UNCHANGED)) {
					List<String> cols = new ArrayList<String>();
					List<Object> args = new ArrayList<Object>();
					for (MetaColumn c : t) {
						Object v = c.isPersist() && has(dt, c.getKey()) ? dt.getObject(i, c.getKey()) : null;
						if (null != v) {
							cols.add(q(dbm, c.getKey()));
							args.add(v);
						}
					}
					dbm.execPrepareUpdate("INSERT INTO " + table + " (" + String.join(", ", cols) + ") VALUES ("
							+ String.join(", ", java.util.Collections.nCopies(cols.size(), "?")) + ")", args);
				} else if (state == DataTable.STATE_MODIFIED) {
					List<String> sets = new ArrayList<String>();
					List<Object> args = new ArrayList<Object>();
					for (MetaColumn c : t) {
						if (c.isPersist() && !"OID".equalsIgnoreCase(c.getKey()) && has(dt, c.getKey())) {
							sets.add(q(dbm, c.getKey()) + " = ?");
							args.add(dt.getObject(i, c.getKey()));
						}
					}
					args.add(oid);
					dbm.execPrepareUpdate("UPDATE " + table + " SET " + String.join(", ", sets) + " WHERE " + q(dbm, "OID") + " = ?", args);
				}
			}
		} finally {
			dt.setShowDeleted(shown);
		}
	}

	// ---- delete ----

	/** Deletes doc's rows from every persisted table, between the DeleteData Pre and Post processes. */
	public static void delete(DefaultContext ctx, MetaDataObject mdo, Document doc) throws Throwable {
		IDBManager dbm = ctx.getDBManager();
		doc.setDelete();
		ctx.setDocument(doc);
		ctx.setDataObject(mdo);
		MidProcessFlowHandler.process("DeleteData", "Pre", ctx);
		for (MetaTable t : mdo.getTableCollection()) {
			if (t.isPersist()) {
				dbm.execPrepareUpdate("DELETE FROM " + q(dbm, t.getBindingDBTableName()) + " WHERE "
						+ q(dbm, t.isHead() ? "OID" : "SOID") + " = ?", doc.getOID());
			}
		}
		MidProcessFlowHandler.process("DeleteData", "Post", ctx);
	}

	// ---- tables ----

	/** Creates every persisted table the database lacks, and adds the columns an existing one lacks. */
	public static void createMissingTables(IDBManager dbm, Collection<MetaDataObject> dataObjects) throws Throwable {
		Set<String> done = new TreeSet<String>(String.CASE_INSENSITIVE_ORDER);
		for (MetaDataObject mdo : dataObjects) {
			for (MetaTable t : mdo.getTableCollection()) {
				String name = t.getBindingDBTableName();
				if (!t.isPersist() || !done.add(name)) {
					continue;
				}
				DataTable existing;
				try {
					existing = dbm.execQuery("SELECT * FROM " + q(dbm, name) + " WHERE 1 = 0");
				} catch (Throwable e) {
					existing = null;
				}
				if (null == existing) {
					List<String> defs = new ArrayList<String>();
					for (MetaColumn c : t) {
						if (c.isPersist()) {
							defs.add(columnDef(dbm, c));
						}
					}
					defs.add("PRIMARY KEY (" + q(dbm, "OID") + ")");
					dbm.execPrepareUpdate("CREATE TABLE " + q(dbm, name) + " (" + String.join(", ", defs) + ")");
					log.info("Table '{}' of data object '{}' created.", name, mdo.getKey());
				} else {
					for (MetaColumn c : t) {
						if (c.isPersist() && !existing.getMetaData().constains(c.getKey())) {
							dbm.execPrepareUpdate("ALTER TABLE " + q(dbm, name) + " ADD " + columnDef(dbm, c));
							log.info("Column '{}.{}' added.", name, c.getKey());
						}
					}
				}
			}
		}
	}

	private static String columnDef(IDBManager dbm, MetaColumn c) {
		String type;
		boolean numeric = true;
		switch (c.getDataType()) {
		case 1001: type = "INT"; break;
		case 1010: type = "BIGINT"; break;
		case 1005: type = "DECIMAL(" + c.getPrecision() + "," + c.getScale() + ")"; break;
		case 1007: type = "SMALLINT"; break;
		case 1003: type = "DATE"; numeric = false; break;
		case 1004: type = "DATETIME"; numeric = false; break;
		case 1006: type = "LONGBLOB"; numeric = false; break;
		case 1008: type = "LONGTEXT"; numeric = false; break;
		default: type = "VARCHAR(" + c.getLength() + ")"; numeric = false; break;
		}
		String def = q(dbm, c.getKey()) + " " + type;
		if ("OID".equalsIgnoreCase(c.getKey())) {
			def += " NOT NULL";
		}
		String dv = c.getDefaultValue();
		if (null != dv) {
			def += " DEFAULT " + (numeric ? new BigDecimal(dv.trim()).toPlainString() : "'" + dv.replace("'", "''") + "'");
		}
		return def;
	}
}
