package com.vellelia.distro.prod.wechat.common.intf;

import com.vellelia.distro.prod.wechat.common.struc.AttachmentStruct;
import com.vellelia.distro.prod.wechat.common.struc.FileLoadStruct;

import java.io.IOException;
import java.util.List;

/**
 * 附件存储，使用自定义的数据表存储附件信息
 */
public interface WxFileStorage {

    /**
     * 保存附件
     * @param byteData 附件内容
     * @param attachmentStruct 附件信息
     * @return 附件路径
     * @throws IOException
     */
    String save(byte[] byteData, AttachmentStruct attachmentStruct) throws IOException;

    /**
     * 下载文件
     *
     * @param fileLoadStruct
     * @return
     */
    byte[] download(FileLoadStruct fileLoadStruct);

    /**
     * 获取预览附件列表：
     * @param pageNo
     * @param pageSize
     * @param fileNameStr
     * @param formKeyStr
     * @return
     */
    List<AttachmentStruct> getPreviewFileList(int pageNo, int pageSize,
                                              String fileNameStr, String formKeyStr);

    /**
     * 获取附件总数量
     * @param fileNameStr
     * @param formKeyStr
     * @return
     */
    int getTotalCountAttachment(String fileNameStr, String formKeyStr);
}
