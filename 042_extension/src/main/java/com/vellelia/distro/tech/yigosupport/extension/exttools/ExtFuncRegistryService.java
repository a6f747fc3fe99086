/*
 * Gives the base registry service the formula prefix yigo2ext and EncryptExp as its only wrapper
 * class, whose static methods forward to EncryptImpl. The document variants rewrite one column of
 * the context's document in place, and the string variants return the converted value.
 */
package com.vellelia.distro.tech.yigosupport.extension.exttools;

import com.vellelia.distro.tech.yigosupport.extension.BaseStaticWrapperMidFuncRegistryService;
import com.vellelia.distro.tech.yigosupport.extension.exttools.sdk.EncryptImpl;
import com.vellelia.yigo.mid.base.DefaultContext;

/**
 *	公式前缀： yigo2ext
 */
public class ExtFuncRegistryService extends BaseStaticWrapperMidFuncRegistryService
{
	@Override
	protected String getFormulaPrefix()
	{
		return "yigo2ext";
	}

	@Override
	protected Class<?>[] getWrappers()
	{
		return new Class<?>[] { EncryptExp.class };
	}
	
	public static class EncryptExp
	{
		/**
		 * 文档数据加密
		 * @param ctx
		 * @param tableName
		 * @param fieldName
		 */
		public static void Encrypt(DefaultContext ctx, String tableName, String fieldName)
		{
			// Uses the "=*" AES prefix by default; any other prefix makes EncryptImpl.encrypt
			// throw GeneralUserException for the first non-null value.
			EncryptImpl.encryptDocument(ctx.getDocument(), tableName, fieldName, EncryptImpl.ENCRYPT_PREFIX_AES);
		}
		
		public static void Encrypt(DefaultContext ctx
				, String tableName
				, String fieldName
				, String prefix)
		{
			EncryptImpl.encryptDocument(ctx.getDocument(), tableName, fieldName, prefix);
		}
		
		/**
		 * 文档数据解密
		 * @param ctx
		 * @param tableName
		 * @param fieldName
		 */
		public static void Decrypt(DefaultContext ctx, String tableName,String fieldName)
		{
			// A value that fails to decrypt stays unchanged in the document instead of stopping
			// the loop.
			EncryptImpl.decryptDocument(ctx.getDocument(), tableName, fieldName);
		}
		
		/**
		 * 字符串解密
		 */
		public static String Decrypt(String value)
		{
			try
			{
				// Any failure, including a value without the "=*" prefix, returns the input
				// unchanged, whereas the Encrypt overloads let errors propagate.
				return EncryptImpl.decrypt(value);
			}
			catch (Exception e)
			{
				return value;
			}
		}
		
		/**
		 * 字符串加密
		 */
		public static String Encrypt(String value, String prefix)
		{
			// A null value returns null; a prefix other than "=*" throws GeneralUserException.
			return EncryptImpl.encrypt(value, prefix);
		}
		
		public static String Encrypt(String value)
		{
			return EncryptImpl.encrypt(value, EncryptImpl.ENCRYPT_PREFIX_AES);
		}
		
	}
}
