/*
 * Reads and writes file bytes through an attachment provider that AttachmentUtil.newProvider
 * builds for the context's environment. A new provider is made on each call, and the path returned
 * by writeFile is the one readFile takes back.
 */
package com.vellelia.distro.tech.yigosupport.extension.utils.yigo;

import com.vellelia.yigo.mid.base.DefaultContext;
import com.vellelia.yigo.mid.file.util.AttachmentUtil;

/**
 * 通过 Yigo 默认附件存储读写文件
 */
public class StorageUtil {

	/**
	 * Stores data and returns the path that readFile takes.
	 */
	public static String writeFile(DefaultContext ctx, String fileName, String formKey, long soid, String oldPath,
			String seriesPath, byte[] data) throws Throwable {
		return AttachmentUtil.newProvider("", ctx.getVE()).upload(ctx, fileName, formKey, soid, oldPath, seriesPath,
				data, false);
	}

	public static byte[] readFile(DefaultContext ctx, String formKey, String path) throws Throwable {
		return AttachmentUtil.newProvider("", ctx.getVE()).download(ctx, formKey, path);
	}
}
