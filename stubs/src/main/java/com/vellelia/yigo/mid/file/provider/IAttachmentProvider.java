/*
 * Stand-in (stubs/) for the Yigo platform's IAttachmentProvider: stores the bytes of attachments and
 * gives them back by the path upload returned.
 */
package com.vellelia.yigo.mid.file.provider;

import com.vellelia.yigo.mid.base.DefaultContext;

public interface IAttachmentProvider {

	public String upload(DefaultContext context, String fileName, String formKey, long soid, String oldPath,
			String seriesPath, byte[] bytes, boolean deleteOld) throws Throwable;

	public byte[] download(DefaultContext context, String formKey, String path) throws Throwable;

	public void delete(DefaultContext context, String formKey, String path) throws Throwable;

	public String getUploadPath(DefaultContext context, String fileName, String formKey, long soid, String oldPath)
			throws Throwable;

	public String uploadLarge(DefaultContext context, String fileName, String formKey, long soid, String oldPath,
			byte[] bytes) throws Throwable;
}
