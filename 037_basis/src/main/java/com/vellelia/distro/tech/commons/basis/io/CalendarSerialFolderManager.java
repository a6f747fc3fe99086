package com.vellelia.distro.tech.commons.basis.io;

import java.io.File;
import java.io.IOException;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;

import org.apache.commons.io.FileUtils;

/**
 * 按日期分目录: baseDir/yyyyMMdd
 */
public class CalendarSerialFolderManager {

	private static final DateTimeFormatter FOLDER_FORMAT = DateTimeFormatter.ofPattern("yyyyMMdd");

	/**
	 * Creates (if needed) and returns the folder of today under baseDir.
	 */
	public static String prepareFolder(String baseDir) throws IOException {
		File folder = new File(baseDir, LocalDate.now().format(FOLDER_FORMAT));
		FileUtils.forceMkdir(folder);
		return folder.getAbsolutePath();
	}
}
