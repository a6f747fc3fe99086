/*
 * Holds the message keys used by the starter's status and database read-only checks and resolves
 * them to localized text. getString builds a LocaleStringTable from this class on first use and
 * looks keys up in the YigoBoot group. i18N fetches that text and fills its placeholders from args
 * with SimpleStringFormat.
 */
package com.vellelia.distro.tech.bootsupport.starter.i18n;

import com.vellelia.yigo.common.i18n.ILocale;
import com.vellelia.yigo.common.i18n.LocaleStringTable;
import com.vellelia.yigo.common.util.SimpleStringFormat;

public class StringTable {

    public static final String MSG_GROUP = "YigoBoot";

	public static final String MSG_YIGO_STATUS_UNAVALIABLE = "YigoUnavaliableStatusMsg";
    public static final String MSG_YIGO_STATUS_UNREADY = "YigoUnreadyStatusMsg";

    // 数据库变只读相关退出原因信息
    public static final String MSG_DB_READONLY_CHECK_FAILD = "DBReadOnlyCheckFaild";
    public static final String MSG_DB_READONLY_UNCONSISTENCY = "DBReadOnlyUnConsistency";
    public static final String MSG_SYS_EXEC_ERROR = "SystemExecError";
    public static final String MSG_SQLSERVER_RSYNC_ERROR = "SqlserverSyncError";
    public static final String MSG_SQLSERVER_RSYNC_MISS = "SqlserverSyncMiss";
    public static final String MSG_MYSQL_RSYNC_DELAY = "MysqlRsyncDelay";
    public static final String MSG_MYSQL_RSYNC_IO_ERROR = "MysqlRsyncIOError";
    public static final String MSG_MYSQL_RSYNC_SQL_ERROR = "MysqlRsyncSqlError";
    public static final String MSG_MYSQL_RSYNC_OTHER_ERROR = "MysqlRsyncOtherError";

    /**
     * Created on the first getString call and reused for every later lookup.
     */
    private static LocaleStringTable stringTable = null;

    public static String getString(ILocale locale, String group, String key) {
        String string = null;
        if (stringTable == null) {
            stringTable = new LocaleStringTable(StringTable.class);
        }
        string = stringTable.getString(locale, MSG_GROUP, key);

        return string;
    }

    public static String i18N(ILocale locale, String key, Object...args) {
        String result = null;
        // The args fill the message's placeholders in the order given, so each caller must pass
        // them in the order its message text expects.
        result = SimpleStringFormat.format(getString(null, MSG_GROUP, key), args, 0);
        return result;
    }

}
