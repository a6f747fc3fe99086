/*
 * Hands out named caches created reflectively from whichever platform CacheFactory class is
 * present, keeping one instance per name. getBigDataCache wraps that same shared instance in a
 * WrapperCache that moves large values out of the cache. Values whose serialized form reaches the
 * size limit are uploaded as attachments, and only a prefixed attachment URL is kept in the inner
 * cache. Reads recognize the prefix, download the bytes and deserialize them, so callers get back
 * the original object either way. The factory class is resolved once, when the class is
 * initialized.
 */
package com.vellelia.distro.tech.yigosupport.extension.utils.yigo;

import com.vellelia.yes.common.util.SerializeUtil;
import com.vellelia.yes.tools.cache.ICacheCallback;
import com.vellelia.yigo.cache.ICache;
import com.vellelia.yigo.mid.file.util.AttachmentUtil;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.apache.commons.lang3.reflect.MethodUtils;
import org.apache.commons.lang3.time.DateFormatUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 包装有附加功能的缓存工具类
 */
public class CacheFactoryWrapUtil {

    private static final String METHOD_INSTANCE = "getInstance";
    private static final String METHOD_CREATE_CACHE = "createCache";
    private static final String CACHE_FACTORY_CLASS_NAME_2 = "com.vellelia.yes.tools.cache.CacheFactory";
    private static final String CACHE_FACTORY_CLASS_NAME_3 = "com.vellelia.yigo.cache.CacheFactory";
    /**
     * This is the default attachment threshold in bytes: a serialized value of 1024 bytes or more
     * goes to attachment storage.
     */
    private static final int COMMON_LIMIT_SIZE = 1024;
    /**
     * There is one cache per name for the whole JVM, so plain access and big-data access to the
     * same name share one underlying cache.
     */
    private static final Map<String, ICache<?>> CACHE_MAP = new ConcurrentHashMap<>();

    /**
     * 缓存工厂类
     */
    private static final Class<?> CACHE_FACTORY_CLASS = getCacheFactoryClass();
    /**
     * Uploads go into a dated subdirectory under the cache name, grouped by day; for example, the
     * name orders gives orders/ followed by the year/month/day path.
     */
    private static final String STORE_DIR_DATE_FORMAT = "yyyy/MM/dd";

    @SuppressWarnings("unchecked")
    public static <V> ICache<V> getCache(String cacheKey) {
        // computeIfAbsent builds at most one cache per name under concurrent calls; if buildCache
        // throws, no mapping is stored and the next call tries again.
        return (ICache<V>) CACHE_MAP.computeIfAbsent(cacheKey, k -> buildCache(cacheKey));
    }

    /**
     * 基于一个已有的缓存名声明一个大数据缓存
     *
     * @param cacheKey 缓存名
     * @param formKey  创建此缓存调用方所在的表单，用于创建附件相关数据，不可为空，否则无法正常存储
     * @param <V>      值类型
     * @return ICache
     */
    public static <V> ICache<V> getBigDataCache(String cacheKey, String formKey) {
        return getBigDataCache(cacheKey, formKey, COMMON_LIMIT_SIZE);
    }

    /**
     * 基于一个已有的缓存名声明一个大数据缓存
     *
     * @param cacheKey  缓存名
     * @param formKey   创建此缓存调用方所在的表单，用于创建附件相关数据，不可为空，否则无法正常存储
     * @param limitSize 大数据存储分界(Byte)，超出后将使用附件存储
     * @param <V>       值类型
     * @return ICache
     */
    @SuppressWarnings("unchecked")
    public static <V> ICache<V> getBigDataCache(String cacheKey, String formKey, int limitSize) {
        // A blank form key is rejected up front because uploads and downloads are addressed by the
        // form key.
        if (StringUtils.isBlank(formKey)) {
            throw new RuntimeException("使用BigDataCache必须输入有效Fomrkey!");
        }
        ICache<V> result = getCache(cacheKey);
        // A new wrapper is made on every call and is not memoized, but the inner cache it wraps is
        // the shared one, so every wrapper for this name sees the same entries.
        return new WrapperCache<>(result, cacheKey, formKey, limitSize);
    }

    @SuppressWarnings("unchecked")
    private static <V> ICache<V> buildCache(String cacheKey) {
        try {
            // Both the static getInstance and createCache with the cache name are called by
            // reflection, because the factory class is known only at runtime.
            Object iCacheFactoryObj = MethodUtils.invokeStaticMethod(CACHE_FACTORY_CLASS, METHOD_INSTANCE, ArrayUtils.EMPTY_OBJECT_ARRAY);
            ICache<V> result = (ICache<V>) MethodUtils.invokeMethod(iCacheFactoryObj, METHOD_CREATE_CACHE, cacheKey);
            return result;
        } catch (Exception e) {
            // rethrow passes checked reflection exceptions through unchecked; the return only
            // satisfies the compiler.
            return ExceptionUtils.rethrow(e);
        }
    }

    private static Class<?> getCacheFactoryClass() {
        try {
            Class<?> factoryClass;
            try {
                // The yigo.cache factory is tried first, and the yes.tools.cache one only if that
                // class is absent; if neither exists, class initialization fails.
                factoryClass = Class.forName(CACHE_FACTORY_CLASS_NAME_3);
            } catch (ClassNotFoundException e) {
                factoryClass = Class.forName(CACHE_FACTORY_CLASS_NAME_2);
            }
            return factoryClass;
        } catch (ClassNotFoundException e) {
            return ExceptionUtils.rethrow(e);
        }
    }

