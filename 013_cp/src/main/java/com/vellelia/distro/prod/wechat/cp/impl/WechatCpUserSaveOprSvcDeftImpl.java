/*
 * Copies WeChat Work users into SYS_Operator. One query loads the operators already present. Then
 * each user either updates the name of a matching operator or inserts a new one with a random
 * password. It returns the user ids that were inserted, each mapped to its plain password, so the
 * caller can hand those passwords out.
 */
package com.vellelia.distro.prod.wechat.cp.impl;

import com.vellelia.distro.prod.wechat.cp.intf.IWechatCpUserSaveOprSvc;
import com.vellelia.distro.prod.wechat.cp.util.PasswordUtils;
import com.vellelia.distro.prod.wechat.cp.util.WxUtils;
import com.vellelia.yigo.mid.base.DefaultContext;
import com.vellelia.yigo.mid.connection.IDBManager;
import com.vellelia.yigo.struct.datatable.DataTable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import me.chanjar.weixin.cp.bean.WxCpUser;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 同步员工到YIGO，保存操作员
 * 
 */
public class WechatCpUserSaveOprSvcDeftImpl implements IWechatCpUserSaveOprSvc {
	private static final Logger log = LoggerFactory.getLogger(WechatCpUserSaveOprSvcDeftImpl.class);

	@Override
	public Map<String, String> save(DefaultContext context, Map<String, WxCpUser> apiUsers) {
		Map<String, String> adds = new HashMap<String, String>();
		// An empty input returns before building an "IN ()" clause that has no values.
		if (apiUsers.isEmpty()) {
			return adds;
		}
		try {
			//保存操作员
			Map<String, String> existOperatorMap = new HashMap<String, String>();// 从YIGO加载
			IDBManager dbm = context.getDBManager();
			List<String> whereInList = new ArrayList<>();
			List<Object> whereInArgs = new ArrayList<>();
			// Builds one placeholder for each user, so two users give "IN (?,?)" with their user
			// ids as arguments.
			apiUsers.values().forEach(g -> {
				whereInList.add("?");
				whereInArgs.add(g.getUserId());
			});
			DataTable dt = dbm.execPrepareQuery(
					"SELECT Code,Name FROM SYS_Operator WHERE  `Code` IN (" + String.join(",", whereInList) + ")",
					whereInArgs.toArray());
			for (dt.beforeFirst(); dt.next();) {
				// Codes are stored in upper case, so the match below ignores case. For example, an
				// existing "b" matches user id "B".
				existOperatorMap.put(dt.getString("Code").toUpperCase(), dt.getString("Name"));
			}
			List<String> execs = new ArrayList<>();
			List<Object[]> execArgs = new ArrayList<>();
			for (Map.Entry<String, WxCpUser> cu : apiUsers.entrySet()) {
				String name = WxUtils.filterEmjStr(cu.getValue().getName());
				String code = cu.getValue().getUserId();
				// The key of apiUsers is never used. Both the match and the SQL use getUserId().
				if (existOperatorMap.containsKey(code.toUpperCase())) {
					execs.add("UPDATE SYS_Operator SET Name =? WHERE `Code`= ?;");
					execArgs.add(new Object[] { name, code });
				} else {
					long oid = context.applyNewOID();
					// The plain five-character password goes to the result. The row stores only
					// the value returned by WxUtils.getEncPwd.
					String pwd = PasswordUtils.randomPassword(5);// 一个随机的密码
					adds.put(code, pwd);
					execs.add(
							"INSERT INTO SYS_Operator (OID,SOID,Code,Name,Enable,NodeType,ParentID,Password) VALUES (?,?,?,?,1,0,0,?);");
					// The new OID is used as both OID and SOID.
					execArgs.add(new Object[] { oid, oid, code, name, WxUtils.getEncPwd(pwd) });
				}
			}
			// Statements run one by one in input order. If one fails, the error is logged and
			// rethrown, and the remaining statements do not run.
			for (int i = 0; i < execs.size(); i++) {
				dbm.execPrepareUpdate(execs.get(i), execArgs.get(i));
			}
		} catch (Throwable e) {
			log.error("WechatCpUserSaveOprSvcDeftImpl->save() has error:" + e);
			ExceptionUtils.rethrow(e);
		}
		return adds;
	}
}
