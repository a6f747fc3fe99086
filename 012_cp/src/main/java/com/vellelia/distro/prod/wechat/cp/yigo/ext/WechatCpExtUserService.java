/*
 * Copies enterprise WeChat directory users into Yigo user documents and logs how many were added,
 * changed or removed. syncWxCpUser runs syncByAgentID once for the given agent, or once for each
 * app in the yml corp config. syncByAgentID gathers department ids, fetches the API users and the
 * existing DB users keyed by WeCom user id, and saves headers and child rows in two passes. It
 * then may create operators through the registered saver, writes one sync log document, and may
 * push initial passwords. Every save uses a fresh DefaultContext built from the caller's context.
 */
package com.vellelia.distro.prod.wechat.cp.yigo.ext;

import com.vellelia.distro.prod.wechat.common.util.WxErrorBuilderUtil;
import com.vellelia.distro.prod.wechat.cp.WxCpConfiguration;
import com.vellelia.distro.prod.wechat.cp.db.CpAppUserDB;
import com.vellelia.distro.prod.wechat.cp.register.WechatCpUserSaveOprSvcReg;
import com.vellelia.distro.prod.wechat.cp.struc.WxCpAppConfigStructure;
import com.vellelia.distro.prod.wechat.cp.util.CpAppHelper;
import com.vellelia.distro.prod.wechat.cp.util.WxCpPushMsgUtil;
import com.vellelia.distro.prod.wechat.cp.util.WxUtils;
import com.vellelia.distro.tech.yigosupport.extension.base.IStaticMethodByNameExtServiceWrapper;
import com.vellelia.yes.common.util.StringUtil;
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
import java.util.Objects;
import java.util.Set;

import me.chanjar.weixin.cp.bean.Gender;
import me.chanjar.weixin.cp.bean.WxCpUser;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;

public class WechatCpExtUserService implements IStaticMethodByNameExtServiceWrapper {
	
	private static final String YC_VXCP_User_OBJ = "YC_VXCP_User";
	/**
	 * Header table of the user data object; each WeCom user is one row here, keyed by Code and
	 * WxUserId.
	 */
	private final static String YC_VXCP_User_H = "YC_VXCP_User_H";
	//子表1与用户OID关联
	private final static String YC_VXCP_User_Dtl = "YC_VXCP_User_Dtl";
	//子表2与用户OID关联
	private final static String YC_VXCP_User_Leader = "YC_VXCP_User_Leader";
	
	/**
	 * 获取所有用户
	 */
	private static java.util.Map<String, WxCpUser> getAllCpUser(Integer AgentId, List<Long> deptIds) throws Exception {
		return CpAppHelper.UserHelper.getAllCpUser(AgentId, deptIds);
	}
	
	/**
	 * When agentId is null, the apps are synced in config order with the same context and
	 * deptIdStr. Any Throwable stops the run and is rethrown, so the success text is returned only
	 * when every agent finished.
	 */
	public static String syncWxCpUser(DefaultContext context, Long agentId, String deptIdStr, boolean isNewOperator) {
		String msg = "";
		try {
			if (null == agentId) {
				List<WxCpAppConfigStructure> apps = WxCpConfiguration.getYmlWxCpCorpConfig().getAppConfigs();
				for (WxCpAppConfigStructure app : apps) {
					agentId = app.getAgentId().longValue();
					syncByAgentID(context, agentId, deptIdStr, isNewOperator);
				}
			} else {
				syncByAgentID(context, agentId, deptIdStr, isNewOperator);
			}
			msg = "同步成功";
		} catch (Throwable e) {
			// ExceptionUtils.rethrow throws the built error unchecked, so msg is never returned
			// empty on failure.
			ExceptionUtils.rethrow(WxErrorBuilderUtil.builder(e));
		}
		return msg;
	}
	
