/*
 * Stand-in (stubs/) for the Yigo platform's TypeConvertor: converts values between the platform's
 * data types (type codes as in DataTable columns: 1001 int, 1002 string, 1003 date, 1004 datetime,
 * 1005 numeric, 1010 long).
 */
package com.vellelia.yigo.common.util;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class TypeConvertor {

	public static String toString(Object value) {
		if (null == value) {
			return "";
		}
		if (value instanceof Date) {
			return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format((Date) value);
		}
		if (value instanceof BigDecimal) {
			return ((BigDecimal) value).stripTrailingZeros().toPlainString();
		}
		return value.toString();
	}

	public static Integer toInteger(Object value) {
		if (null == value) {
			return 0;
		}
		if (value instanceof Number) {
			return ((Number) value).intValue();
		}
		if (value instanceof Boolean) {
			return ((Boolean) value) ? 1 : 0;
		}
		String s = value.toString().trim();
		return s.isEmpty() ? 0 : new BigDecimal(s).intValue();
	}

	public static Long toLong(Object value) {
		if (null == value) {
			return 0L;
		}
		if (value instanceof Number) {
			return ((Number) value).longValue();
		}
		String s = value.toString().trim();
		return s.isEmpty() ? 0L : new BigDecimal(s).longValue();
	}

	public static BigDecimal toBigDecimal(Object value) {
		if (null == value) {
			return BigDecimal.ZERO;
		}
		if (value instanceof BigDecimal) {
			return (BigDecimal) value;
		}
		String s = value.toString().trim();
		return s.isEmpty() ? BigDecimal.ZERO : new BigDecimal(s);
	}

	public static Date toDate(Object value) {
		if (null == value || value instanceof Date) {
			return (Date) value;
		}
		if (value instanceof Number) {
			return new Date(((Number) value).longValue());
		}
		String s = value.toString().trim();
		if (s.isEmpty()) {
			return null;
		}
		String[] patterns = { "yyyy-MM-dd HH:mm:ss", "yyyy/MM/dd HH:mm:ss", "yyyy-MM-dd", "yyyy/MM/dd" };
		for (String p : patterns) {
			try {
				SimpleDateFormat f = new SimpleDateFormat(p);
				f.setLenient(false);
				return f.parse(s);
			} catch (ParseException e) {
				// next pattern
			}
		}
		throw new IllegalArgumentException("无法转换为日期: " + s);
	}

	/**
	 * Converts a value to the Java type of a platform data type code.
	 */
	public static Object toDataType(int dataType, Object value) {
		switch (dataType) {
		case 1001:
			return toInteger(value);
		case 1002:
			return toString(value);
		case 1003:
		case 1004:
			return toDate(value);
		case 1005:
			return toBigDecimal(value);
		case 1010:
			return toLong(value);
		default:
			return value;
		}
	}
}
