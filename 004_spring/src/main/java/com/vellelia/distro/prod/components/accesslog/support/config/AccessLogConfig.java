/*
 * Holds process-wide static lists of column names. AccessLogServiceFilter passes them to
 * AccessLogServiceUtil to read the document number and status from the main table of the document
 * a call worked on. Each setter replaces a whole list; it does not add to the current one.
 */
package com.vellelia.distro.prod.components.accesslog.support.config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Column lists used to read the document number and status of the saved document. The defaults
 * are replaced by the cfg.*-column settings in AccessLogInitializeConfiguration.
 */
public class AccessLogConfig {
	/**
	 * Arrays.asList returns fixed-size lists, so adding to these defaults throws. Change them
	 * through the setters instead.
	 */
	private static List<String> billDocNoColumns = Arrays.asList("NO");
	private static List<String> dictDocNoColumns = Arrays.asList("Code");
	/**
	 * A status read from these columns is stored only if it is all digits; when no column is
	 * found, the value is "0".
	 */
	private static List<String> docStatusColumns = Arrays.asList("Status");
	/** 按字典处理单号的表单 */
	private static List<String> dictContainerFormKeys = new ArrayList<String>();

	public static List<String> getBillDocNoColumns() {
		return billDocNoColumns;
	}

	public static void setBillDocNoColumns(List<String> billDocNoColumns) {
		AccessLogConfig.billDocNoColumns = billDocNoColumns;
	}

	public static List<String> getDictDocNoColumns() {
		return dictDocNoColumns;
	}

	public static void setDictDocNoColumns(List<String> dictDocNoColumns) {
		AccessLogConfig.dictDocNoColumns = dictDocNoColumns;
	}

	public static List<String> getDocStatusColumns() {
		return docStatusColumns;
	}

	public static void setDocStatusColumns(List<String> docStatusColumns) {
		AccessLogConfig.docStatusColumns = docStatusColumns;
	}

	/**
	 * Forms listed here read their number from the dictionary number columns, even when their data
	 * object is not a dictionary.
	 */
	public static List<String> getDictContainerFormKeys() {
		return dictContainerFormKeys;
	}

	public static void setDictContainerFormKeys(List<String> dictContainerFormKeys) {
		AccessLogConfig.dictContainerFormKeys = dictContainerFormKeys;
	}
}
