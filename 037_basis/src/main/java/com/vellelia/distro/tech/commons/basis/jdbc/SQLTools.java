/*
 * Turns named-parameter SQL into JDBC-ready form using Spring's NamedParameterUtils. The SQL is
 * parsed once, then one parameter source yields both the ?-substituted text and the values, which
 * are flattened so they line up with the placeholders.
 */
package com.vellelia.distro.tech.commons.basis.jdbc;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.springframework.jdbc.core.namedparam.AbstractSqlParameterSource;
import org.springframework.jdbc.core.namedparam.NamedParameterUtils;
import org.springframework.jdbc.core.namedparam.ParsedSql;

/**
 * 命名参数 SQL (如 "where CODE = :code") 转换为 JDBC 可执行的 "?" 形式及按顺序排列的参数值
 */
public class SQLTools {

	/**
	 * 按参数名取值
	 */
	public interface ValueExtractor extends com.vellelia.distro.tech.commons.basis.data.ValueExtractor {
	}

	/**
	 * Immutable pair of the prepared SQL text and its values in placeholder order.
	 */
	public static class TransSqlResult {
		private final String preparableSql;
		private final List<Object> parameterValues;

		public TransSqlResult(String preparableSql, List<Object> parameterValues) {
			this.preparableSql = preparableSql;
			this.parameterValues = parameterValues;
		}

		public String getPreparableSql() {
			return preparableSql;
		}

		public List<Object> getParameterValues() {
			return parameterValues;
		}
	}

	/**
	 * Each ":name" outside quotes and comments becomes "?", its value taken from the extractor; a
	 * collection value becomes one "?" per element.
	 */
	public static TransSqlResult transferSql(Connection conn, String sql, ValueExtractor extractor)
			throws SQLException {
		ParsedSql parsed = NamedParameterUtils.parseSqlStatement(sql);
		// Reports every name as present, so Spring raises no missing-parameter error; each name
		// simply gets whatever the extractor returns for it.
		AbstractSqlParameterSource source = new AbstractSqlParameterSource() {
			public boolean hasValue(String paramName) {
				return true;
			}

			public Object getValue(String paramName) {
				return extractor.get(paramName);
			}
		};
		String preparableSql = NamedParameterUtils.substituteNamedParameters(parsed, source);
		List<Object> values = new ArrayList<>();
		for (Object v : NamedParameterUtils.buildValueArray(parsed, source, null)) {
			// Spring expands a collection value into one ? per element in the SQL text, so the
			// values list is flattened the same way. For example, :ids = [1, 2] gives "(?, ?)" and
			// the values 1, 2.
			if (v instanceof Collection) {
				values.addAll((Collection<?>) v);
			} else {
				values.add(v);
			}
		}
		return new TransSqlResult(preparableSql, values);
	}
}