	private static void syncByAgentID(DefaultContext context, Long agentId, String deptIdStr, boolean isNewOperator)
			throws Throwable {
		// "2,5" becomes [2, 5]; a blank string means every department with enable = 1 in
		// YC_VXCP_dept_h. A part that Long.parseLong rejects, such as " 5", throws here.
		List<Long> deptIds = new ArrayList<>();
		if (StringUtils.isNotBlank(deptIdStr)) {
			for (String deptId : deptIdStr.split(",")) {
				deptIds.add(Long.parseLong(deptId));
			}
		} else {
			DataTable table = context.getDBManager()
					.execPrepareQuery("select OID from YC_VXCP_dept_h where enable = 1");
			for (table.beforeFirst(); table.next();) {
				deptIds.add(table.getLong("OID"));
			}
		}
		Map<String, WxCpUser> apiUsers = getAllCpUser(agentId.intValue(), deptIds);
		// dbUsers is read once before any save, so later steps compare the API list against the
		// state before this sync.
		Map<String, CpAppUserDB.User> dbUsers = CpAppUserDB.getUsers();

		saveUserInfos(context, apiUsers, dbUsers);
		Map<String, String> operators = null;
		if (isNewOperator) {
			// The returned map is read below as account to initial password; it stays null unless
			// new operators were requested.
			operators = WechatCpUserSaveOprSvcReg.getInstance().save(context, apiUsers);
		}
		saveUserInterface(context, apiUsers, dbUsers);
		// Messages go out only when the config flag is on and operators were created in this run.
		if (WxCpConfiguration.getYmlWxCpCorpConfig().getPushNotifications().isSyncUserdataEnabled()
				&& operators != null) {
			for (Map.Entry<String, String> operatorPair : operators.entrySet()) {
				WxCpPushMsgUtil.pushTextMessage(agentId.intValue(), operatorPair.getKey(),
						"【示例科技】 您的Yigo账号：" + operatorPair.getKey() + ",初始密码:" + operatorPair.getValue());
			}
		}
	}
	