    /**
     * 带有附件存储的包装类
     *
     * @param <V> 类型参数
     */
    public static class WrapperCache<V> implements ICache<V> {

        private static final String PROTOCOL_ATTACHMENT = "yigo-attachment:";
        private Logger logger = LoggerFactory.getLogger(getClass());
        private ICache innerCache;
        private String cacheKey;
        private String formKey;
        private int limitSize;

        public WrapperCache(ICache cache, String cacheKey, String formKey, int limitSize) {
            this.innerCache = cache;
            this.cacheKey = cacheKey;
            this.formKey = formKey;
            this.limitSize = limitSize;
        }

        @Override
        public void put(String key, V value) {
            if (value.getClass().isPrimitive()) {
                innerCache.put(key, value);
                return;
            }
            // The value is serialized only to measure its size, and below the limit the original
            // object, not the bytes, is stored inline. With a limit of 1024, a 1023-byte form
            // stays inline and a 1024-byte one is uploaded.
            byte[] bytes = SerializeUtil.serialize(value);
            if (bytes.length < limitSize) {
                innerCache.put(key, value);
                return;
            }
            String fileUrl = SessionUtils.processWithContext("", ctx -> {
                String dir = cacheKey + "/" + DateFormatUtils.format(new Date(), STORE_DIR_DATE_FORMAT);
                // 构造虚假唯一ID
                long oid = System.currentTimeMillis();
                // The serialized bytes are uploaded into the dated directory along with the entry
                // key and form key, and the URL returned by the upload is what gets cached.
                String url = AttachmentUtil.newProvider("", ctx.getVE()).upload(ctx, key, formKey, oid, StringUtils.EMPTY, dir, bytes, true);
                return url;
            });
            logger.debug("缓存(name='{}',key='{}') 存放数据大于 {}, 使用附件模式记录, 附件路径 '{}'", cacheKey, key, limitSize, fileUrl);
            // The prefix marks the entry as an attachment reference so that get can tell it apart
            // from an inline value.
            innerCache.put(key, PROTOCOL_ATTACHMENT + fileUrl);
        }

        @Override
        public V get(String key) {
            Object result = innerCache.get(key);
            // Only strings carrying the prefix are treated as references; any other value,
            // including null for a missing key, is returned as stored.
            if (result instanceof String && result.toString().startsWith(PROTOCOL_ATTACHMENT)) {
                String fileUrl = result.toString().substring(PROTOCOL_ATTACHMENT.length());
                byte[] data = SessionUtils.processWithContext("", ctx -> {
                    byte[] bytes = (byte[]) AttachmentUtil.newProvider("", ctx.getVE()).download(ctx, formKey, fileUrl);
                    return bytes;
                });
                logger.debug("缓存(name='{}',key='{}') 存放内容为大数据, 附件路径为 '{}'", cacheKey, key, result);
                // The downloaded bytes are deserialized back into the object that was put,
                // reversing the upload path.
                return (V) SerializeUtil.unSerialize(data);
            }
            return (V) result;
        }

        @Override
        public boolean contains(String key) {
            // contains, and the other bookkeeping calls below, delegate straight to the inner
            // cache; contains is true for attachment-backed entries too, because their reference
            // string is stored under the key.
            return innerCache.contains(key);
        }

        @Override
        public void remove(String key) {
            innerCache.remove(key);
        }

        @Override
        public void removeAll(List<String> keyList) {
            //批量删除
            innerCache.removeAll(keyList);
        }

        @Override
        public Set<String> getKeys() {
            return innerCache.getKeys();
        }

        @Override
        public void clear() {
            innerCache.clear();
        }

        @Override
        public long size() {
            return innerCache.size();
        }

        @Override
        public boolean isEmpty() {
            return innerCache.isEmpty();
        }

        public Map<String, V> getAll(List<String> keyList) {
            Map<String, V> result = new HashMap<>();
            // A null or empty key list returns an empty map without touching the cache.
            if (null == keyList || keyList.isEmpty()) {
                return result;
            }
            //批量查询
            for (String key : keyList) {
                // Each key goes through get, so attachment entries are downloaded and deserialized
                // one by one, and missing keys map to null.
                result.put(key, get(key));
            }
            return result;
        }

        @Override
        public Long[] findGroupIds(Object[][] groupValues) {
            return innerCache.findGroupIds(groupValues);
        }

        @Override
        public Boolean insertGroupIds(Object[][] groupValues, Long[] groupIds) {
            return innerCache.insertGroupIds(groupValues, groupIds);
        }

        @Override
        public long incr(String key, long delta, ICacheCallback callback) {
            return innerCache.incr(key, delta, callback);
        }

        /**
         * 直接返回内部缓存中存放的原始值, 不做附件解析和反序列化
         *
         * @param key key
         * @return Object object
         */
        public Object getOriginalValue(String key) {
            // For an attachment entry this returns the prefixed URL string, which shows where the
            // large value is stored.
            Object result = innerCache.get(key);
            return result;
        }
    }
}
