package com.vellelia.distro.prod.yigobasis.datalog.util;

import com.vellelia.distro.prod.yigobasis.datalog.api.stuct.DataLogHead;
import com.vellelia.yigo.struct.document.Document;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

/**
 * 数据日志工具: the forms left out of the log, and the logs prepared before a save until the save
 * is done.
 */
public class DataLogUtil {

    private static Set<String> ignoreBills = new HashSet<>();

    /**
     * The log prepared by the Pre process rides on the saved document until the Post process of the
     * same save, so a save that fails in between leaves nothing behind.
     */
    private static final String PENDING_LOG_KEY = DataLogHead.class.getName();

    public static void prepareIgnoreBills(List<String> bills) {
        ignoreBills = null == bills ? new HashSet<>() : new HashSet<>(bills);
    }

    public static boolean isIgnoreBill(String formKey) {
        return ignoreBills.contains(formKey);
    }

    /**
     * 值的文本: dates as "yyyy-MM-dd HH:mm:ss", null as "".
     */
    public static String toText(Object value) {
        if (value instanceof Date) {
            return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format((Date) value);
        }
        return null == value ? "" : value.toString();
    }

    /**
     * Decimals are equal when their values are, whatever their scale.
     */
    public static boolean isEqual(Object oldValue, Object newValue) {
        if (oldValue instanceof BigDecimal && newValue instanceof BigDecimal) {
            return ((BigDecimal) oldValue).compareTo((BigDecimal) newValue) == 0;
        }
        return Objects.equals(oldValue, newValue);
    }

    public static void putPendingLog(Document document, DataLogHead head) {
        document.putExpandData(PENDING_LOG_KEY, head);
    }

    public static DataLogHead getPendingLog(Document document) {
        return (DataLogHead) document.getExpandData(PENDING_LOG_KEY);
    }

    public static DataLogHead removePendingLog(Document document) {
        DataLogHead head = getPendingLog(document);
        document.putExpandData(PENDING_LOG_KEY, null);
        return head;
    }
}