	/**
	 * Pass one writes each header and records its OID in userMap; pass two reloads each user and
	 * reconciles department and direct leader rows against the API data.
	 */
	private static void saveUserInfos(DefaultContext context, Map<String, WxCpUser> apiUsers,
			Map<String, CpAppUserDB.User> dbUsers) throws Throwable {
		Map<String, Long> userMap = new HashMap<String, Long>();
		for (WxCpUser apiUser : apiUsers.values()) {
			Document userDoc;
			// An existing user is loaded through the V_YC_VXCP_User form by its stored OID; an
			// unknown user gets a new, empty YC_VXCP_User document.
			if (dbUsers.containsKey(apiUser.getUserId())) {
				Long oid = dbUsers.get(apiUser.getUserId()).getOid();
				LoadFormData loadformdata = new LoadFormData("V_YC_VXCP_User", oid); 		 
		        userDoc = loadformdata.load(new DefaultContext(context), null);
			} else {
				MetaDataObject mdo = context.getVE().getMetaFactory().getDataObject("YC_VXCP_User");
				userDoc = DocumentUtil.newDocument(mdo);
				userDoc.setNew();
			}
			
			DataTable dt = userDoc.get(YC_VXCP_User_H);
			dt.setString("Code", apiUser.getUserId());
			dt.setString("WxUserId", apiUser.getUserId());
			//name 可能有表情包
			String uname = WxUtils.filterEmjStr(apiUser.getName());
			// If emoji filtering leaves nothing, the name is stored as "none" so it is never
			// empty.
			dt.setString("Name", StringUtils.isEmpty(uname)?"none":uname);
			//Enable
			dt.setInt("Enable", 1);
			//ParentID
			dt.setLong("ParentID", 0L);
			//NodeType
			dt.setInt("NodeType", 0);
			dt.setString("Alias", apiUser.getAlias());
			dt.setString("Mobile", apiUser.getMobile());
			dt.setString("Position", apiUser.getPosition());
			Gender gender = apiUser.getGender();
			// A missing gender stays null; otherwise its code string is parsed to an int.
			dt.setInt("Gender", StringUtil.isBlankOrNull(gender) ? null : Integer.parseInt(gender.getCode()));
			dt.setString("Email", apiUser.getEmail());
			dt.setString("MainDepartment", apiUser.getMainDepartment());
			// Boolean true/false is stored as 1/0, and null stays null.
			dt.setInt("ToInvite", 
					apiUser.getToInvite()==null?null:(apiUser.getToInvite().booleanValue()?1:0));
			dt.setString("Telephone", apiUser.getTelephone());
			dt.setString("QRCode", apiUser.getQrCode());
			
			dt.setString("OpenUserid", apiUser.getOpenUserId());
			dt.setString("ExternalPosition", apiUser.getExternalPosition());
			dt.setInt("WxUserStatus", apiUser.getStatus());
			
			// Copying the stored Operator link keeps it on the header when the document is saved
			// again.
			CpAppUserDB.User dbUser = dbUsers.get(apiUser.getUserId());
			if(dbUser != null) {
				dt.setLong("Operator", dbUser.getOperator());
			}

			SaveData saveData =  new SaveData(userDoc.getMetaDataObject(), null, userDoc);
			saveData.save(new DefaultContext(context));
			// The OID is read after saving, so new documents also have one for pass two.
			Long userID = userDoc.getOID();
			userMap.put(apiUser.getUserId(), userID);	
		}
		
		//第二遍保存子表数据，因为第一遍没有获取全人员OID, 不能保存直属上级数据
		for (WxCpUser apiUser : apiUsers.values()) {
			Long userID = userMap.get(apiUser.getUserId());
			LoadFormData loadformdata = new LoadFormData("V_YC_VXCP_User", userID); 		 
	        Document doc  = loadformdata.load(new DefaultContext(context), null);
	        DataTable dtDept = doc.get(YC_VXCP_User_Dtl);
	        DataTable dtLeader = doc.get(YC_VXCP_User_Leader);
	        // getDepartIds, getIsLeaderInDept and getOrders are used as parallel arrays: index i
	        // of each refers to the same department.
	        Long[] curDeptIds = apiUser.getDepartIds();
	        //保存所属部门相关数据
	        if (curDeptIds != null && curDeptIds.length > 0) {
	        	Integer[] isLeaders = apiUser.getIsLeaderInDept();
	        	Integer[] order = apiUser.getOrders();
	        	// Only users that existed before the sync can have stale department rows; new
	        	// users start with none.
	        	if (dbUsers.containsKey(apiUser.getUserId())) {
		        	//先删除新中间没有的行
					for (dtDept.beforeFirst(); dtDept.next();) {
						boolean exists = false;
						for (int i = 0; i < apiUser.getDepartIds().length; i++) {
							if (Objects.equals(dtDept.getLong("Department"), curDeptIds[i])) {
								exists = true;
								break;
							}
						}
						if (!exists) {
							dtDept.delete();
						}
					}
	        	}
	        	
				// Example: API departments [2, 5] with stored rows 2 and 7. Row 7 was deleted
				// above, row 2 gets its leader flag updated, and row 5 is appended. Order is set
				// only on appended rows, so existing rows keep their old order.
				for (int i = 0; i < apiUser.getDepartIds().length; i++) {
					boolean exists = false;
					for (dtDept.beforeFirst(); dtDept.next();) {
						if (Objects.equals(dtDept.getLong("Department"), curDeptIds[i])) {
							exists = true;
							//是否部门主管
							dtDept.setInt("Is_leader_in_dept", isLeaders[i]);
							break;
						}
					}
					if (!exists) {
						dtDept.append();
						dtDept.setLong("SOID", userID);
						dtDept.setLong("Department", curDeptIds[i]);
						dtDept.setInt("Is_leader_in_dept", isLeaders[i]);
						dtDept.setLong("Order", order[i].longValue());
					}
				}
				
				//保存直线上级数据
		        String[] leaders = apiUser.getDirectLeader();
		        // Leader rows and the second save sit inside the department check, so a user with
		        // no departments is not reloaded-and-saved in this pass.
		        if (leaders != null && leaders.length > 0) {
		        	if (dbUsers.containsKey(apiUser.getUserId())) {
		        		//先删除新中间没有的行
						for (dtLeader.beforeFirst(); dtLeader.next();) {
							boolean exists = false;
							for (String leader : leaders) {
								// Stored leader rows whose VX_Direct_leader is not in the current
								// list are removed, for pre-existing users only.
								if (dtLeader.getString("VX_Direct_leader").equals(leader)) {
									exists = true;
									break;
								}
							}
							if (!exists) {
								dtLeader.delete();
							}
						}
	        		}
	        		
	        		 
				    for(String leader : leaders) {
				    	boolean exists = false;
				    	for (dtLeader.beforeFirst(); dtLeader.next();) {
				    		if (dtLeader.getString("VX_Direct_leader").equals(leader)) {
				    			exists = true;
				    			break;
				    		}
				    	}
				    	if (!exists) {
				    		dtLeader.append();
					        dtLeader.setLong("SOID", userID);
					        dtLeader.setString("VX_Direct_leader", leader);
					        // The leader's OID comes from userMap, so it is found only when that
					        // leader was in this sync batch.
					        dtLeader.setLong("Direct_leader_oid", userMap.get(leader));
				    	}
				    }	
		        }
		        
		        SaveData saveData =  new SaveData(doc.getMetaDataObject(), null, doc);
				saveData.save(new DefaultContext(context));
	        }
		}
	}
	
