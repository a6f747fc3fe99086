/*
 * Describes entries of the SQL query result version cache for display. The key gets a fixed label,
 * each hash key is shown unchanged, and each value, a millisecond timestamp, is shown both raw and
 * formatted.
 */
package com.vellelia.distro.tech.yigosupport.extension.redisdescr.impl.yee;

import com.vellelia.base.bokebase.rediscache.IDataDescriber;
import com.vellelia.base.bokebase.rediscache.struct.DescrFormat;
import com.vellelia.base.bokebase.rediscache.struct.ValueDescription;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 功能描述: Sql查询结果版本缓存 (值为查询时间戳)
 */
public class SqlQueryCacheDataDescriptor implements IDataDescriber<Long> {

    @Override
    public ValueDescription describeData(String key, Long value) {
        ValueDescription valueDescription = new ValueDescription();
        // A null value gives a null description. The format uses the JVM default zone, so 0 gives
        // "0 (1970-01-01 08:00:00.000)" on a UTC+8 host; a new formatter is built for each call.
        String desc = null == value ? null
                : value + " (" + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date(value)) + ")";
        valueDescription.setDescription(desc);
        valueDescription.setFormat(DescrFormat.PLAIN);
        return valueDescription;
    }

    public String describeKey(String key) {
        return "Sql查询结果版本缓存: " + key;
    }

    @Override
    public String describeHashKey(String key, String hashKey, Long value) {
        // The hash key is "LastQueryTime:" + SQL + ":" + parameter values
        return hashKey;
    }
}
