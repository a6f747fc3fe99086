/*
 * Adds a page number and a page size to the named SQL parameters inherited from the query request.
 */
package com.vellelia.distro.tech.bootsupport.yigoaction.yigo.query;

/**
 * 分页查询请求: 页号从 0 开始
 */
public class QueryPageActionRequest extends QueryActionRequest {

    private int pageNo;
    /**
     * A primitive, so it is 0 when never set, as is pageNo.
     */
    private int pageSize;

    public int getPageNo() {
        return pageNo;
    }

    public void setPageNo(int pageNo) {
        this.pageNo = pageNo;
    }

    public int getPageSize() {
        return pageSize;
    }

    public void setPageSize(int pageSize) {
        this.pageSize = pageSize;
    }

}
