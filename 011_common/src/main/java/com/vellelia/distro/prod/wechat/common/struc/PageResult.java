/*
 * Page of attachment records: the constructor fixes page number and page size, while the total
 * count and the rows are set afterwards.
 */
package com.vellelia.distro.prod.wechat.common.struc;

import java.util.List;

/**
 * 附件列表的分页结果, pageNo 从 1 开始
 */
public class PageResult {

    private int pageNo;
    private int pageSize;
    /**
     * Stays 0, and data stays null, until the setters are called.
     */
    private int totalCount;
    private List<AttachmentStruct> data;

    public PageResult(int pageNo, int pageSize) {
        this.pageNo = pageNo;
        this.pageSize = pageSize;
    }

    public int getPageNo() {
        return pageNo;
    }

    public int getPageSize() {
        return pageSize;
    }

    public int getTotalCount() {
        return totalCount;
    }

    public void setTotalCount(int totalCount) {
        this.totalCount = totalCount;
    }

    public List<AttachmentStruct> getData() {
        return data;
    }

    public void setData(List<AttachmentStruct> data) {
        this.data = data;
    }
}
