/*
 * Carries the temp, ready and error directory paths and the block time that LocalFileTempWriter
 * copies in its constructor; only the block time can be changed afterwards.
 */
package com.vellelia.distro.tech.commons.basis.io.internal;

public class WriterParam {

	private String tmpDir;
	private String readyDir;
	private String errDir;
	/**
	 * Compared in milliseconds against System.currentTimeMillis by LocalFileTempWriter, which
	 * closes its file after twice this span.
	 */
	private long blockTime;

	public String getTmpDir() {
		return tmpDir;
	}

	public String getReadyDir() {
		return readyDir;
	}

	public String getErrDir() {
		return errDir;
	}

	public long getBlockTime() {
		return blockTime;
	}

	public void setBlockTime(long blockTime) {
		this.blockTime = blockTime;
	}

	public WriterParam(String tmpDir, String readyDir, String errDir, long blockTime) {
		this.tmpDir = tmpDir;
		this.readyDir = readyDir;
		this.errDir = errDir;
		this.blockTime = blockTime;
	}

}
