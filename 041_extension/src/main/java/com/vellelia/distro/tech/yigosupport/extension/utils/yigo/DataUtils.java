package com.vellelia.distro.tech.yigosupport.extension.utils.yigo;

import com.vellelia.distro.tech.commons.basis.jdbc.DBTypeUtils;
import com.vellelia.yigo.meta.dataobject.MetaColumn;
import com.vellelia.yigo.meta.dataobject.MetaTable;
import com.vellelia.yigo.mid.base.DefaultContext;
import com.vellelia.yigo.struct.datatable.ColumnInfo;
import com.vellelia.yigo.struct.datatable.DataTable;
import com.vellelia.yigo.struct.datatable.DataTableMetaData;
import com.vellelia.yigo.struct.document.Document;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 * Yigo 数据 (DataTable / Document) 工具
 */
public class DataUtils {

	/**
	 * An empty table with the columns of table tableKey of data object dataObjectKey.
	 */
	public static DataTable createEmptyDataTable(DefaultContext ctx, String tableKey, String dataObjectKey)
			throws Throwable {
		MetaTable metaTable = ctx.getVE().getMetaFactory().getDataObject(dataObjectKey).getTableCollection()
				.get(tableKey);
		DataTable dt = new DataTable(tableKey);
		for (MetaColumn col : metaTable) {
			dt.getMetaData().addColumn(new ColumnInfo(col.getKey(), col.getDataType()));
		}
		return dt;
	}

	/**
	 * Runs sql sorted by orderBy (appended when appendOrderBy) and returns rows startRow (0-based,
	 * inclusive) to endRow (exclusive), paged the way the database of the context needs.
	 */
	public static DataTable pageQuery(DefaultContext ctx, String sql, String orderBy, boolean appendOrderBy,
			int startRow, int endRow, Object[] params) throws Throwable {
		String sortedSql = appendOrderBy && StringUtils.isNotBlank(orderBy) ? sql + " ORDER BY " + orderBy : sql;
		String pageSql = DBTypeUtils.adaptSqlRange(sortedSql, startRow, endRow - startRow, YigoDBHelper.getJdbcUrl(ctx));
		return ctx.getDBManager().execPrepareQuery(pageSql, null == params ? new Object[0] : params);
	}

	/**
	 * The rows as maps of column key to value, in column order.
	 */
	public static List<Map<String, Object>> wrapDataTable(DataTable dt, boolean forceUpperCase) {
		List<Map<String, Object>> result = new ArrayList<>();
		DataTableMetaData md = dt.getMetaData();
		for (int r = 0; r < dt.size(); r++) {
			Map<String, Object> row = new LinkedHashMap<>();
			for (int c = 0; c < md.getColumnCount(); c++) {
				String key = md.getColumnInfo(c).getColumnKey();
				row.put(forceUpperCase ? key.toUpperCase() : key, dt.getObject(r, c));
			}
			result.add(row);
		}
		return result;
	}

	/**
	 * The document's tables (except ignoreTables) as table key to rows, plus its "OID".
	 */
	public static Map<String, Object> wrapDocument(Document doc, List<String> ignoreTables) {
		Map<String, Object> result = new LinkedHashMap<>();
		result.put("OID", doc.getOID());
		for (Map.Entry<String, DataTable> t : doc.getTables().entrySet()) {
			if (null == ignoreTables || !ignoreTables.contains(t.getKey())) {
				result.put(t.getKey(), wrapDataTable(t.getValue(), false));
			}
		}
		return result;
	}
}
