/*
 * Static form-service methods for enterprise-WeChat applications. syncWxCpApp reads each
 * application configured in the yml corp config and fetches its agent details from the WeChat API.
 * It then creates or updates the matching YC_VXCP_Application record and writes one sync-log row
 * per application. The CpAppAgentDB cache decides between create and update and is cleared after
 * each save. The two clear methods reset that cache alone, or together with the department and
 * user caches.
 */
package com.vellelia.distro.prod.wechat.cp.yigo.ext;

import com.vellelia.distro.prod.wechat.common.enums.YigoWxCpErrorMsgEnum;
import com.vellelia.distro.prod.wechat.common.util.WxErrorBuilderUtil;
import com.vellelia.distro.prod.wechat.cp.WxCpConfiguration;
import com.vellelia.distro.prod.wechat.cp.db.CpAppAgentDB;
import com.vellelia.distro.prod.wechat.cp.db.CpAppDeptDB;
import com.vellelia.distro.prod.wechat.cp.db.CpAppUserDB;
import com.vellelia.distro.prod.wechat.cp.struc.WxCpAppConfigStructure;
import com.vellelia.distro.tech.yigosupport.extension.base.IStaticMethodByNameExtServiceWrapper;
import com.vellelia.yigo.meta.dataobject.MetaDataObject;
import com.vellelia.yigo.mid.base.DefaultContext;
import com.vellelia.yigo.mid.document.LoadFormData;
import com.vellelia.yigo.mid.document.SaveData;
import com.vellelia.yigo.struct.datatable.DataTable;
import com.vellelia.yigo.struct.document.Document;
import com.vellelia.yigo.tools.document.DocumentUtil;

import java.util.Date;
import java.util.List;

import me.chanjar.weixin.cp.api.WxCpAgentService;
import me.chanjar.weixin.cp.api.WxCpService;
import me.chanjar.weixin.cp.api.impl.WxCpAgentServiceImpl;
import me.chanjar.weixin.cp.bean.WxCpAgent;
import me.chanjar.weixin.cp.config.WxCpConfigStorage;

import org.apache.commons.lang3.exception.ExceptionUtils;

public class WechatCpAppService implements IStaticMethodByNameExtServiceWrapper {
 
	/**
	 * This is the data object of the application record; its form is loaded under "V_" plus this
	 * key.
	 */
	private static final String YC_VXCP_APP_DATA_OBJ = "YC_VXCP_Application";
	private static final String YC_VXCP_APP_H_TBL = "YC_VXCP_App_H";

	/**
	 * 同步应用信息
	 * @param context
	 * @return
	 */
	public static String syncWxCpApp(DefaultContext context){
		String msg = "";
		try {
			List<WxCpAppConfigStructure> apps = WxCpConfiguration.getYmlWxCpCorpConfig().getAppConfigs();
			for(WxCpAppConfigStructure app : apps){
				int intAppId = app.getAgentId();
				WxCpService wxCpService = WxCpConfiguration.getWxCpService(intAppId);
				WxCpAgentService agentService = new WxCpAgentServiceImpl(wxCpService);
				WxCpAgent wxCpAgent = agentService.get(intAppId);
				WxCpConfigStorage storage = wxCpService.getWxCpConfigStorage();
				// A missing agent raises error 1007. Because this is inside the try, the catch
				// below wraps that error again through WxErrorBuilderUtil.
				if(wxCpAgent==null){
					ExceptionUtils.rethrow(WxErrorBuilderUtil.builder(YigoWxCpErrorMsgEnum.CODE_1007));
				}
				boolean  isModify=false;
				// Cached configs are keyed by agent id. A hit means the app was synced before, so
				// its record is loaded by OID and updated instead of being duplicated.
				WxCpAppConfigStructure appDBConf = CpAppAgentDB.getAppConfigs().get(intAppId);
				Document appDoc;
				if (appDBConf != null) {
					Long oid = appDBConf.getOid();
					LoadFormData loadformdata = new LoadFormData("V_" + YC_VXCP_APP_DATA_OBJ, oid);
					appDoc = loadformdata.load(new DefaultContext(context), null);
					isModify=true;
				} else {
					MetaDataObject mdo = context.getVE().getMetaFactory().getDataObject(YC_VXCP_APP_DATA_OBJ);
					appDoc = DocumentUtil.newDocument(mdo);
					appDoc.setNew();
				}
				DataTable dt = appDoc.get(YC_VXCP_APP_H_TBL);

				// The agent name fills both Code and Name, while the secret, token, AES key and
				// corp id come from the local config storage, not from the API.
				dt.setString("Code", wxCpAgent.getName());
				dt.setString("Name", wxCpAgent.getName());
				dt.setString("Secret", storage.getCorpSecret());
				dt.setString("Token", storage.getToken());
				dt.setString("Aeskey", storage.getAesKey());
				dt.setString("Description", wxCpAgent.getDescription());
				dt.setInt("AppId", wxCpAgent.getAgentId());
				dt.setInt("Status", 0);// 初始化方式进仓的数据默认状态都是未使用
				// Status, Enable, NodeType and ParentID are reset to these fixed values on every
				// sync, including for records that already exist.
				dt.setInt("Enable", 1);
				dt.setInt("NodeType", 0);
				dt.setLong("ParentID", 0L);
				dt.setString("Corpid", storage.getCorpId());
				
				SaveData saveData = new SaveData(appDoc.getMetaDataObject(), null, appDoc);
				DefaultContext newContext = new DefaultContext(context);
				// The save runs in a child context copied from the caller, and the log save below
				// gets its own child of that context.
				saveData.save(newContext);
				
				//记录同步日志，同步应用信息
				long interfaceOID = context.applyNewOID();
				// Each application gets its own log document, with one fresh OID used for both OID
				// and SOID.
				MetaDataObject mdo = context.getVE().getMetaFactory().getDataObject("YC_VXCP_InterfaceSyncLog");
				Document doc = DocumentUtil.newDocument(mdo);
				doc.setNew();
				DataTable interDt = doc.get("YC_VXCP_InterfaceSyncLog");
				interDt.append();
				interDt.setLong("OID", interfaceOID);
				interDt.setLong("SOID", interfaceOID);
				// Status 1 with OptName "修改" marks an update, and 0 with "新增" marks a new record.
				interDt.setInt("Status",isModify? 1 : 0);
				interDt.setString("Type", "同步应用数据");
				interDt.setDateTime("Date", new Date());
				interDt.setString("OptName", isModify? "修改" : "新增");
				interDt.setInt("Count", 1);
				SaveData saveData1 = new SaveData(mdo, null, doc);
				saveData1.save(new DefaultContext(newContext));
				//保存完成，清理缓存数据
				CpAppAgentDB.clear();
			}
			// This is reached only if every application synced; on any failure the error is
			// rethrown and no message is returned.
			msg = "同步成功";
		} catch (Throwable e) {
			// Every Throwable is converted through WxErrorBuilderUtil and rethrown unchecked.
			ExceptionUtils.rethrow(WxErrorBuilderUtil.builder(e));
		}
		return msg;
	}
	
	public static void clearAppCache(){
		CpAppAgentDB.clear();
	}
	
	public static void clearAllCache(){
		CpAppAgentDB.clear();
		CpAppDeptDB.clear();
		CpAppUserDB.clear();
	}
	
	

}
