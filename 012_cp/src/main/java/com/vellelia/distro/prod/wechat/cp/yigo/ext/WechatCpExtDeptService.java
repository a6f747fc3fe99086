/*
 * Pulls WeChat Work department lists for a set of application agent ids, merges them by department
 * id, and writes them into the YC_VXCP_Dept document. It then records add, update and delete
 * counts in YC_VXCP_InterfaceSyncLog. syncWxCpDept resolves the agent ids and getDept2MapFromApi
 * builds the merged map. saveDeptInfos saves every department first, then links each one to its
 * parent in a second pass that loads both documents by id. saveDeptInterface compares the same map
 * with the ids and codes returned by CpAppDeptDB.getDeptMap.
 */
package com.vellelia.distro.prod.wechat.cp.yigo.ext;

import com.vellelia.distro.prod.wechat.common.util.WxErrorBuilderUtil;
import com.vellelia.distro.prod.wechat.cp.db.CpAppDeptDB;
import com.vellelia.distro.prod.wechat.cp.util.CpAppHelper;
import com.vellelia.distro.tech.yigosupport.extension.base.IStaticMethodByNameExtServiceWrapper;
import com.vellelia.yigo.meta.dataobject.MetaDataObject;
import com.vellelia.yigo.mid.base.DefaultContext;
import com.vellelia.yigo.mid.document.LoadFormData;
import com.vellelia.yigo.mid.document.SaveData;
import com.vellelia.yigo.struct.datatable.DataTable;
import com.vellelia.yigo.struct.document.Document;
import com.vellelia.yigo.tools.document.DocumentUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import lombok.extern.slf4j.Slf4j;
import me.chanjar.weixin.cp.bean.WxCpDepart;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;

@Slf4j
public class WechatCpExtDeptService implements IStaticMethodByNameExtServiceWrapper {

    /**
     * Data object key. It is prefixed with "V_" when a saved department is loaded by id.
     */
    private final static String YC_VXCP_DEPT_DATA_OBJ = "YC_VXCP_Dept";
    /**
     * Header table of that data object; each department document holds one row here.
     */
    private final static String YC_VXCP_DEPT_H_TBL = "YC_VXCP_Dept_H";

    /**
     * 从接口获取部门数据
     * @param agentIds
     * @return
     */
    private static Map<Long, WxCpDepart> getDept2MapFromApi(List<Integer> agentIds){
        // Keyed by department id, so a department reported under several agents appears once.
        Map<Long,WxCpDepart> departMap = new HashMap<>();
        for(Integer agentId : agentIds){
            List<WxCpDepart> departs = CpAppHelper.DeptHelper.getCpDepartmentList(agentId);
            // A null list for an agent is skipped, so that agent adds nothing.
            if (departs!=null){
                for(WxCpDepart depart : departs){
                    // 去重，排除id重复的部门数据，这些id对应的部门数据是重复的
                    if (!departMap.containsKey(depart.getId())){
                        // Only the first copy is kept, so a repeated id takes its data from the
                        // earliest agent in agentIds order.
                        departMap.put(depart.getId(),depart);
                    }
                }
            }
        }
        return departMap;
    }

    /**
     * 同步企业微信部门信息
     * 且会将数据持久化到YC_VXCP_Dept单据
     */
    public static String syncWxCpDept(DefaultContext context, String agentIds) {


        // On any failure the catch rethrows, so only the success text is ever returned.
        String msg = "";

        try {
            List<Integer> agentIdList = new ArrayList<>();
            // 若界面选择应用id，则按界面选择的走，否则取YC_VXCP_app_h表中enable=1的记录的应用id
            if(StringUtils.isNotBlank(agentIds)){
                // A value such as "1000002,1000005" gives two ids. An item like " 5" or "" makes
                // Integer.valueOf throw, and the catch below wraps that error.
                for(String item : agentIds.split(",")){
                    agentIdList.add(Integer.valueOf(item));
                }
            }else{
                // With no ids passed, every enabled application row is used. If none are enabled,
                // the list is empty and nothing is fetched or saved.
                DataTable table = context.getDBManager().execPrepareQuery("select AppId from YC_VXCP_app_h where enable = 1",new Object[0]);
                table.beforeFirst();
                while(table.next()){
                    // AppId is read as a Long and narrowed through its string form, so a value
                    // outside int range throws.
                    agentIdList.add(Integer.valueOf(Integer.parseInt(table.getLong("AppId").toString())));
                }
            }
            // 保存接口返回的值到部门表
            // 接口返回值(部门Id:部门数据)
            Map<Long,WxCpDepart> deptMap_api = getDept2MapFromApi(agentIdList);
            // YC_VXCP_Dept更新
            saveDeptInfos(context,deptMap_api);
            // YC_VXCP_InterfaceSyncLog 插入日志数据
            saveDeptInterface(context,deptMap_api);
            msg = "同步成功";
        }catch (Throwable e){

            // ExceptionUtils.rethrow always throws, so callers get the wrapper built by
            // WxErrorBuilderUtil instead of a message.
            ExceptionUtils.rethrow(WxErrorBuilderUtil.builder(e));
        }
        return msg;
    }

