/*
 * Encrypts and decrypts string values with AES, tagging ciphertext with a configured header and
 * the AES prefix, and applies either direction to one column of a document table. Keys and headers
 * are read from the Configer once, on first use, and cached in volatile fields with double-checked
 * locking. Encryption first runs decrypt, so an already encrypted input is re-encrypted from its
 * plain text. Decryption strips any known header, then tries each key in order.
 */
package com.vellelia.distro.tech.yigosupport.extension.exttools.sdk;

import com.vellelia.distro.tech.commons.basis.MiscUtil;
import com.vellelia.distro.tech.yigosupport.extension.exception.GeneralUserException;
import com.vellelia.distro.tech.yigosupport.extension.utils.codecs.AESUtils;
import com.vellelia.yigo.struct.datatable.DataTable;
import com.vellelia.yigo.struct.document.Document;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EncryptImpl {
    /**
     * Joins a header to the ciphertext. It is rejected inside configured headers, so a header can
     * never contain its own separator.
     */
    private static final char HEADER_JOIN_CHAR = ':';

    /**
     * Marks AES ciphertext and follows the optional header, e.g. "h1:" + "=*" + cipher text.
     */
    public static final String ENCRYPT_PREFIX_AES = "=*";

    private static final Logger log = LoggerFactory.getLogger(EncryptImpl.class);

    private final Configer configer;

    public EncryptImpl(Configer configer) {
        this.configer = configer;
    }

    /**
     * Lazy load for AES enc/decrypt seeds
     */
    private volatile List<String> AES_KEYS = null;
    /**
     * Builds the key list once. Blank seeds are skipped and the others are trimmed and turned into
     * keys by AESUtils.getSecretKey. A null configer or no usable seed throws, and because
     * AES_KEYS then stays null, the next call tries again.
     */
    private List<String> lazyloadAESKey() throws UnsupportedEncodingException {
        if (null == AES_KEYS) {
            synchronized (EncryptImpl.class) {
                if (null == AES_KEYS) {
                    final List<String> aesKeys = new ArrayList<>();

                    final List<String> keys;
                    if (null == configer) {
                        keys = null;
                    } else {
                        keys = configer.getEncryptKeys();
                    }

                    if (null != keys) {
                        for (String seed : keys) {
                            if (StringUtils.isNotBlank(seed)) {
                                aesKeys.add(AESUtils.getSecretKey(seed.trim()));
                            }
                        }
                    }

                    if (aesKeys.isEmpty()) {
                        throw new UnsupportedOperationException(
                                "Seeds not configurated, use 'EncryptImpl.initConfiger(configer)'");
                    }
                    AES_KEYS = aesKeys;
                }
            }
        }

        return AES_KEYS;
    }

    public interface Configer {
        public List<String> getEncryptKeys();

        public List<String> getHeaders();
    }

    /**
     * Header 配置，如果得到多个配置, 则取第一个作为注入头, 其余作为检查头
     */
    private volatile List<String> HEADERS = null;

    /**
     * With headers [" a ", "b"] the result is ["a:", "b:", ""]. The first entry is written on
     * encryption and all of them are accepted on decryption.
     */
    private List<String> lazyloadHeader() {
        if (null == HEADERS) {
            synchronized (EncryptImpl.class) {
                if (null == HEADERS) {
                    final List<String> hdrs = new ArrayList<>();

                    final List<String> headers;
                    if (null == configer) {
                        headers = null;
                    } else {
                        headers = configer.getHeaders();
                    }

                    if (null != headers) {
                        for (String hd : headers) {
                            if (StringUtils.isNotBlank(hd)) {
                                // The separator check runs before trim, on the raw entry.
                                if (hd.indexOf(HEADER_JOIN_CHAR) >= 0) {
                                    throw new UnsupportedOperationException(
                                            "Headers configuration error, with invalid char '" + HEADER_JOIN_CHAR + "': "
                                                    + hd);
                                }

                                hd = hd.trim();
                                hdrs.add(hd + HEADER_JOIN_CHAR);
                            }
                        }
                    }

                    // Kept last so values without a header still match in decrypt. When no header
                    // is configured it is also the injection header, so output starts directly
                    // with the AES prefix.
                    hdrs.add(""); // 为空对应 到 无前缀状态
                    HEADERS = hdrs;
                }
            }
        }

        return HEADERS;
    }

    /**
     * AES 加密
     * 
     * @param value 原始文本
     * @return 加密后文本
     */
    public String encrypt(String value, String prefix) {
        if (null == value) {
            return null;
        }

        // 先尝试解密, 避免对已加密的值二次加密
        try {
            // For input that is not encrypted, decrypt throws, the exception is swallowed and
            // value stays as given. For encrypted input, value is replaced by its plain text.
            value = decrypt(value);
        } catch (Exception e) {
            if (log.isDebugEnabled()) {
                log.debug("在加密前尝试解密 '{}' 错误: {}", value, e.getMessage());
            }
        }

        // 取注入头
        final String header = lazyloadHeader().get(0);

        // Only the AES prefix is supported. Any other prefix throws after the decrypt attempt,
        // while a null value has already returned null without the prefix being checked.
        if (ENCRYPT_PREFIX_AES.equals(prefix)) {
            try {
                return header + encryptAES(value);
            } catch (UnsupportedEncodingException e) {
                throw MiscUtil.toRuntimeException(e);
            }
        } else {
            throw new GeneralUserException("不支持的加密方式: " + prefix);
        }
    }

    /**
     * AES 解密
     *
     * @param value 加密后文本
     * @return 解密后文本，如果不是加密格式则抛出异常
     */
    public String decrypt(String value) {
        if (null == value) {
            return null;
        }

        final List<String> headers = lazyloadHeader(); // 取全部 header 信息
        for (String hd : headers) {
            // The first matching header wins and at most one is stripped, e.g. with ["h1:", ""]
            // the value "h1:=*x" becomes "=*x".
            if (value.startsWith(hd)) {
                value = value.substring(hd.length());
                break;
            }
        }

        // If the AES prefix does not follow the header, the value is not treated as ciphertext and
        // this throws. encrypt and decryptDocument catch that exception to keep plain text.
        if (value.startsWith(ENCRYPT_PREFIX_AES)) {
            try {
                return decryptAES(value);
            } catch (UnsupportedEncodingException e) {
                throw MiscUtil.toRuntimeException(e);
            }
        } else {
            throw new GeneralUserException("加密数据格式错误");
        }
    }



    /**
     * 对 document 中指定表字段中加密
     * 
     * @param doc       document
     * @param tableName 表名
     * @param fieldName 字段名
     */
    public void encryptDocument(Document doc, String tableName, String fieldName, final String encPrefix) {
        // Passes changeState true, so each rewritten cell is recorded as modified.
        processDocument(doc, tableName, fieldName, "字段加密", true, (value) -> encrypt(value, encPrefix));
    }

    /**
     * 对 document 中指定表字段中的加密信息进行解密
     * 
     * @param doc       document
     * @param tableName 表名
     * @param fieldName 字段名
     */
    public void decryptDocument(Document doc, String tableName, String fieldName) {
        // Passes changeState false and returns the cell unchanged on any failure, so plain values
        // in the column pass through.
        processDocument(doc, tableName, fieldName, "字段解密", false, (value) -> {
            try {
                return decrypt(value);
            } catch (Exception e) {
                return value;
            }
        });
    }

    /**
     * 使用 AES 算法加密
     *
     * @param value 原始文本
     * @return 加密后文本
     */
    private String encryptAES(String value) throws UnsupportedEncodingException {
        final List<String> keys = lazyloadAESKey();
        // Encryption always uses the first key; later keys are used only when decrypting.
        final String key = keys.get(0);
        try {
            final String enVal = AESUtils.encrypt(value, key);
            return ENCRYPT_PREFIX_AES + enVal;
        } catch (Exception e) {
            throw MiscUtil.toRuntimeException(e);
        }
    }

    /**
     * 解密使用 AES 加密过的文本
     *
     * @param value 原始文本
     * @return 解密后结果
     */
    private String decryptAES(String value) throws UnsupportedEncodingException {
        // Drops the AES prefix; decrypt has already removed the header.
        final String rawValue = value.substring(ENCRYPT_PREFIX_AES.length());

        final List<String> keys = lazyloadAESKey();
        int i = 0;
        // Keys are tried in list order and the first successful result is returned. Each failure
        // is logged with the key's index, not the key itself.
        for (int size = keys.size(); i < size; ++i) {
            final String key = keys.get(i);
            try {
                return AESUtils.decrypt(rawValue, key);
            } catch (Exception e) {
                log.warn("使用第 " + i + "个密钥解密错误: " + e.getMessage());
            }
        }

        // 所有密钥都解密失败时保留原文.
        // 这可能是因为密钥错误导致, 或者解密值是一个普普通通的未加密字符
        return value;
    }

    /**
     * A missing table throws, and an empty table returns before the column is looked up. Null
     * cells are skipped. Every other cell is read by name, passed through runner and written back
     * by column index with changeState.
     */
    private static void processDocument(Document doc, String tableName, String fieldName, String descr,
            boolean changeState, Function<String, String> runner) {
        final DataTable tbl = doc.get(tableName);

        if (null == tbl) {
            throw new GeneralUserException("当前上下文中找不到数据表 [" + tableName + "]");
        }

        final int size = tbl.size();

        if (size <= 0) {
            return;
        }

        final int fieldIdx = tbl.getMetaData().findColumnIndexByKey(fieldName, true);

        for (int i = 0; i < size; ++i) {
            String val = tbl.getString(i, fieldName);

            if (null == val) {
                continue;
            }

            log.info("正在处理 '{}': {}.{} 的 第 [{}] 行, {} ...", descr, tableName, fieldName, i,
                    changeState ? "<记录修改状态>" : "<保留修改状态>");

            val = runner.apply(val);
            tbl.setObject(i, fieldIdx, val, changeState);
        }
    }
}
