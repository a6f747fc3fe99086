/*
 * Holds page metadata that is fixed at construction, plus a payload of any type that is set
 * afterwards.
 */
package com.vellelia.distro.tech.commons.basis.data;

/**
 * 分页查询结果
 */
public class PagingSearchResult<T> {

	private int pageNo;
	private int pageSize;
	/**
	 * A long, so the total can exceed the int range used for pageNo and pageSize.
	 */
	private long totalRecords;
	/**
	 * Null until setData is called; it is the only field that can change after construction.
	 */
	private T data;

	public PagingSearchResult(int pageNo, int pageSize, long totalRecords) {
		this.pageNo = pageNo;
		this.pageSize = pageSize;
		this.totalRecords = totalRecords;
	}

	public int getPageNo() {
		return pageNo;
	}

	public int getPageSize() {
		return pageSize;
	}

	public long getTotalRecords() {
		return totalRecords;
	}

	public T getData() {
		return data;
	}

	public void setData(T data) {
		this.data = data;
	}
}
