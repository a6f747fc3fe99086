package com.vellelia.distro.prod.wechat.common.util;

import com.vellelia.distro.prod.wechat.common.intf.WxFileStorage;
import com.vellelia.distro.prod.wechat.common.struc.AttachmentStruct;
import com.vellelia.distro.prod.wechat.common.struc.FileLoadStruct;

import java.util.List;

/**
 * Thin wrappers that let callers go through any WxFileStorage implementation without building the
 * structs themselves.
 */
public class WxAppHelper {

    /**
     * 获取附件预览列表
     *
     * @param fileStorage
     * @param pageNo
     * @param pageSize
     * @param fileNameStr
     * @param formKeyStr
     * @return
     */
    public static List<AttachmentStruct> getPreviewFileList(WxFileStorage fileStorage,
                                                            int pageNo, int pageSize,
                                                            String fileNameStr, String formKeyStr) {
        return fileStorage.getPreviewFileList(pageNo, pageSize, fileNameStr, formKeyStr);
    }


    /**
     * 获取附件内容
     *
     * @param fileStorage
     * @param formKey
     * @param filePath
     * @return
     */
    public static byte[] getAttachment(WxFileStorage fileStorage, String formKey, String filePath) {
        FileLoadStruct fileLoadStruct = new FileLoadStruct(formKey, filePath);
        byte[] bytes = fileStorage.download(fileLoadStruct);
        return bytes;
    }

    /**
     * 获取附件总数量
     * @param fileStorage 附件存储服务
     * @param fileNameStr
     * @param formKeyStr
     * @return
     */
    public static int getTotalCountAttachment(WxFileStorage fileStorage, String fileNameStr, String formKeyStr) {
        return fileStorage.getTotalCountAttachment(fileNameStr, formKeyStr);
    }

}
