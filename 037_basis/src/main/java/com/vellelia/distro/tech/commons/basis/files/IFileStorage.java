package com.vellelia.distro.tech.commons.basis.files;

import java.io.IOException;
import java.io.InputStream;

/**
 * 文件存储. prefix 指定存储位置 (如 bucket), upload 返回的文件 ID 在该位置内有效
 */
public interface IFileStorage {

	String upload(String prefix, InputStream inputStream) throws IOException;

	byte[] download(String prefix, String fileId);

	boolean delete(String prefix, String fileId);
}
