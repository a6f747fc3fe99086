/*
 * Drains or discards the per-thread list of data-log diff records held in
 * ErpDataLogServiceFilter.threadLocalDatas. Commit hands each record to ErpDataLogServiceProxy to
 * be saved, while rollback empties the list without saving anything.
 */
package com.vellelia.distro.prod.yigobasis.erp.adapter.datalog.support;

import com.vellelia.distro.prod.yigobasis.erp.adapter.datalog.support.filter.ErpDataLogServiceFilter;
import com.vellelia.distro.prod.yigobasis.erp.adapter.datalog.support.proxy.ErpDataLogServiceProxy;
import com.vellelia.distro.prod.yigobasis.erp.adapter.datalog.support.struc.DataLogDiffVO;
import com.vellelia.yes.common.log.LogSvr;

import java.util.LinkedList;
import java.util.List;

public class ErpDataLogLaterUtil {
	/**
	 * 提交当前线程中的分布式数据日志内容
	 */
	public static void commitSaveDataLog() {
		try {
			if (null != ErpDataLogServiceFilter.threadLocalDatas.get()) {
				// The cast assumes the list is a LinkedList; pop takes from the head, so records
				// are saved in the order they were added and each leaves the list once.
				LinkedList<DataLogDiffVO> dataLogDiffVOList = (LinkedList<DataLogDiffVO>) ErpDataLogServiceFilter.threadLocalDatas.get();
				while (!dataLogDiffVOList.isEmpty()) {
					DataLogDiffVO dataLogDiffVO = dataLogDiffVOList.pop();
					// 保存日志数据
					ErpDataLogServiceProxy.getInstance().saveDataDiffLog(dataLogDiffVO);
				}
			}
		} catch (Exception e) {
			// A failing save ends the loop, and records not yet popped stay in the list.
			LogSvr.getInstance().error("datalog save error:" + e.getMessage(), e);
		}
	}

	/**
	 * 清除本地分布式数据日志内容
	 */
	public static void rollbackSaveDataLog() {
		List<DataLogDiffVO> dataLogDiffVOList = ErpDataLogServiceFilter.threadLocalDatas.get();
		if (null != dataLogDiffVOList) {
			dataLogDiffVOList.clear();
		}
	}

}
