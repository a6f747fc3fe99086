/*
 * Static entry points that send WeChat Work messages, build a field picker for a form's main
 * table, and build RSA-encrypted URLs. The message methods turn comma-separated user ids into
 * pipe-separated ones and hand off to WechatSupportFormula. For a task number they use CpMsgDB and
 * WxCpPushMsgUtil instead. getMainColumns reads form metadata and passes filtered keys and
 * captions to comboBoxDtBuild, which returns a three-column DataTable. The URL builders encrypt a
 * query string with the PublicKey system parameter and append it as yigoCode.
 */
package com.vellelia.distro.prod.wechat.cp.yigo.ext;

import com.vellelia.distro.prod.wechat.common.util.WxErrorBuilderUtil;
import com.vellelia.distro.prod.wechat.cp.db.CpMsgDB;
import com.vellelia.distro.prod.wechat.cp.impl.DefaultCpAppCallbackPushMsgHandler;
import com.vellelia.distro.prod.wechat.cp.struc.WxCpMsgTaskVo;
import com.vellelia.distro.prod.wechat.cp.util.WxCpPushMsgUtil;
import com.vellelia.distro.prod.wechat.cp.util.WxUtils;
import com.vellelia.distro.prod.wechat.cp.yigo.eval.WechatSupportFormula;
import com.vellelia.distro.tech.yigosupport.extension.base.IStaticMethodByNameExtServiceWrapper;
import com.vellelia.yigo.meta.dataobject.MetaColumn;
import com.vellelia.yigo.meta.dataobject.MetaTable;
import com.vellelia.yigo.meta.dataobject.MetaTableCollection;
import com.vellelia.yigo.mid.base.DefaultContext;
import com.vellelia.yigo.mid.para.SysPara;
import com.vellelia.yigo.mid.rsa.RSAMidUtil;
import com.vellelia.yigo.struct.datatable.ColumnInfo;
import com.vellelia.yigo.struct.datatable.DataTable;

import io.micrometer.core.instrument.util.StringUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.exception.ExceptionUtils;

@Slf4j
public class WechatCpExtService implements IStaticMethodByNameExtServiceWrapper {
    /**
     * getMainColumns leaves main-table columns with these keys out of the picker; matching is
     * exact and case-sensitive.
     */
    private static final String[] IGNORE_FORM_FIELDS = new String[] { "OID", "SOID", "POID", "VERID", "DVERID", "MapCount" };
    /**
     * 给指定人员发送文本消息
     * @param toUser 用户id	可传多个用户，企业微信APPID与之对应的用户id；如有多个需要通过,隔开；如：UserID1,UserID2
     */
    public static String publishTextMessage(DefaultContext context,String appAgentId,String toUser,String message){
        String msg = "";

        try {
            // 替换为"|"
            String userIds = toUser.replaceAll(",", "|");
			// For example, "UserID1,UserID2" arrives here as "UserID1|UserID2". A null toUser
			// fails at replaceAll and is wrapped like any other error.
			msg = WechatSupportFormula.publishTextMessage(context,appAgentId,userIds,message);
        } catch (Throwable e) {
            // This overload logs the error before rethrowing; the card variant does not.
            log.error(e.toString());
            ExceptionUtils.rethrow(WxErrorBuilderUtil.builder(e));
        }
        return msg;
    }
    public static String publishCardTextMessage(DefaultContext context,String appAgentId,String toUser,String title,String message,String toUrl){
        String msg = "";

        try {
            // 替换为"|"
            String userIds = toUser.replaceAll(",", "|");
			// Same comma-to-pipe conversion as the text variant, plus a title and a link URL.
			msg = WechatSupportFormula.publishCardTextMessage(context,appAgentId,userIds,title,message,toUrl);
        } catch (Throwable e) {
            ExceptionUtils.rethrow(WxErrorBuilderUtil.builder(e));
        }
        return msg;
    }

    /**
     * 指定任务单号 通过企业微信应用给匹配用户推送消息
     * @param context
     * @param taskNo
     * @throws Throwable
     */
    public static void publishTextMessage(DefaultContext context,Long taskNo) throws Throwable{
        try{
            // The task is loaded by its number and pushed with a new
            // DefaultCpAppCallbackPushMsgHandler on each call.
            WxCpMsgTaskVo taskVo = CpMsgDB.getMsgTask(context,taskNo);
            WxCpPushMsgUtil.pushTextMessage(context,taskVo,new DefaultCpAppCallbackPushMsgHandler());
        }catch (Throwable e){

            ExceptionUtils.rethrow(WxErrorBuilderUtil.builder(e));
        }
    }

    /**
     * 将变量为integer类型的数组中的数据采用","连接起来
     * @param arr
     * @return
     */
    public static String convertIntegerArr(Integer[] arr){
        // Builds ",a,b", then drops the leading comma. For example, {3,5} gives "3,5", an empty
        // array gives "", and a null element appears as "null".
        String result = "";
        for(Integer item : arr){
            result +=","+item;
        }
        if (result.length()>0){
            result = result.substring(1);
        }
        return result;
    }

