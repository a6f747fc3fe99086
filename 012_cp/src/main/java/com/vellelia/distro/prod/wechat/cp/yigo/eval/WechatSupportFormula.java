package com.vellelia.distro.prod.wechat.cp.yigo.eval;

import com.vellelia.distro.prod.wechat.cp.db.CpMsgDB;
import com.vellelia.distro.prod.wechat.cp.impl.DefaultCpAppCallbackPushMsgHandler;
import com.vellelia.distro.prod.wechat.cp.struc.WxCpMsgTaskVo;
import com.vellelia.distro.prod.wechat.cp.util.WxCpPushMsgUtil;
import com.vellelia.yigo.mid.base.DefaultContext;

/**
* 微信的自定义公式
*/
public class WechatSupportFormula {
	
	/**
	 * 公式：发布文本消息
	 * @param context
	 * @param appAgentId
	 * @param toUser
	 * @param message
	 * @return
	 * @throws Throwable
	 */
	public static String publishTextMessage(DefaultContext context,String appAgentId,String toUser,String message) throws Throwable{
		/* 构造消息模型 */
		WxCpMsgTaskVo taskVo = WxCpMsgTaskVo.build(Integer.valueOf(appAgentId), toUser, message);
		/* 插入消息列表 */
		CpMsgDB.addMsgTask(taskVo);
		/* 消息通知处理：微信 */
		return WxCpPushMsgUtil.pushTextMessage(context, taskVo, new DefaultCpAppCallbackPushMsgHandler());
	}
	
	/**
	 * 公式：发布带标题文本图片消息
	 * @param context
	 * @param appAgentId
	 * @param toUser
	 * @param title
	 * @param message
	 * @param toUrl
	 * @return
	 * @throws Throwable
	 */
	public static String publishCardTextMessage(DefaultContext context,String appAgentId,String toUser,
			String title,String message,String toUrl) throws Throwable{
		/* 构造消息模型 */
		WxCpMsgTaskVo taskVo = WxCpMsgTaskVo.build(Integer.valueOf(appAgentId), toUser, message, title, toUrl);
		/* 插入消息列表 */
		CpMsgDB.addMsgTask(taskVo);
		/* 消息通知处理：微信 */
		return WxCpPushMsgUtil.pushTextMessage(context, taskVo, new DefaultCpAppCallbackPushMsgHandler());
	}
 
}
