/*
 * Carries the form key and stored file path that DefaultWxFileStorage.download passes to the
 * storage reader.
 */
package com.vellelia.distro.prod.wechat.common.struc;

/**
 * 附件加载信息的结构
 */
public class FileLoadStruct {

    private String formKey;
    private String filePath;

    public String getFormKey() {
        return formKey;
    }

    public String getFilePath() {
        return filePath;
    }

    public FileLoadStruct(String formKey, String filePath){
        this.formKey =formKey;
        this.filePath =  filePath;
    }
}
