/*
 * Builds a test harness from every ICacheDescriptionProvider found by ServiceLoader and runs
 * sample keys and values through the matching describers. newInstance gives each description its
 * own CacheDescriptionClassLoader, adds the description's referenced classes to it, and serializes
 * the value describer back through that loader. runTest picks the definitions whose key matches,
 * converts the value into the loader's classes when the data type is OBJ, and returns the first
 * result any of them produces. A failure for any one description aborts newInstance.
 */
package com.vellelia.distro.tech.commons.basis.flightrecord.utils;

import com.vellelia.base.bokebase.rediscache.ICacheDescriptionProvider;
import com.vellelia.base.bokebase.rediscache.IDataDescriber;
import com.vellelia.base.bokebase.rediscache.struct.DataType;
import com.vellelia.base.bokebase.rediscache.struct.ValueDescription;

import java.io.ByteArrayOutputStream;
import java.io.ObjectOutputStream;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.ServiceLoader;
import java.util.stream.Collectors;
import java.util.stream.StreamSupport;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class CacheDescriptionTestingUnit {

    private static final Logger log = LoggerFactory.getLogger(CacheDescriptionTestingUnit.class);

    private final List<CacheDefine> cacheDefines;

    private CacheDescriptionTestingUnit(List<CacheDefine> cacheDefines) {
        // Exposes an unmodifiable view of the list built in newInstance.
        this.cacheDefines = Collections.unmodifiableList(cacheDefines);
    }

    public final Result runTest(String key, Object value) {
        return runTest(key, null, value);
    }

    public final Result runTest(String key, String hashKey, Object value) {
        // A blank key or a null value is rejected before any definition is tried.
        if (StringUtils.isBlank(key) || value == null) {
            throw new IllegalArgumentException("测试用例的key和value都不能是空!");
        }
        // match(key) passes no store type, so store types never filter here, only keys.
        return cacheDefines.stream().filter(cd -> cd.match(key)).map(cd -> {
            try {
                Object data = value;
                // For OBJ data the value is serialized and read back through the definition's
                // loader so its classes match those the describer was loaded with; the value must
                // therefore be Serializable.
                if (cd.getDataType() == DataType.OBJ) {
                    final ByteArrayOutputStream buf = new ByteArrayOutputStream();
                    try (ObjectOutputStream oo = new ObjectOutputStream(buf)) {
                        oo.writeObject(value);
                    }
                    data = cd.getClassLoader().decodeData(buf.toByteArray());
                }
                IDataDescriber describer = cd.getValueDescriber();
                // A definition without a describer yields null and is dropped by the filter below.
                if (describer == null) {
                    return null;
                }
                // The hash-key description is only requested when a non-blank hash key is given.
                return new Result(
                        describer.describeData(key, data),
                        describer.describeKey(key),
                        StringUtils.isBlank(hashKey) ? null : describer.describeHashKey(key, hashKey, data)
                );
            } catch (Exception e) {
                // A failing definition is logged and dropped, so another matching one can still
                // give the result. If none matches or all fail, findAny().get() throws
                // NoSuchElementException.
                log.warn("runTest", e);
                return null;
            }
        }).filter(Objects::nonNull).findAny().get();
    }

    public static CacheDescriptionTestingUnit newInstance() {
        return new CacheDescriptionTestingUnit(StreamSupport.stream(ServiceLoader.load(ICacheDescriptionProvider.class).spliterator(), false)
                .flatMap(provider -> provider.getCacheDescriptions().stream()).map(desc -> {
                    final CacheDescriptionClassLoader classLoader;
                    try {
                        classLoader = new CacheDescriptionClassLoader();
                        // The description's referenced classes must be added before the describer
                        // is decoded, or resolving them while reading fails.
                        classLoader.addClasses(desc.getReferClasses().toArray(new Class[]{}));
                    } catch (ClassNotFoundException e) {
                        log.error("CacheDescription= {} 测试构造失败! \n{}", desc, e);
                        return ExceptionUtils.rethrow(e);
                    }
                    IDataDescriber warpper = null;
                    // A description without a value describer produces a definition whose
                    // describer is null.
                    if (desc.getValueDescriber() != null) {
                        try {
                            final ByteArrayOutputStream buf = new ByteArrayOutputStream();
                            try (ObjectOutputStream oo = new ObjectOutputStream(buf)) {
                                // Writing with the application's classes and reading through the
                                // new loader makes the describer an instance of that loader's
                                // copies.
                                oo.writeObject(desc.getValueDescriber());
                            }
                            warpper = classLoader.decodeDataDescriber(buf.toByteArray());
                        } catch (Throwable e) {
                            log.error("CacheDescription={} 的ValueDescriber 序列化失败! \n{}", desc, e);
                            return ExceptionUtils.rethrow(e);
                        }
                    }
                    return new CacheDefine(desc.getKey(), desc.getKeyType(), desc.getDescription(), desc.getStoreType(),
                            desc.getDataType(), warpper, classLoader);
                }).collect(Collectors.toList()));
    }

    /**
     * Immutable holder for the three describer answers; describeHashKey is null when no hash key
     * was given.
     */
    public static class Result {

        public final ValueDescription describeData;

        public final String describeKey;

        public final String describeHashKey;

        public Result(ValueDescription describeData, String describeKey, String describeHashKey) {
            this.describeData = describeData;
            this.describeKey = describeKey;
            this.describeHashKey = describeHashKey;
        }

        public ValueDescription getDescribeData() {
            return describeData;
        }

        public String getDescribeKey() {
            return describeKey;
        }

        public String getDescribeHashKey() {
            return describeHashKey;
        }

        @Override
        public String toString() {
            return "Result{" +
                    "describeData=" + describeData +
                    ", describeKey='" + describeKey + '\'' +
                    ", describeHashKey='" + describeHashKey + '\'' +
                    '}';
        }
    }

}
