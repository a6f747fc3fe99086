/*
 * Stand-in (stubs/) for the Yigo platform's AttachmentUtil. newProvider(key) gives the provider
 * registered under key in the meta setting's MetaAttachmentService (blank key: its default provider);
 * with none registered, the stand-in's file provider: files below the folder core.properties names in
 * AttachmentPath (default: "<java.io.tmpdir>/yigo-attachment"), path = formKey/seriesPath/soid_fileName.
 */
package com.vellelia.yigo.mid.file.util;

import com.vellelia.yigo.meta.setting.MetaAttachmentProvider;
import com.vellelia.yigo.meta.setting.MetaAttachmentService;
import com.vellelia.yigo.mid.base.DefaultContext;
import com.vellelia.yigo.mid.base.VE;
import com.vellelia.yigo.mid.file.provider.IAttachmentProvider;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.apache.commons.lang3.StringUtils;

public class AttachmentUtil {
	private static volatile File root = new File(System.getProperty("java.io.tmpdir"), "yigo-attachment");

	public static void setRoot(String path) {
		root = new File(path);
	}

	public static IAttachmentProvider newProvider(String key, VE ve) throws Throwable {
		MetaAttachmentService service = ve.getMetaFactory().getSetting().getAttachmentService();
		if (null != service) {
			String k = StringUtils.isBlank(key) ? service.getDefaultProvider() : key;
			MetaAttachmentProvider p = StringUtils.isBlank(k) ? null : service.get(k);
			if (null != p) {
				return (IAttachmentProvider) Class.forName(p.getDriver()).getDeclaredConstructor().newInstance();
			}
			if (StringUtils.isNotBlank(key)) {
				throw new IllegalArgumentException("未注册的附件提供者: " + key);
			}
		}
		return new FileAttachmentProvider();
	}

	private static class FileAttachmentProvider implements IAttachmentProvider {

		private static File file(String path) throws IOException {
			File f = new File(root, path);
			if (!f.getCanonicalPath().startsWith(root.getCanonicalPath() + File.separator)) {
				throw new IOException("附件路径无效: " + path);
			}
			return f;
		}

		@Override
		public String getUploadPath(DefaultContext context, String fileName, String formKey, long soid, String oldPath) {
			return formKey + "/" + soid + "_" + new File(fileName).getName();
		}

		@Override
		public String upload(DefaultContext context, String fileName, String formKey, long soid, String oldPath,
				String seriesPath, byte[] bytes, boolean deleteOld) throws Throwable {
			if (deleteOld && StringUtils.isNotBlank(oldPath)) {
				delete(context, formKey, oldPath);
			}
			String series = StringUtils.isBlank(seriesPath) ? "" : seriesPath.replaceAll("^/+|/+$", "") + "/";
			String path = formKey + "/" + series + soid + "_" + new File(fileName).getName();
			File f = file(path);
			f.getParentFile().mkdirs();
			Files.write(f.toPath(), bytes);
			return path;
		}

		@Override
		public String uploadLarge(DefaultContext context, String fileName, String formKey, long soid, String oldPath,
				byte[] bytes) throws Throwable {
			return upload(context, fileName, formKey, soid, oldPath, null, bytes, true);
		}

		@Override
		public byte[] download(DefaultContext context, String formKey, String path) throws Throwable {
			File f = file(path);
			return f.isFile() ? Files.readAllBytes(f.toPath()) : null;
		}

		@Override
		public void delete(DefaultContext context, String formKey, String path) throws Throwable {
			Files.deleteIfExists(file(path).toPath());
		}
	}
}