    /**
     * 同步部门数据到企业微信部门表
     * @param context
     * @param deptMapApi 企业微信部门数据
     * @throws Throwable
     */
    private static void saveDeptInfos(DefaultContext context,Map<Long,WxCpDepart> deptMapApi) throws Throwable{

        // Ids already stored locally; this decides whether each department is loaded or created.
        Map<Long,String> deptCache = CpAppDeptDB.getDeptMap();

        for (Map.Entry<Long, WxCpDepart> deptEntry : deptMapApi.entrySet()) {
            // 以对面为准
            Document deptDoc;
            // 存在
            if(deptCache.containsKey(deptEntry.getKey())){
                // An existing department is loaded through the "V_" form by its id, so the save
                // overwrites its stored row.
                LoadFormData loadformdata = new LoadFormData("V_"+WechatCpExtDeptService.YC_VXCP_DEPT_DATA_OBJ,deptEntry.getKey());
                deptDoc = loadformdata.load(new DefaultContext(context),null);
            }else{
                // 不存在 ，先插入
                MetaDataObject mdo = context.getVE().getMetaFactory().getDataObject(YC_VXCP_DEPT_DATA_OBJ);
                deptDoc = DocumentUtil.newDocument(mdo);
                // A created document is marked new so the save inserts it.
                deptDoc.setNew();
            }
            DataTable dt = deptDoc.get(YC_VXCP_DEPT_H_TBL);

            WxCpDepart dept = deptEntry.getValue();
            // OID and SOID both take the WeChat id. That is what lets later loads by WeChat id
            // find this document.
            dt.setLong("OID", dept.getId());
            dt.setLong("SOID",dept.getId());
            dt.setLong("Order", dept.getOrder());
            dt.setString("Name", dept.getName());
            dt.setString("Name_en", dept.getEnName());
            dt.setInt("Enable",1);
            // Code is the name plus the id, e.g. name "Sales" with id 7 gives "Sales-7", so
            // departments with equal names still get distinct codes.
            dt.setString("Code",dept.getName().concat("-".concat(dept.getId().toString())));

            SaveData saveData = new SaveData(deptDoc.getMetaDataObject(), null, deptDoc);
            // Each save runs in a fresh child context built from the caller's context.
            DefaultContext newContext = new DefaultContext(context);

            saveData.save(newContext);

        }
        //循环body中所有的部门，更新父节点id
        for (Map.Entry<Long, WxCpDepart> deptEntry : deptMapApi.entrySet()) {
            //父节点id
            Long parentId = deptEntry.getValue().getParentId();
            // A parent id of 0 is skipped, so that department gets no ParentID from this pass.
            if (parentId.longValue() != 0) {
                //加载父节点数据
                LoadFormData loadformdata = new LoadFormData("V_" + YC_VXCP_DEPT_DATA_OBJ, (Long)parentId);
                // Every department in the response was saved in the first pass, so a parent that
                // arrived in the same response is found here whatever the map order.
                Document doc = loadformdata.load(new DefaultContext(context), null);
                if (doc == null) {
                    //父部门不存在时只在日志中提示，跳过该部门
                    log.warn("接口数据异常:父部门id:{},不存在", parentId);
                    continue;
                }
                DataTable dtDept = doc.get(YC_VXCP_DEPT_H_TBL);
                int NodeType = dtDept.getInt("NodeType").intValue();
                //如果父节点的节点类型不为目录，则把父节点修改为目录
                if (NodeType != 1) {
                    dtDept.setInt("NodeType", 1);
                    SaveData saveData = new SaveData(doc.getMetaDataObject(), null, doc);
                    saveData.save(new DefaultContext(context));
                }
                //加载当前部门数据
                LoadFormData load = new LoadFormData("V_" + YC_VXCP_DEPT_DATA_OBJ, deptEntry.getValue().getId());
                // The child was saved under its own id in the first pass, so this load finds it.
                Document doc2 = load.load(new DefaultContext(context), null);
                DataTable dtDept2 = doc2.get(YC_VXCP_DEPT_H_TBL);
                //把当前部门的父节点id修改为对面传过来的id
                dtDept2.setLong("ParentID", parentId);
                SaveData saveData2 = new SaveData(doc2.getMetaDataObject(), null, doc2);
                saveData2.save(new DefaultContext(context));
            }
        }
    }

