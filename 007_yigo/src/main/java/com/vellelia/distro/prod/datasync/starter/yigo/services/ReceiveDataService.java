/*
 * Handles one inbound sync request. It checks the sender and target addresses against the
 * configured source and target sets, then passes the payload to the injected IReceiveData handler.
 * It records the request and its outcome through SaveReceiveData whether handling succeeds or
 * fails. On success, the handler's result entry becomes the JSON response; on failure, the
 * exception message becomes both the stored result and the failure payload.
 */
package com.vellelia.distro.prod.datasync.starter.yigo.services;

import com.alibaba.fastjson.JSONObject;
import com.vellelia.distro.prod.datasync.SpringContextUtil;
import com.vellelia.distro.prod.datasync.common.IReceiveData;
import com.vellelia.distro.prod.datasync.common.SendDataUtil;
import com.vellelia.distro.prod.datasync.config.DataSyncConfig;
import com.vellelia.distro.prod.datasync.struct.ServiceResult;
import com.vellelia.distro.prod.datasync.util.DataSyncUtil;
import com.vellelia.distro.prod.datasync.yigo.services.SaveReceiveData;
import com.vellelia.yigo.mid.base.DefaultContext;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class ReceiveDataService {
    private static final Logger log = LoggerFactory.getLogger(SendDataUtil.class);
    @Autowired
    public IReceiveData receiveData;

    public ServiceResult<String> receiveData(HttpServletRequest request, DefaultContext ctx) throws Throwable {
        DataSyncConfig dataSyncConfig = SpringContextUtil.getDataSyncConfig();
        Set<String> targetAddressSet = dataSyncConfig.getTargetAddressSet();
        Set<String> sourceAddressSet = dataSyncConfig.getSourceAddressSet();
        String sendAddress = request.getParameter("sendAddress");
        //判断发送方地址是否配置
        DataSyncUtil.checkAddress(sourceAddressSet, sendAddress);
        String targetAddress = request.getParameter("targetAddress");
        //判断接收方地址是否配置
        DataSyncUtil.checkAddress(targetAddressSet, targetAddress);
        String requestData = request.getParameter("requestData");
        String businessType = request.getParameter("businessType");
        String receiveType = request.getParameter("receiveType");
        Map<String, Object> resultMap = new HashMap<>();
        // Taken once, before the handler runs, so the saved record carries this same time on both
        // the success and the failure path.
        Date dealDate = new Date();
        SaveReceiveData sr = new SaveReceiveData();
        try {
            // The handler's map replaces resultMap; if the handler throws, the catch block fills
            // the empty map created above instead.
            resultMap = receiveData.receiveData(ctx, requestData, receiveType);
            sr.saveReceiveData(ctx, requestData, sendAddress, businessType, resultMap, dealDate, targetAddress);
            // Only the result entry is serialized into the response; other keys in the map reach
            // saveReceiveData but not the caller.
            String json = JSONObject.toJSONString(resultMap.get("result"));
            return ServiceResult.success(json);
        } catch (Throwable t) {
            String message = t.getMessage();
            // The failure record stores the exception message as the result and an empty
            // documentNumber, overwriting any values already under those keys.
            resultMap.put("result", message);
            resultMap.put("documentNumber", "");
            sr.saveReceiveData(ctx, requestData, sendAddress, businessType, resultMap, dealDate, targetAddress);
            log.error(message, t);
            return ServiceResult.failure(message);
        }
    }



}
