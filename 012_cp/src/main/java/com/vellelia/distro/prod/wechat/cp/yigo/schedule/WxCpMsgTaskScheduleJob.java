/*
 * Scheduled job that loads the retry message tasks from CpMsgDB and pushes each one as a text
 * message through WxCpPushMsgUtil, giving every task a new DefaultCpAppCallbackPushMsgHandler.
 * Each task runs inside its own try block, so a failing task is logged and the loop moves on to
 * the next.
 */
package com.vellelia.distro.prod.wechat.cp.yigo.schedule;

import com.vellelia.distro.prod.wechat.cp.db.CpMsgDB;
import com.vellelia.distro.prod.wechat.cp.impl.DefaultCpAppCallbackPushMsgHandler;
import com.vellelia.distro.prod.wechat.cp.struc.WxCpMsgTaskVo;
import com.vellelia.distro.prod.wechat.cp.util.WxCpPushMsgUtil;
import com.vellelia.yigo.mid.base.DefaultContext;
import com.vellelia.yigo.mid.schedule.DefaultScheduleJob;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WxCpMsgTaskScheduleJob extends DefaultScheduleJob{
    
    private static final Logger logger = LoggerFactory.getLogger(WxCpMsgTaskScheduleJob.class);

    @Override
    public void doJob(DefaultContext defaultContext, Map<String, Object> map) throws Throwable {
        
        // The returned map is keyed by task number, and that key is what the log lines show; the
        // job's own map parameter is not read.
        Map<Long,WxCpMsgTaskVo> msgTasks = CpMsgDB.getRetryMsgTasks(defaultContext);
        
        for (Map.Entry<Long,WxCpMsgTaskVo> taskVoEntry : msgTasks.entrySet()) {
            long taskNo = taskVoEntry.getKey();
            try {
                logger.info("企业微信号消息任务,定时任务执行开始.......,任务编号:{};", taskNo);
                WxCpMsgTaskVo taskVo = taskVoEntry.getValue();
                WxCpPushMsgUtil.pushTextMessage(defaultContext, taskVo,new DefaultCpAppCallbackPushMsgHandler());
                logger.info("企业微信号消息任务,定时任务执行结束.......,任务编号:{};", taskNo);
            }catch(Throwable e) {
                logger.info("企业微信号消息任务,定时任务执行失败.......,任务编号:{},错误信息:{};", taskNo,e.toString());
            }
        }
        
    }

}