    // 获取当前单据的主表字段信息 -- 也需要过滤一些无关字段数据
    public static DataTable getMainColumns(DefaultContext ctx,String formName) throws Throwable{

        // A null or empty form name is refused before any metadata lookup.
        if(StringUtils.isEmpty(formName)){
            throw new RuntimeException("请先选择单据");
        }
        // The main table key comes from the form's data object; the next line walks the same chain
        // to get the table collection.
        String mainTableKey = ctx.getVE().getMetaFactory().getMetaForm(formName).getDataSource().getDataObject().getMainTableKey();

        MetaTableCollection metaTables = ctx.getVE().getMetaFactory().getMetaForm(formName).getDataSource().getDataObject().getTableCollection();

        // The list keeps the metadata column order for the rows, and the map supplies each row's
        // caption.
        List<String> detailList = new ArrayList<>();
        Map<String,String> detailMap = new HashMap<String,String>();

        MetaTable mainTable = metaTables.get(mainTableKey);
        String tableName = mainTable.getCaption();
        String tableKey = mainTable.getKey();

        Iterator<MetaColumn> it = mainTable.iterator();
        while(it.hasNext()) {
            MetaColumn metaColumn = it.next();
            String columnDescription = metaColumn.getCaption(); // 读取字段描述
            String columnKey = metaColumn.getKey();  //读取字段标识

            // For example, table "Order" and column "Amount" give caption "Order.Amount" and key
            // "OrderTbl.Amount". The key is used as the map key.
            String detailCaption = tableName+"." + columnDescription;
            String detailKey = tableKey+"." + columnKey;

            // 过滤掉一些无关字段
            if (!Arrays.asList(IGNORE_FORM_FIELDS).contains(columnKey)){
                detailList.add(detailKey);
                detailMap.put(detailKey,detailCaption);
            }
        }

        return comboBoxDtBuild(detailList,detailMap);
    };

    private static DataTable comboBoxDtBuild(List<String> dataList,Map<String,String> detailMap){
        // 规格为 caption 和 value，实际的值为value对应的字符串
        DataTable dt = new DataTable();
        // All three columns are created with the same type code, 1002.
        dt.getMetaData().addColumn(new ColumnInfo("key", 1002));
        dt.getMetaData().addColumn(new ColumnInfo("caption", 1002));
        dt.getMetaData().addColumn(new ColumnInfo("value", 1002));
        dt.beforeFirst();
        for(String data: dataList) {
            dt.append();
            dt.setString("key", data);
            dt.setString("caption", detailMap.get(data));
            // key and value hold the same table-qualified string, such as "OrderTbl.Amount";
            // caption holds the readable pair.
            dt.setString("value", data);
        }
        return dt;
    }

    public static String encryptUrlParameters4OpenBill(String serverUrl,String agentId,String formKey,String oid) throws Throwable{

        // 若 服务地址空 则 抛异常阻止
        if(StringUtils.isBlank(serverUrl)){
            // A blank serverUrl stops the call before any encryption.
            throw new RuntimeException("服务地址不可为空或空字符串");
        }
        // formKey, oid and agentId are joined into the query string without escaping.
        String params = "formkey=" + formKey
                + "&oid=" + oid
                + "&wxCpAgentId=" + agentId;

        // RSAMidUtil encrypts with the public key read from the PublicKey system parameter.
        String encryptedParams =  RSAMidUtil.encryptByPublic(SysPara.getInstance().get("PublicKey"), params);
        // serverUrl goes through WxUtils.endWithPathSeparator before the endpoint name is
        // appended.
        return WxUtils.endWithPathSeparator(serverUrl) + "wx_cp_into_yigo?yigoCode=" +encryptedParams;
    }

    /**
     *
     * @param serverUrl
     * @param redirectPath 单据链接
     * @param agentId
     * @param modelType
     * @return
     */
    public static String encryptUrlParameters4redirectUrl(String serverUrl,String redirectPath,String agentId,String modelType) throws Throwable{

        // 若 服务地址空 则 抛异常阻止
        if(StringUtils.isBlank(serverUrl)){
            throw new RuntimeException("服务地址不可为空或空字符串");
        }
        // type is fixed at 3, and referUrl is placed last without escaping.
        String params =
                        "wxCpAgentId=" + agentId
                        + "&type=3"
                        + "&platform=" + modelType
                        + "&referUrl=" + redirectPath;

        String encryptedParams = RSAMidUtil.encryptByPublic(SysPara.getInstance().get("PublicKey"), params);
        // Unlike the open-bill variant, serverUrl is used exactly as given with "?yigoCode="
        // appended, so it must already name the target endpoint.
        String resultUrl = serverUrl+"?yigoCode="+ encryptedParams;
        return resultUrl;
    }
}
