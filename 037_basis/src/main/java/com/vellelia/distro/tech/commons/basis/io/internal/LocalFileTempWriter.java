/*
 * Serializes objects of one type into a file in the configured temp directory, through a single
 * ObjectOutputStream opened by the constructor. writeObject appends under a lock on that stream.
 * tryFlush checks whether more than twice blockTime has passed since creation. If so, it flushes
 * and closes the stream under the same lock, then removes this file name from
 * TempWriterManager.WRITERS_CACHE, so no further writes should reach this writer.
 */
package com.vellelia.distro.tech.commons.basis.io.internal;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LocalFileTempWriter<T> {

	private static final Logger log = LoggerFactory.getLogger(LocalFileTempWriter.class);

	private Class<?> clazz;

	private String tmpDir;
	private String readyDir;
	private String errDir;

	private String fileName;
	private long blockTime;

	private long createTime;

	public String getFileName() {
		return fileName;
	}

	public long getBlockTime() {
		return blockTime;
	}

	private ObjectOutputStream oos;

	public LocalFileTempWriter(String fileName, Class<T> clazz, WriterParam param) {
		try {
			this.clazz = clazz;
			this.tmpDir = param.getTmpDir();
			this.readyDir = param.getReadyDir();
			this.errDir = param.getErrDir();
			this.blockTime = param.getBlockTime();
			this.fileName = fileName;
			this.createTime = System.currentTimeMillis();

			File file = new File(tmpDir, fileName);
			// Creating the ObjectOutputStream writes the serialization header at once, so the file
			// exists as soon as the constructor returns.
			oos = new ObjectOutputStream(new FileOutputStream(file));
		} catch (IOException e) {
			// ExceptionUtils.rethrow throws the IOException unchecked, so construction fails
			// without the constructor declaring it.
			ExceptionUtils.rethrow(e);
		}
	}

	public void writeObject(T value) throws IOException {
		synchronized (oos) {
			oos.writeObject(value);
		}
	}

	public void tryFlush() throws IOException {
		// With blockTime 5000, the stream closes only on a call made more than 10000 ms after
		// construction; earlier calls do nothing.
		if (System.currentTimeMillis() > createTime + blockTime * 2) {
			synchronized (oos) {
				oos.flush();
				oos.close();
			}
			TempWriterManager.WRITERS_CACHE.remove(fileName);
			if (log.isDebugEnabled()) {
				log.debug("LocalFileTempStorage 文件 {} 已写入完毕,可以迁移.", fileName);
			}
		}
	}

}
