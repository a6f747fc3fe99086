/*
 * Mutable bean of a file's size in bytes, its name and its URL, filled through setters.
 */
package com.vellelia.distro.prod.wechat.common.struc;

/**
 * 附件预览信息的结构
 */
public class FilePreviewStruct {

    /**
     * Held as int, so it ranges up to Integer.MAX_VALUE, that is 2147483647 bytes.
     */
    private int byteSize;
    private String fileName;
    private String fileUrl;

    public int getByteSize() {
        return byteSize;
    }

    public void setByteSize(int byteSize) {
        this.byteSize = byteSize;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getFileUrl() {
        return fileUrl;
    }

    public void setFileUrl(String fileUrl) {
        this.fileUrl = fileUrl;
    }
}
