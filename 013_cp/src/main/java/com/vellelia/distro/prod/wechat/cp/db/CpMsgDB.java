/*
 * Stores enterprise-WeChat message push tasks in YC_VXCP_Task4SendMsg and each send result in
 * YC_VXCP_SendMsgLog. A task is inserted with Status 0 and Count -1. updateMsgTask adds one to
 * Count and sets Status to 1 or -1 after each attempt, and getRetryMsgTasks picks tasks with
 * Status -1 and Count below 5. Each task stores its new OID as its SOID too, so updates match on
 * SOID while getMsgTask matches on OID. Database failures become CODE_1002 for writes and
 * CODE_1001 for reads.
 */
package com.vellelia.distro.prod.wechat.cp.db;

import com.vellelia.distro.prod.wechat.common.enums.YigoWxCpErrorMsgEnum;
import com.vellelia.distro.prod.wechat.common.util.WxErrorBuilderUtil;
import com.vellelia.distro.prod.wechat.cp.struc.WxCpMsgTaskVo;
import com.vellelia.distro.tech.yigosupport.extension.utils.yigo.SessionUtils;
import com.vellelia.yigo.mid.base.DefaultContext;
import com.vellelia.yigo.mid.connection.IDBManager;
import com.vellelia.yigo.struct.datatable.DataTable;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.exception.ExceptionUtils;

/**
 * 微信推送消息
 */
public class CpMsgDB {

    /**
     * 添加消息推送任务
     */
    public static int addMsgTask(WxCpMsgTaskVo vo) {
        // The insert runs inside a context obtained from SessionUtils.processWithContext, and the
        // method returns whatever execPrepareUpdate returns.
        try {
            String sql="INSERT INTO YC_VXCP_Task4SendMsg " +
                    "(OID,SOID,Status,Count,Message,ToUser,PushType,CardUrl,CardTitle,AgentID,CreateDate,ModifyDate) " +
                    "values " +
                    "(?,?,?,?,?,?,?,?,?,?,?,?)";
            // Values must be added in the same order as the column list in the INSERT.
            List<Object> args = new ArrayList<>();
            return SessionUtils.processWithContext((String)null,(ctx)->{
                Date now = new Date();
                // A new SimpleDateFormat is made on each call rather than shared, since that class
                // is not thread-safe; dates are stored as formatted text.
                SimpleDateFormat sf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                // The new OID is written back into vo, so the caller can read the task number
                // after the call.
                vo.setOid(ctx.applyNewOID());
                args.add(vo.getOid());
                // SOID gets the same value as OID; updateMsgTask relies on this when it matches on
                // SOID.
                args.add(vo.getOid());
                // Status 0 with Count -1 means the first updateMsgTask call brings Count to 0.
                args.add( 0);
                args.add( -1);
                args.add(vo.getMessage());
                args.add(vo.getToUser());
                args.add(vo.getPushType());
                args.add(vo.getCardUrl());
                args.add(vo.getCardTitle());
                args.add(vo.getAgentID());
                //创建日期和修改日期设置为当前日期
                args.add(sf.format(now));
                args.add(sf.format(now));
                return ctx.getDBManager().execPrepareUpdate(sql, args);
            });
        } catch (Throwable e) {
            // rethrow always throws, so the -1 is never returned.
            ExceptionUtils.rethrow(WxErrorBuilderUtil.builder(YigoWxCpErrorMsgEnum.CODE_1002));
            return -1;
        }
    }

