package com.vellelia.distro.tech.commons.basis.io.internal;

import com.vellelia.distro.tech.commons.basis.io.CalendarSerialFolderManager;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FileUnit {

	private static final Logger log = LoggerFactory.getLogger(FileUnit.class);
	/**
	 * Read-failure counts per file name, shared across threads and calls; an entry is removed only
	 * when the file is moved to the error folder.
	 */
	private static final Map<String, Integer> ERR_FILE_COUNT = new ConcurrentHashMap<>();

	/**
	 * Turns a tmp file of serialized objects into a ready file holding one JSON document per line,
	 * each ending in CRLF.
	 */
	public static <T> void transfTmpFiletoReady(String fileName, Class<T> clazz, String tmpDir, String readyDir, String errDir) throws IOException {

		Path srcPath = Paths.get(tmpDir, fileName);

		// The JSON is built under tmpDir/.json and moved into readyDir only at the end, so
		// readyDir never holds a half-written file.
		Path jsonFolder = Paths.get(tmpDir, ".json");
		jsonFolder.toFile().mkdirs();
		Path jsonFilePath = Paths.get(jsonFolder.toFile().getAbsolutePath(), fileName);

		Path tagPath = Paths.get(readyDir, fileName);

		File tmpFile = srcPath.toFile();
		File jsonFile = jsonFilePath.toFile();
		File targetFile = tagPath.toFile();

		List<T> dataList = loadTmpObject(tmpFile, readyDir, errDir, clazz);
		if (null == dataList) {
			// the unreadable file has been moved to the error folder
			return;
		}
		if (!dataList.isEmpty()) {
			for (T data : dataList) {
				ObjectMapper objectMapper = new ObjectMapper();
				String jsonStr = objectMapper.writeValueAsString(data);
				// Appends, so lines already in the .json file from an earlier interrupted run stay
				// at the front.
				FileUtils.writeStringToFile(jsonFile, jsonStr + "\r\n", "UTF-8", true);
			}
		}

		// The tmp file is deleted before the move, so if the move fails the data survives only in
		// the .json file.
		FileUtils.delete(tmpFile);
		FileUtils.moveFile(jsonFile, targetFile);

		if (log.isDebugEnabled()) {
			log.debug("文件 {} 已迁移完毕, 从{} -> {}  .", fileName, tmpDir, readyDir);
		}

	}

	@SuppressWarnings("unchecked")
	public static <T> List<T> loadTmpObject(File objFile, String targetDir, String errDir, Class<T> clazz) throws IOException {

		final int MAX_RETRY = 3;

		String fileName = objFile.getName();

		List<T> result = new LinkedList<T>();
		try (FileInputStream fio = new FileInputStream(objFile); ObjectInputStream ois = new ObjectInputStream(fio);) {
			// The stream carries no object count, so reading stops when the file has no bytes
			// left.
			while (fio.available() > 0) {
				T value = (T) ois.readObject();
				result.add(value);
			}
		} catch (IOException | ClassNotFoundException ex) {
			String filePath = objFile.getAbsolutePath();
			log.error("文件 [" + filePath + "] 读取错误 .", ex);
			// Four failing calls store counts 1 to 4 and rethrow. The fifth sees 4 > MAX_RETRY,
			// moves the file and returns null instead of throwing.
			int failCount = ERR_FILE_COUNT.computeIfAbsent(fileName, (key) -> 0);
			if (failCount > MAX_RETRY) {
				if (log.isDebugEnabled()) {
					log.debug("文件 [{}] 读取错误已累计 {} 次, 将迁移到 err 目录 [{}] ...", filePath, MAX_RETRY, errDir);
				}
				File errFile = objFile;
				moveFileToErrFolder(errFile, errDir);
				ERR_FILE_COUNT.remove(fileName);
				log.info("文件 [{}] 读取错误已累计 {} 次, 已迁移到 err 目录 [{}] .", filePath, MAX_RETRY, errDir);
			} else {
				failCount++;
				if (log.isDebugEnabled()) {
					log.debug("文件 [{}] 读取错误, 已累计 {} 次.", objFile.getAbsolutePath(), failCount);
				}
				ERR_FILE_COUNT.put(fileName, failCount);
				ExceptionUtils.rethrow(ex);
			}
			return null;
		}
		return result;
	}

	private static void moveFileToErrFolder(File errFile, String errDir) throws IOException {
		Path srcPath = Paths.get(errFile.getAbsolutePath());
		Path tagPath = Paths.get(CalendarSerialFolderManager.prepareFolder(errDir), errFile.getName());
		Files.move(srcPath, tagPath);
	}

}