    /**
     * 同步部门数据，YC_VXCP_InterfaceSyncLog 插入本次同步的日志
     * @param context
     * @param deptMap
     * @throws Throwable
     */
    private static void saveDeptInterface(DefaultContext context,Map<Long,WxCpDepart> deptMap) throws Throwable{
        // 定义变量
        String logType = "同步部门数据";
        // One timestamp is shared by every log row of this run.
        Date logDate = new Date();

        // 以deptMap为准，统计数量
        Map<Long,String> deptMapCacheDB = CpAppDeptDB.getDeptMap();
        // 以本地数据库为主，校验企业微信是否存在，不存在则标记为要删除
        Set<String> set = new HashSet<>();
        // The set holds the cached Codes; each department WeChat still lists removes its own
        // cached Code, and whatever stays in it is counted as deleted.
        deptMapCacheDB.values().forEach(g-> set.add(g));

        int add = 0; // 新增数量
        int update = 0;// 修改数量
        int delete = 0; // 删除数量

        // YC_VXCP_InterfaceSyncLog 获取当前document
        MetaDataObject mdo = context.getVE().getMetaFactory().getDataObject("YC_VXCP_InterfaceSyncLog");
        // A single new log document gets zero to three rows, depending on which counts are
        // positive.
        Document doc = DocumentUtil.newDocument(mdo);
        doc.setNew();

        DataTable interDt = doc.get("YC_VXCP_InterfaceSyncLog");

        for (Map.Entry<Long, WxCpDepart> departEntry : deptMap.entrySet()) {
            WxCpDepart dept = departEntry.getValue();
            // Counts are taken against the cache as read inside this method. For example, cache
            // {1,2} and remote {1,3} give update 1, add 1 and delete 1 (id 2).
            if (deptMapCacheDB.containsKey(dept.getId())){
                // 更新
                update++;
                // 如果本地数据库有的，那么就在集合中删除
                set.remove(deptMapCacheDB.get(dept.getId()));
            }else{
                // 添加
                add++;
            }
        }
        // 剔除企业微信和本地数据库都有的
        // 剩下本地数据库有的但是企业微信没有的，是要删除的
        delete = set.size();

        // 添加日志记录，Append
        if (add>0){
            interDt.append();
            interDt.setString("Type", logType);
            interDt.setDateTime("Date", logDate);
            // Status tells the rows apart: 0 for additions, 1 for updates, -1 for deletions.
            interDt.setInt("Status", 0);
            interDt.setString("OptName","新增");
            interDt.setInt("Count",add);
        }
        if (update>0){
            interDt.append();
            interDt.setString("Type", logType);
            interDt.setDateTime("Date", logDate);
            interDt.setInt("Status", 1);
            interDt.setString("OptName","修改");
            interDt.setInt("Count",update);
        }
        if (delete>0){
            interDt.append();
            interDt.setString("Type", logType);
            interDt.setDateTime("Date", logDate);
            interDt.setInt("Status", -1);
            interDt.setString("OptName","删除");
            interDt.setInt("Count",delete);
        }
        // Saved even when all counts are zero, which leaves a document with no rows.
        SaveData saveData = new SaveData(mdo, null, doc);
        DefaultContext newContext = new DefaultContext(context);
        saveData.save(newContext);
    }


    /**
     * 在对WxCpDepart进行增删改之后，需要对缓存中的部门信息进行清空
     */
    public static void clearDeptCache(){
        // Delegates wholly to CpAppDeptDB.clear; syncWxCpDept does not call it.
        CpAppDeptDB.clear();
    }

}
