/*
 * Prefix-tagged AES encryption: an encrypted string is "=*" followed by AESUtils output. Keys are
 * built lazily, once, from the comma-separated seeds of the Configer set by initConfiger, plus a
 * built-in seed always appended last. Encryption uses the first key and refuses when only the
 * built-in key exists; decryption tries each key in order. initConfiger must run before the first
 * encrypt or decrypt, because the key list is cached and never rebuilt. encryptDocument and
 * decryptDocument apply these to every non-null value in one column of a Document table.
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

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 支持前缀规则 AES 加解密
 */
public class EncryptImpl
{
	private static final String SPLITTER_ENCRYPT_SEED = ",";
	/**
	 * The same string is the only scheme name encrypt accepts and the marker decrypt looks for.
	 */
	public static final String ENCRYPT_PREFIX_AES = "=*";
	private static final Logger log = LoggerFactory.getLogger(EncryptImpl.class);
	private static Configer configer = null;

	public static void initConfiger(Configer configer)
	{
		EncryptImpl.configer = configer;
	}
	
	/**
	 * volatile lets the unsynchronized first null check see a fully built list published by
	 * another thread.
	 */
	private static volatile List<String> AES_KEYS = null;
	
	private static List<String> lazyloadAESKey() throws UnsupportedEncodingException
	{
		if (null == AES_KEYS)
		{
			synchronized (EncryptImpl.class)
			{
				// The second check stops a thread that waited on the lock from building the list
				// again.
				if (null == AES_KEYS)
				{
					List<String> keys = new ArrayList<String>();
					
					String seeds = null;
					
					// 先添加配置的密钥
					if(null != configer)
					{
						seeds = configer.getEncryptKeys();
					}
					if(null != seeds)
					{
						// Example: seeds "a, ,b" split into "a", " " and "b"; the blank one is
						// skipped, giving two configured keys, with the built-in key third.
						String[] list = StringUtils.split(seeds, SPLITTER_ENCRYPT_SEED);
						for (int i = 0; i < list.length; i++)
						{
							String seed = list[i];
							if(StringUtils.isNotBlank(seed))
							{
								keys.add(AESUtils.getSecretKey(seed.trim()));
							}
						}
					}

					// 默认的种子: 只用于解密已有数据, 加密只用配置的密钥
					String defSeed = System.class.getName();
					// Appended after the configured keys, so index 0 is a configured key whenever
					// one exists and the list is never empty.
					keys.add(AESUtils.getSecretKey(defSeed));
					AES_KEYS = keys;
				}
			}
		}
		return AES_KEYS;
	}
	
	public static String encrypt(String value,String prefix)
	{
		if(null == value){
			return null;
		}
		if(ENCRYPT_PREFIX_AES.equals(prefix))
		{
			try
			{
				return encryptAES(value);
			}
			catch (UnsupportedEncodingException e)
			{
				throw MiscUtil.toRuntimeException(e);
			}
		}
		// Reached for any prefix that is not exactly "=*", including null.
		throw new GeneralUserException("不支持的加密方式");
	}
	
	public static String decrypt(String value)
	{
		if(null == value){
			return null;
		}
		// A non-null value without the prefix is treated as malformed and throws rather than being
		// returned as is.
		if(value.startsWith(ENCRYPT_PREFIX_AES))
		{
			try
			{
				return decryptAES(value);
			}
			catch (UnsupportedEncodingException e)
			{
				throw MiscUtil.toRuntimeException(e);
			}
		}
		throw new GeneralUserException("加密数据格式错误");
	}

	public static void encryptDocument(Document doc, String tableName,final String fieldName,final String prefix)
	{
		processDocument(doc, tableName, fieldName, "字段加密", new Runner()
		{
			@Override
			public String process(String value)
			{				
				return EncryptImpl.encrypt(value, prefix);
			}
		});;
	}
	
	public static void decryptDocument(Document doc, String tableName,final String fieldName)
	{
		processDocument(doc, tableName, fieldName, "字段解密", new Runner()
		{
			@Override
			public String process(String value)
			{				
				try
				{
					return EncryptImpl.decrypt(value);
				}
				catch(Exception ex){
					// Covers the GeneralUserException for unprefixed values; decryptAES itself
					// already returns the input when every key fails.
					return value;
				}
			}
		});
	}

	private static String encryptAES(String value) throws UnsupportedEncodingException
	{
		List<String> keys = lazyloadAESKey();
		// A size below 2 means only the built-in key is present; e.g. with no Configer the list is
		// just that key, so encryption throws.
		if (keys.size() < 2)
		{
			throw new GeneralUserException("未配置加密密钥");
		}
		String key = keys.get(0);
		try
		{
			String enVal = AESUtils.encrypt(value, key);
			return ENCRYPT_PREFIX_AES + enVal;
		}
		catch (Exception e)
		{
			throw MiscUtil.toRuntimeException(e);
		}
	}
	
	private static String decryptAES(String value) throws UnsupportedEncodingException
	{
		// Strips the two-character "=*" marker before decrypting.
		String rawValue = value.substring(ENCRYPT_PREFIX_AES.length());
		
		List<String> keys = lazyloadAESKey();
		int size = keys.size();
		// 依次尝试所有 key
		for (int i = 0; i < size; i++)
		{
			String key = keys.get(i);
			try
			{
				String deVal = AESUtils.decrypt(rawValue, key);
				return deVal;
			}
			catch (Exception e)
			{
				log.warn("使用第 " + i + "个密钥解密错误: " + e.getMessage());
				continue;
			}
		}
		
		// 所有密钥都解密失败时返回原始字符串
		return value;
	}
	
	private static void processDocument(Document doc, String tableName, final String fieldName, String descr, Runner runner)
	{
		// A missing table throws before any row is touched.
		DataTable tbl = doc.get(tableName);
		if (null == tbl)
		{
			throw new GeneralUserException("当前上下文中找不到数据表 [" + tableName + "]");
		}
		int size = tbl.size();
		for (int i = 0; i < size; i++)
		{
			// Null cells are skipped and not logged; every other value, including an empty string,
			// goes to the runner.
			String val = tbl.getString(i, fieldName);
			if (null != val)
			{
				log.info("正在处理 '" + descr + "': " + tableName + "." + fieldName + " 的 第 [" + i + "] 行 ...");				
				
				val = runner.process(val);
				// The result is written back into the same row and field, changing the document in
				// place.
				tbl.setString(i, fieldName, val);
			}
		}
	}
	
	/**
	 * Supplies the comma-separated key seeds; a null result means no configured keys.
	 */
	public static interface Configer
	{
		String getEncryptKeys();
	}
	
	/**
	 * Converts one cell value for processDocument.
	 */
	public static interface Runner
	{
		String process(String value);
	}
}
