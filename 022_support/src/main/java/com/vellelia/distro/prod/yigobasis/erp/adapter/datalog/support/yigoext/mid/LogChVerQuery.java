/*
 * Serves a paged query of the data-log view. Request parameters are read from the context, packed
 * into a DataLogViewCondition and passed to ErpDataLogServiceProxy.queryDataLogView. The rows of
 * the returned page are the result. A row count derived from the page's total is stored on the
 * current document as expand data for the grid named by tableKey.
 */
package com.vellelia.distro.prod.yigobasis.erp.adapter.datalog.support.yigoext.mid;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.vellelia.distro.prod.yigobasis.erp.adapter.datalog.support.proxy.ErpDataLogServiceProxy;
import com.vellelia.distro.prod.yigobasis.erp.adapter.datalog.support.struc.DataLogViewCondition;
import com.vellelia.distro.prod.yigobasis.erp.adapter.datalog.support.util.ErpDataLogUtil;
import com.vellelia.distro.tech.commons.basis.data.PagingSearchResult;
import com.vellelia.yigo.common.util.TypeConvertor;
import com.vellelia.yigo.mid.base.DefaultContext;
import com.vellelia.yigo.mid.extend.IMidProcess;
import com.vellelia.yigo.struct.datatable.DataTable;
import com.vellelia.yigo.struct.document.Document;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class LogChVerQuery implements IMidProcess<DefaultContext> {

    @Override
    public Object process(DefaultContext context) throws Throwable {
        // tableKey is required: calling toString on an absent parameter fails before any query
        // runs.
        String tableKey = context.getPara("tableKey").toString();
        int pageSize = TypeConvertor.toInteger(context.getPara("maxRows"));
        int startRow = TypeConvertor.toInteger(context.getPara("startRow"));
        Date beginTime = TypeConvertor.toDate(context.getPara("OptTimeBegin"));
        Date endTime = TypeConvertor.toDate(context.getPara("OptTimeEnd"));
        String formKey = TypeConvertor.toString(context.getPara("FormKey"));
        String formCaption = TypeConvertor.toString(context.getPara("FormCaption"));
        String docNo = TypeConvertor.toString(context.getPara("DocNo"));
        String operId = TypeConvertor.toString(context.getPara("OperID"));
        List<String> operList = new ArrayList<>();
        // OperID holds a JSON array of objects with an "oid" field, so [{"oid":"7"},{"oid":"12"}]
        // gives operList ["7", "12"]; blank or "null" leaves the list empty.
        if(!ErpDataLogUtil.isBlankStr(operId)){
            JSONArray jsonArray = JSON.parseArray(operId);
            for (int i = 0; i < jsonArray.size(); i++) {
                JSONObject jsonObject = jsonArray.getJSONObject(i);
                String oid = jsonObject.getString("oid");
                operList.add(oid);
            }
        }

        Document doc = context.getDocument();
        DataLogViewCondition dataLogViewCondition = new DataLogViewCondition();
        dataLogViewCondition.setBeginTime(beginTime);
        dataLogViewCondition.setEndTime(endTime);
        dataLogViewCondition.setFormKey(formKey);
        dataLogViewCondition.setFormCaption(formCaption);
        dataLogViewCondition.setDocNo(docNo);
        // startRow and pageSize are handed to the service unchanged, so paging happens inside the
        // query.
        dataLogViewCondition.setStartRow(startRow);
        dataLogViewCondition.setPageSize(pageSize);
        dataLogViewCondition.setOperaterIdList(operList);
        // 查询表格
        PagingSearchResult<DataTable> pageResult = ErpDataLogServiceProxy.getInstance().queryDataLogView(context, dataLogViewCondition);
        //设置总记录数
        doc.putExpandData(tableKey + "_RowCount", (Long.valueOf(pageResult.getTotalRecords())).intValue() - startRow);
        return pageResult.getData();
    }
}
