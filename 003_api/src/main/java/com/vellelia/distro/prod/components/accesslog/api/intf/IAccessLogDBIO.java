/*
 * Declares storage access for access log records: saving one record, a paged query over log rows
 * filtered by a condition object, and counting requests between two dates.
 */
package com.vellelia.distro.prod.components.accesslog.api.intf;

import com.vellelia.distro.prod.components.accesslog.api.struc.AccessLogVO;
import com.vellelia.distro.prod.components.accesslog.api.struc.AccessLogViewCondition;
import com.vellelia.distro.tech.commons.basis.data.PagingSearchResult;
import com.vellelia.yigo.mid.base.DefaultContext;
import com.vellelia.yigo.struct.datatable.DataTable;

import java.util.Date;

public interface IAccessLogDBIO {
	/**
	 * Interface fields are implicitly public, static and final, so every implementer shares this
	 * name.
	 */
	String YBS_ACCESSLOG_VIEW = "YBS_AccessLog_View";

	void saveLog(AccessLogVO accessLogVO);

	PagingSearchResult<DataTable> queryLogView(DefaultContext context, AccessLogViewCondition condition);

	int getRequestNumber(Date beginTime, Date endTime);
}
