// Stand-in for the Yigo platform's DataTable: rows of one table (a query result or a document's table).
// It really holds the rows: a cursor (on row 0 when filled from a query, -1 when empty), typed getters and
// setters by column key (keys matched without regard to case), and per row the original values and a state
// (0 unchanged, 1 new, 2 modified, 3 deleted; deleted rows are hidden unless setShowDeleted(true)).
// fromResultSet builds one from a JDBC ResultSet (used by the DB managers).
package com.vellelia.yigo.struct.datatable;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class DataTable {

	public static final int STATE_UNCHANGED = 0, STATE_NEW = 1, STATE_MODIFIED = 2, STATE_DELETED = 3;

	private String key;

	private final DataTableMetaData metaData = new DataTableMetaData();

	private final List<Row> rows = new ArrayList<Row>();

	private int pos = -1;

	private boolean showDeleted = false;

	/** How many rows are in state deleted (with none, every row is visible and no copy is made). */
	private int deleted;

	public DataTable() {
	}

	public DataTable(String key) {
		this.key = key;
	}

	/** Reads every row of rs (left open) into a new table; the cursor is on row 0. */
	public static DataTable fromResultSet(ResultSet rs) throws SQLException {
		DataTable dt = new DataTable();
		ResultSetMetaData md = rs.getMetaData();
		int count = md.getColumnCount();
		for (int i = 1; i <= count; i++) {
			dt.metaData.addColumn(new ColumnInfo(md.getColumnLabel(i), sqlTypeToDataType(md.getColumnType(i))));
		}
		while (rs.next()) {
			Row row = new Row(dt, STATE_UNCHANGED);
			for (int i = 1; i <= count; i++) {
				int type = dt.metaData.getColumnInfo(i - 1).getDataType();
				Object v = (type == 1003 || type == 1004) ? rs.getTimestamp(i) : rs.getObject(i);
				row.set(i - 1, convert(type, v));
			}
			row.original = new ArrayList<Object>(row.values);
			dt.rows.add(row);
		}
		dt.pos = dt.rows.isEmpty() ? -1 : 0;
		return dt;
	}

	private static int sqlTypeToDataType(int sqlType) {
		switch (sqlType) {
		case Types.INTEGER: case Types.SMALLINT: case Types.TINYINT: case Types.BIT: case Types.BOOLEAN:
			return 1001;
		case Types.BIGINT:
			return 1010;
		case Types.DECIMAL: case Types.NUMERIC: case Types.DOUBLE: case Types.FLOAT: case Types.REAL:
			return 1005;
		case Types.DATE:
			return 1003;
		case Types.TIMESTAMP: case Types.TIME: case Types.TIMESTAMP_WITH_TIMEZONE:
			return 1004;
		case Types.BLOB: case Types.BINARY: case Types.VARBINARY: case Types.LONGVARBINARY:
			return 1006;
		case Types.CLOB: case Types.LONGVARCHAR: case Types.LONGNVARCHAR: case Types.NCLOB:
			return 1008;
		default:
			return 1002;
		}
	}

	// ---- table ----

	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public DataTableMetaData getMetaData() {
		return metaData;
	}

	public void setShowDeleted(boolean showDeleted) {
		this.showDeleted = showDeleted;
	}

	public boolean isShowDeleted() {
		return showDeleted;
	}

	private List<Row> visible() {
		if (showDeleted || deleted == 0) {
			return rows;
		}
		List<Row> result = new ArrayList<Row>(rows.size());
		for (Row r : rows) {
			if (r.state != STATE_DELETED) {
				result.add(r);
			}
		}
		return result;
	}

	public int size() {
		return visible().size();
	}

	/** Removes every row (no delete state is kept). */
	public void clear() {
		rows.clear();
		deleted = 0;
		pos = -1;
	}

	int colIndex(String key) {
		int i = metaData.findColumnIndexByKey(key);
		if (i < 0) {
			throw new IllegalArgumentException("Column '" + key + "' not found in table '" + this.key + "'.");
		}
		return i;
	}

	private Row row(int rowIndex) {
		List<Row> v = visible();
		if (rowIndex < 0 || rowIndex >= v.size()) {
			throw new IndexOutOfBoundsException("Row " + rowIndex + " out of range (size " + v.size() + ") in table '" + key + "'.");
		}
		return v.get(rowIndex);
	}

	// ---- cursor ----

	public int getPos() {
		return pos;
	}

	public boolean first() {
		pos = size() > 0 ? 0 : -1;
		return pos == 0;
	}

	public void beforeFirst() {
		pos = -1;
	}

	public boolean next() {
		int size = size();
		if (pos < size) {
			pos++;
		}
		return pos < size;
	}

	/** Appends a new row (state new) and moves the cursor onto it; returns its index. */
	public int append() {
		rows.add(new Row(this, STATE_NEW));
		pos = size() - 1;
		return pos;
	}

	/** Deletes the row at the cursor: a new row goes away, another is marked deleted. */
	public void delete() {
		delete(pos);
	}

	public void delete(int rowIndex) {
		Row r = row(rowIndex);
		if (r.state == STATE_NEW) {
			rows.remove(r);
		} else if (r.state != STATE_DELETED) {
			r.state = STATE_DELETED;
			deleted++;
		}
		if (!rows.contains(r) || !showDeleted) {
			pos = rowIndex - 1;
		}
	}

	public Row getRowByIndex(int rowIndex) {
		return row(rowIndex);
	}

	public int getState(int rowIndex) {
		return row(rowIndex).state;
	}

	/** After a save: deleted rows go away, the others become unchanged with their current values as original. */
	public void acceptChanges() {
		rows.removeIf(r -> r.state == STATE_DELETED);
		deleted = 0;
		for (Row r : rows) {
			r.state = STATE_UNCHANGED;
			r.original = new ArrayList<Object>(r.values);
		}
		if (pos >= size()) {
			pos = size() - 1;
		}
	}

	// ---- getters ----

	public Object getObject(int rowIndex, String key) {
		return row(rowIndex).get(colIndex(key));
	}

	public Object getObject(int rowIndex, int colIndex) {
		return row(rowIndex).get(colIndex);
	}

	public Object getOriginalObject(int rowIndex, String key) {
		return row(rowIndex).getOriginal(colIndex(key));
	}

	public String getString(int rowIndex, String key) {
		return toStr(getObject(rowIndex, key));
	}

	public String getString(String key) {
		return getString(pos, key);
	}

	public String getString(int colIndex) {
		return toStr(getObject(pos, colIndex));
	}

	public Integer getInt(int rowIndex, String key) {
		return (Integer) convert(1001, getObject(rowIndex, key));
	}

	public Integer getInt(String key) {
		return getInt(pos, key);
	}

	public Long getLong(int rowIndex, String key) {
		return (Long) convert(1010, getObject(rowIndex, key));
	}

	public Long getLong(String key) {
		return getLong(pos, key);
	}

	public BigDecimal getNumeric(int rowIndex, String key) {
		return (BigDecimal) convert(1005, getObject(rowIndex, key));
	}

	public BigDecimal getNumeric(String key) {
		return getNumeric(pos, key);
	}

	public Date getDateTime(int rowIndex, String key) {
		return (Date) convert(1004, getObject(rowIndex, key));
	}

	public Date getDateTime(String key) {
		return getDateTime(pos, key);
	}

	// ---- setters ----

	/** Sets a value (converted to the column's type); an unchanged row becomes modified when the value differs. */
	public void setObject(int rowIndex, int colIndex, Object value, boolean changeState) {
		Row r = row(rowIndex);
		Object v = convert(metaData.getColumnInfo(colIndex).getDataType(), value);
		r.set(colIndex, v);
		if (changeState && r.state == STATE_UNCHANGED && !same(v, r.getOriginal(colIndex))) {
			r.state = STATE_MODIFIED;
		}
	}

	public void setObject(int rowIndex, String key, Object value) {
		setObject(rowIndex, colIndex(key), value, true);
	}

	public void setObject(String key, Object value) {
		setObject(pos, key, value);
	}

	public void setString(int rowIndex, String key, String value) {
		setObject(rowIndex, key, value);
	}

	public void setString(String key, String value) {
		setObject(pos, key, value);
	}

	public void setInt(int rowIndex, String key, Integer value) {
		setObject(rowIndex, key, value);
	}

	public void setInt(String key, Integer value) {
		setObject(pos, key, value);
	}

	public void setLong(int rowIndex, String key, Long value) {
		setObject(rowIndex, key, value);
	}

	public void setLong(String key, Long value) {
		setObject(pos, key, value);
	}

	public void setDateTime(String key, Date value) {
		setObject(pos, key, value);
	}

	// ---- JSON (rows of a Document's JSON) ----

	/** Every row (deleted ones too) as {"state": n, "values": {col: v}, "original": {col: v}}; dates as epoch millis. */
	public JSONArray rowsToJSON() {
		JSONArray result = new JSONArray();
		for (Row r : rows) {
			JSONObject o = new JSONObject();
			o.put("state", r.state);
			o.put("values", valuesToJSON(r.values));
			if (null != r.original) {
				o.put("original", valuesToJSON(r.original));
			}
			result.put(o);
		}
		return result;
	}

	private JSONObject valuesToJSON(List<Object> values) {
		JSONObject o = new JSONObject();
		for (int c = 0; c < metaData.getColumnCount(); c++) {
			Object v = c < values.size() ? values.get(c) : null;
			o.put(metaData.getColumnInfo(c).getColumnKey(), v instanceof Date ? (Object) ((Date) v).getTime() : null == v ? JSONObject.NULL : v);
		}
		return o;
	}

	/** Appends the rows of rowsToJSON's form; a row without "state" is new, an unchanged row whose values differ from
	 * "original" becomes modified; "values" keys match columns without regard to case. */
	public void rowsFromJSON(JSONArray array) {
		for (int i = 0; i < array.length(); i++) {
			JSONObject o = array.getJSONObject(i);
			Row r = new Row(this, o.optInt("state", STATE_NEW));
			fillFromJSON(r.values, o.optJSONObject("values"));
			if (o.has("original")) {
				r.original = new ArrayList<Object>();
				fillFromJSON(r.original, o.getJSONObject("original"));
			} else if (r.state != STATE_NEW) {
				r.original = new ArrayList<Object>(r.values);
			}
			for (int c = 0; r.state == STATE_UNCHANGED && c < r.values.size(); c++) {
				if (!same(r.values.get(c), r.getOriginal(c))) {
					r.state = STATE_MODIFIED;
				}
			}
			rows.add(r);
			if (r.state == STATE_DELETED) {
				deleted++;
			}
		}
		pos = size() > 0 ? 0 : -1;
	}

	private void fillFromJSON(List<Object> into, JSONObject o) {
		for (int c = 0; c < metaData.getColumnCount(); c++) {
			into.add(null);
		}
		if (null == o) {
			return;
		}
		for (String k : o.keySet()) {
			int c = metaData.findColumnIndexByKey(k);
			if (c >= 0 && !JSONObject.NULL.equals(o.get(k))) {
				into.set(c, convert(metaData.getColumnInfo(c).getDataType(), o.get(k)));
			}
		}
	}

	// ---- values ----

	private static boolean same(Object a, Object b) {
		if (a instanceof BigDecimal && b instanceof BigDecimal) {
			return ((BigDecimal) a).compareTo((BigDecimal) b) == 0;
		}
		return a == null ? b == null : a.equals(b);
	}

	private static String toStr(Object v) {
		if (v instanceof Date) {
			return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format((Date) v);
		}
		if (v instanceof BigDecimal) {
			return ((BigDecimal) v).toPlainString();
		}
		return v == null ? null : v.toString();
	}

	private static final String[] DATE_PATTERNS = { "yyyy-MM-dd HH:mm:ss.SSS", "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd'T'HH:mm:ss",
			"yyyy-MM-dd", "yyyy/MM/dd HH:mm:ss", "yyyy/MM/dd", "yyyyMMdd" };

	/** Converts a value to the Java type of a data type code (see ColumnInfo); null and "" for non-strings stay null. */
	public static Object convert(int dataType, Object v) {
		if (v == null) {
			return null;
		}
		if (v instanceof BigInteger) {
			v = ((BigInteger) v).longValue();
		}
		if (v instanceof Boolean && dataType != 1007 && dataType != 1002) {
			v = ((Boolean) v) ? 1 : 0;
		}
		if (v instanceof String && ((String) v).trim().isEmpty() && dataType != 1002 && dataType != 1008) {
			return null;
		}
		switch (dataType) {
		case 1001:
			return v instanceof Number ? Integer.valueOf(((Number) v).intValue()) : Integer.valueOf(new BigDecimal(v.toString().trim()).intValue());
		case 1010:
			return v instanceof Number ? Long.valueOf(((Number) v).longValue()) : Long.valueOf(new BigDecimal(v.toString().trim()).longValue());
		case 1005:
			return v instanceof BigDecimal ? v : new BigDecimal(v.toString().trim());
		case 1002: case 1008:
			return toStr(v);
		case 1007:
			return v instanceof Boolean ? v : v instanceof Number ? ((Number) v).intValue() != 0 : Boolean.valueOf("true".equalsIgnoreCase(v.toString().trim()) || "1".equals(v.toString().trim()));
		case 1003: case 1004:
			if (v instanceof Date) {
				return v;
			}
			if (v instanceof Number) {
				return new Timestamp(((Number) v).longValue());
			}
			if (v instanceof LocalDateTime) {
				return Timestamp.valueOf((LocalDateTime) v);
			}
			if (v instanceof LocalDate) {
				return java.sql.Date.valueOf((LocalDate) v);
			}
			String s = v.toString().trim();
			for (String p : DATE_PATTERNS) {
				try {
					SimpleDateFormat f = new SimpleDateFormat(p);
					f.setLenient(false);
					return f.parse(s);
				} catch (ParseException e) {
					// next pattern
				}
			}
			throw new IllegalArgumentException("Not a date: '" + s + "'");
		default:
			return v;
		}
	}
}
