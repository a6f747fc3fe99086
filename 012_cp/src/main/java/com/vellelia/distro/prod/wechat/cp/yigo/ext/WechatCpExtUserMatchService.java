/*
 * Links WeChat Work users to system operators. Through matchByCode or matchByName, buildMatchDt
 * fills the Operator column of selected YC_VXCP_UserMatch rows when exactly one sys_operator row
 * shares the match value. applyMatchResult reads the selected rows of the context document and
 * writes their Operator to yc_vxcp_user_h by code. addOperator creates a new Operator document and
 * returns its OID.
 */
package com.vellelia.distro.prod.wechat.cp.yigo.ext;

import com.vellelia.distro.tech.yigosupport.extension.base.IStaticMethodByNameExtServiceWrapper;
import com.vellelia.yigo.meta.dataobject.MetaDataObject;
import com.vellelia.yigo.mid.base.DefaultContext;
import com.vellelia.yigo.mid.document.SaveData;
import com.vellelia.yigo.struct.datatable.DataTable;
import com.vellelia.yigo.struct.document.Document;
import com.vellelia.yigo.tools.document.DocumentUtil;

import java.util.HashMap;
import java.util.Map;

public class WechatCpExtUserMatchService implements IStaticMethodByNameExtServiceWrapper {

    /**
     * 添加操作员
     * @param ctx
     * @return 操作员OID
     * @throws Throwable
     */
    public static Long addOperator(DefaultContext ctx,String userCode,String userName) throws Throwable{
        // Uses the "Operator" data object and its SYS_Operator table; only Code and Name are set
        // before saving.
        MetaDataObject mo = ctx.getVE().getMetaFactory().getDataObject("Operator");
        Document operatorDoc = DocumentUtil.newDocument(mo);
        operatorDoc.setNew();
        DataTable operatorTable = operatorDoc.get("SYS_Operator");
        operatorTable.setString("Code",userCode);
        operatorTable.setString("Name",userName);

        SaveData saveData = new SaveData(mo,null,operatorDoc);
        saveData.save(new DefaultContext(ctx));

        // The OID is read after the save.
        return operatorDoc.getOID();
    }

    /**
     * 根据 操作员 和 员工 的编码进行匹配，如果是一一对应的那么可以匹配上
     */
    public static Document matchByCode(DefaultContext ctx) throws Throwable {
        return buildMatchDt(ctx,"Code","Code");
    }

    /**
     * 根据 操作员 和 员工 的姓名进行匹配，如果是一一对应的那么可以匹配上
     */
    public static Document matchByName(DefaultContext ctx) throws Throwable {
        return buildMatchDt(ctx,"Name","Name");
    }

    /**
     * 点击表单上的应用匹配结果按钮，即更新数据到用户表
     */
    public static void applyMatchResult(DefaultContext ctx) throws Throwable {
        Document doc = ctx.getDocument();
        DataTable userMatchDt = doc.get("YC_VXCP_UserMatch");
        // 用于保存需要更新的数据，key -> value = code -> Operator
        Map<String,Long> applyCollection = new HashMap<>();

        userMatchDt.beforeFirst();
        while(userMatchDt.next()){
            // Comparing through Integer.valueOf(1).equals also skips rows whose SelectField is
            // null.
            if(Integer.valueOf(1).equals(userMatchDt.getInt("SelectField"))){
                // Keyed by code, so selected rows with the same code collapse to the last one's
                // Operator.
                applyCollection.put(userMatchDt.getString("Code"),userMatchDt.getLong("Operator"));
            }
        }
        String updateSql = "update yc_vxcp_user_h set Operator = ? where code = ?";
        for(String code : applyCollection.keySet()){
            // One update per distinct code; it changes every user row with that code.
            ctx.getDBManager().execPrepareUpdate(updateSql,applyCollection.get(code),code);
        }
    }

    /**
     * 构建User的匹配Document
     * @param ctx
     * @param dtMatchField 匹配表中用于匹配的字段
     * @param sqlMatchField 操作员表中用于匹配的字段
     * @return
     */
    private static Document buildMatchDt(DefaultContext ctx,String dtMatchField,String sqlMatchField) throws Throwable{
        // Works on the document bound to ctx and edits it in place; the same object is returned.
        Document doc = ctx.getDocument();
        DataTable dt = doc.get("YC_VXCP_UserMatch");
        // 存放select==1的数据
        Map<String,Integer> fieldMap = new HashMap<>();

        /*
        1.先记录用户选中的
        2.再用匹配字段去匹配操作员
         */
        if(dt.size()<1){
            //没有记录，直接返回null
            return null;
        }else{
            // Only rows with SelectField 1 are recorded, keyed by match value to row position. Two
            // selected rows with the same value keep only the later position.
            dt.beforeFirst();
            while(dt.next()){
                if(dt.getInt("SelectField")!=null){//跳过未设置选中状态的行
                    Integer isSelect = dt.getInt("SelectField");
                    if(isSelect == 1){
                        String matchValue = dt.getString(dtMatchField);
                        fieldMap.put(matchValue,dt.getPos());
                    }
                }
            }
        }

        // sqlMatchField is joined into the SQL as a column name; the callers shown pass only
        // "Code" or "Name".
        String operatorOid = "select OID from sys_operator where "+sqlMatchField+" = ?";
        String byCode = "select count(*) as count from sys_operator where "+sqlMatchField+" = ?";

        for(String matchValue : fieldMap.keySet()){
            DataTable countDt = ctx.getDBManager().execPrepareQuery(byCode,matchValue);
            if(countDt.size()<1)continue;
            // Exactly one operator must match. Zero or several, e.g. two operators with the same
            // name, leave the row's Operator unchanged.
            int count = countDt.getInt("count");
            if(count == 1){
                // 存在唯一一个字段相同的数据 可以进行更新
                DataTable operatorDt = ctx.getDBManager().execPrepareQuery(operatorOid,matchValue);
                Long oid = operatorDt.getLong("Oid");
                // Writes to the stored row position, so of several rows sharing a value only the
                // last one gets the operator.
                dt.setLong(fieldMap.get(matchValue),"Operator",oid);
            }

        }

        // null is returned instead when the match table has no rows.
        return doc;
    }
}