	/**
	 * Counts are derived by comparing user ids. Example: DB {a, b, c} and API {b, c, d} give add 1
	 * (d), update 2 (b, c) and delete 1 (a). The counts go into status 0, 1 and -1 rows, and a
	 * zero count writes no row.
	 */
	public static void saveUserInterface(DefaultContext context, Map<String, WxCpUser> apiUsers,
			Map<String, CpAppUserDB.User> dbUsers) throws Throwable {
		String logType = "同步人员数据";
		Date logDate = new Date();
		// A copy is used so removing matched ids does not change the caller's dbUsers map.
		Set<String> userSet = new HashSet<>(dbUsers.keySet());
		
		MetaDataObject mdo = context.getVE().getMetaFactory().getDataObject("YC_VXCP_InterfaceSyncLog");
		Document doc = DocumentUtil.newDocument(mdo);
		doc.setNew();
		DataTable interDt = doc.get("YC_VXCP_InterfaceSyncLog");
		int add = 0;
		int update = 0;
		int delete = 0;
		for (WxCpUser wxCpUser: apiUsers.values()) {
			String userId = wxCpUser.getUserId();
			if (userSet.contains(userId)) {
				update++;
				userSet.remove(userId);
			} else {
				add++;
			}
		}
		delete = userSet.size();
		if (add > 0) {
			interDt.append();
			interDt.setString("Type", logType);
			interDt.setDateTime("Date", logDate);
			interDt.setInt("Status", 0);
			interDt.setString("OptName", "新增");
			interDt.setInt("Count", add);
		}
		if (update > 0) {
			interDt.append();
			interDt.setString("Type", logType);
			interDt.setDateTime("Date", logDate);
			interDt.setInt("Status", 1);
			interDt.setString("OptName", "修改");
			interDt.setInt("Count", update);
		}
		if (delete > 0) {
			interDt.append();
			interDt.setString("Type", logType);
			interDt.setDateTime("Date", logDate);
			interDt.setInt("Status", -1);
			interDt.setString("OptName", "删除");
			interDt.setInt("Count", delete);
		}
		// The log document is saved even when no row was appended.
		SaveData saveData = new SaveData(mdo, null, doc);
		DefaultContext newContext = new DefaultContext(context);
		saveData.save(newContext);
	}


	/**
	 * Empties CpAppUserDB, the same source syncByAgentID reads dbUsers from.
	 */
	public static void clearUserCache() {
		CpAppUserDB.clear();
	}
}