    /**
     * 任务执行后的更新
     * @param taskNo 任务单号
     * @param isSuc 是否执行成功
     */
    public static void updateMsgTask(DefaultContext ctx, Long taskNo,boolean isSuc){
        IDBManager idbManager=null;
        try {
            idbManager=ctx.getDBManager();
            //重试次数+1，状态，设置为已执行
            idbManager.execPrepareUpdate("UPDATE YC_VXCP_Task4SendMsg SET Count=Count+1,Status=?,ModifyDate=? WHERE SOID=?"
                    ,new Object[]{isSuc?1:-1, new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()),taskNo});
        } catch (Throwable throwable) {
            ExceptionUtils.rethrow(WxErrorBuilderUtil.builder(YigoWxCpErrorMsgEnum.CODE_1002));
        }
    }

    /**
     * 保存日志
     * @param isSuc 状态
     * @param msgTaskNo 任务单号
     * @param res 响应结果
     */
    public static void saveWxCpMsgReport(DefaultContext ctx, boolean isSuc, Long msgTaskNo,String res ){
        try {
            IDBManager idbManager=ctx.getDBManager();
            long oid=ctx.applyNewOID();
            List<Object> args=new ArrayList<>();
            Date currentTime=new Date();
            SimpleDateFormat sf=new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

            args.add(oid);
            args.add(msgTaskNo);
            args.add(sf.format(currentTime));
            // The log uses 1 for success and 0 for failure, unlike the task table, which uses -1
            // for failure.
            args.add(isSuc?1:0);
            args.add(res);

            String sql="INSERT INTO YC_VXCP_SendMsgLog (OID,SOID,MsgDate,Status,Result) values (?,?,?,?,?)";
            idbManager.execPrepareUpdate(sql,args);
        } catch (Throwable throwable) {
            ExceptionUtils.rethrow(WxErrorBuilderUtil.builder(YigoWxCpErrorMsgEnum.CODE_1002));
        }
    }

    /**
     * 获取需重试的消息推送的任务列表
     */
    public static Map<Long, WxCpMsgTaskVo> getRetryMsgTasks(DefaultContext ctx){
        IDBManager idbManager=null;
        try {
            idbManager=ctx.getDBManager();
            // Worked example: after the first attempt Count is 0. If every attempt fails, retries
            // raise Count to 1 through 5, and at 5 the task drops out. That allows up to five
            // retries, six attempts in total.
            DataTable dt=idbManager.execPrepareQuery("SELECT * FROM YC_VXCP_Task4SendMsg WHERE Status=-1 AND Count<5"
                    ,new Object[]{});
            Map<Long, WxCpMsgTaskVo> vos=new HashMap<>();
            if(dt!=null&&dt.size()>0){
                dt.beforeFirst();
                while (dt.next()){
                    WxCpMsgTaskVo vo=new WxCpMsgTaskVo();
                    vo.setOid(dt.getLong("OID"));
                    vo.setPushType(dt.getInt("PushType"));
                    vo.setCardTitle(dt.getString("CardTitle"));
                    vo.setMessage(dt.getString("Message"));
                    vo.setToUser(dt.getString("ToUser"));
                    vo.setAgentID(dt.getInt("AgentID"));
                    vo.setCardUrl(dt.getString("CardUrl"));
                    // Status and Count are not copied into the vo; tasks are keyed by OID.
                    vos.put(vo.getOid(),vo);
                }
            }

            return vos;
        } catch (Throwable throwable) {
            ExceptionUtils.rethrow(WxErrorBuilderUtil.builder(YigoWxCpErrorMsgEnum.CODE_1001));
            return null;
        }
    }

    /**
     * Reads a single task by OID and returns null when no row matches; taskNo is reused as the
     * vo's OID.
     */
    public static WxCpMsgTaskVo getMsgTask(DefaultContext ctx, Long taskNo){
        IDBManager idbManager=null;
        try {
            idbManager=ctx.getDBManager();
            DataTable dt=idbManager.execPrepareQuery("SELECT * FROM YC_VXCP_Task4SendMsg WHERE OID=?"
                    ,new Object[]{taskNo});
            WxCpMsgTaskVo vo = null;
            if(dt!=null&&dt.size()>0){
                vo = new WxCpMsgTaskVo();
                vo.setOid(taskNo);
                vo.setPushType(dt.getInt(0,"PushType"));
                vo.setCardTitle(dt.getString(0,"CardTitle"));
                vo.setMessage(dt.getString(0,"Message"));
                vo.setToUser(dt.getString(0,"ToUser"));
                vo.setAgentID(dt.getInt(0,"AgentID"));
                vo.setCardUrl(dt.getString(0,"CardUrl"));
            }

            return vo;
        } catch (Throwable throwable) {
            // rethrow always throws, so the null return is never reached.
            ExceptionUtils.rethrow(WxErrorBuilderUtil.builder(YigoWxCpErrorMsgEnum.CODE_1001));
            return null;
        }
    }
}
