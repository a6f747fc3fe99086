/*
 * Routes objects of each class into one temp writer at a time and hands each finished temp file to
 * FileUnit for conversion. write runs under the class lock. It reuses a cached writer whose file
 * name starts with the class name, or else creates the directories and a new writer named with the
 * nano time, caches it, and schedules its first check after 2 x blockTime + 1 ms. Each check
 * flushes under the same lock. While the writer is still cached, it checks again every blockTime.
 * Once the writer has left the cache, the file is transferred, and a failure is retried after
 * blockTime.
 */
package com.vellelia.distro.tech.commons.basis.io.internal;

import java.io.File;
import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 临时文件写入管理: 每个数据类型一个打开的 tmp 文件; 写满 2 x blockTime 后关闭, 并转为 ready 目录下的 JSON 行文件
 * (读取失败的文件多次重试后移到 err 目录的日期子目录)
 */
public class TempWriterManager {

	private static final Logger log = LoggerFactory.getLogger(TempWriterManager.class);

	/**
	 * Open writers by file name; a writer removes itself when tryFlush closes it.
	 */
	static final Map<String, LocalFileTempWriter<?>> WRITERS_CACHE = new ConcurrentHashMap<>();

	/**
	 * A daemon thread, so pending checks do not hold the JVM open.
	 */
	private static final ScheduledExecutorService TIMER = Executors.newSingleThreadScheduledExecutor(r -> {
		Thread th = new Thread(r, TempWriterManager.class.getSimpleName());
		th.setDaemon(true);
		return th;
	});

	@SuppressWarnings("unchecked")
	public static synchronized <T> void write(Class<T> clazz, T value, WriterParam param) throws IOException {
		String prefix = clazz.getName() + ".";
		LocalFileTempWriter<T> writer = null;
		for (LocalFileTempWriter<?> w : WRITERS_CACHE.values()) {
			if (w.getFileName().startsWith(prefix)) {
				writer = (LocalFileTempWriter<T>) w;
			}
		}
		if (null == writer) {
			FileUtils.forceMkdir(new File(param.getTmpDir()));
			FileUtils.forceMkdir(new File(param.getReadyDir()));
			writer = new LocalFileTempWriter<T>(prefix + System.nanoTime() + ".tmp", clazz, param);
			WRITERS_CACHE.put(writer.getFileName(), writer);
			schedule(writer, clazz, param, param.getBlockTime() * 2 + 1);
		}
		writer.writeObject(value);
	}

	private static <T> void schedule(LocalFileTempWriter<T> writer, Class<T> clazz, WriterParam param, long delayMs) {
		TIMER.schedule(() -> {
			try {
				// Takes the same lock as write, so a flush cannot interleave with a write made
				// through write.
				synchronized (TempWriterManager.class) {
					writer.tryFlush();
				}
				if (WRITERS_CACHE.containsKey(writer.getFileName())) {
					schedule(writer, clazz, param, param.getBlockTime());
					return;
				}
				FileUnit.transfTmpFiletoReady(writer.getFileName(), clazz, param.getTmpDir(), param.getReadyDir(),
						param.getErrDir());
			} catch (Exception e) {
				log.warn("临时文件 {} 迁移失败, 稍后重试: {}", writer.getFileName(), e.getMessage());
				schedule(writer, clazz, param, param.getBlockTime());
			}
		}, delayMs, TimeUnit.MILLISECONDS);
	}
}
