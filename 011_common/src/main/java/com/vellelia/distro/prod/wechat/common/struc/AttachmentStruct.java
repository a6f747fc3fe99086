/*
 * Holds one attachment's form key, file name, document id and stored path, set only through the
 * constructor.
 */
package com.vellelia.distro.prod.wechat.common.struc;

/**
 * 附件信息的结构
 */
public class AttachmentStruct {

    private String formKey;
    private String fileName;
    private long docId;
    /**
     * The path returned by the storage write; DefaultWxFileStorage fills it from the TOKEN column
     * when listing.
     */
    private String filePath;

    public String getFormKey() {
        return formKey;
    }

    public String getFileName() {
        return fileName;
    }

    public long getDocId() {
        return docId;
    }

    public String getFilePath() {
        return filePath;
    }

    public AttachmentStruct(String formKey, String fileName, long docId, String filePath){
        this.formKey =formKey;
        this.fileName = fileName;
        this.docId = docId;
        this.filePath =  filePath;
    }
}
