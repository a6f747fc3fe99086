/*
 * Builds one WxMenu per app AgentId from the enabled rows of yc_vxcp_entrylist and each app's
 * entry links in YC_VXCP_APP_Entry. A first pass creates a button for every entry. A second pass
 * over the same rows hangs each child under its parent's sub-button list and records each
 * top-level entry in rootMap. A final loop over the enabled apps, ordered by AppId and link OID,
 * assembles each app's menu. Any failure, including an empty entry table, becomes a CODE_1001
 * error.
 */
package com.vellelia.distro.prod.wechat.cp.db;

import com.vellelia.distro.prod.wechat.common.enums.YigoWxCpErrorMsgEnum;
import com.vellelia.distro.prod.wechat.common.util.WxErrorBuilderUtil;
import com.vellelia.distro.prod.wechat.cp.WxCpConfiguration;
import com.vellelia.yigo.mid.base.DefaultContext;
import com.vellelia.yigo.mid.connection.IDBManager;
import com.vellelia.yigo.struct.datatable.DataTable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import me.chanjar.weixin.common.bean.menu.WxMenu;
import me.chanjar.weixin.common.bean.menu.WxMenuButton;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * @Description: 应用设置的菜单
 */
public class CpMenuDB {
	private static final Logger log = LoggerFactory.getLogger(CpMenuDB.class);

	public static Map<Integer, WxMenu> getMenu(DefaultContext ctx) {
		try {
			IDBManager idbManager = ctx.getDBManager();
			DataTable dataTable;
			WxMenu wxMenu = null;
			Map<Integer, WxMenu> menuMap = new HashMap<>();
			// Ordering by Order means children are appended to their parent's list in configured
			// order during the second pass.
			String sql = "select oid, code, parentid, type, name, `key`, url, pagepath,`Order` from yc_vxcp_entrylist where Enable = 1 order by `Order`";
			dataTable = idbManager.execPrepareQuery(sql, new Object[]{});
			List<WxMenuButton> menus;
			Map<Long, WxMenuButton> buttonMap = new HashMap<>();
			Map<Long, List<WxMenuButton>> rootMap = new HashMap<>();
			// With no enabled entries, rethrow throws here and no menu is built.
			if (dataTable.size() < 1) {
				ExceptionUtils.rethrow(WxErrorBuilderUtil.builder(YigoWxCpErrorMsgEnum.CODE_1001));
			}
			dataTable.beforeFirst();
			while (dataTable.next()) {
				//封装参数
				WxMenuButton button = new WxMenuButton();
				// Every button carries the corp id taken from WxCpConfiguration.
				button.setAppId(WxCpConfiguration.getCorpId());
				button.setKey(dataTable.getString("key"));
				button.setName(dataTable.getString("name"));
				button.setUrl(dataTable.getString("url"));
				button.setPagePath(dataTable.getString("pagepath"));
				// Each button gets its own empty list so the second pass can append its children.
				button.setSubButtons(new ArrayList<>());
				button.setType(dataTable.getString("type"));
				button.setArticleId(null);
				button.setMediaId(null);
				// Buttons are keyed by entry oid; the second pass and the app loop both look
				// buttons up by that id.
				buttonMap.put(dataTable.getLong("oid"), button);
			}
			// All buttons must exist before linking starts, because a child row can come before
			// its parent in Order.
			dataTable.beforeFirst();
			while (dataTable.next()) {
				// parentid 0 marks a top-level entry. Each one gets its own list, which is copied
				// into the button list of every app whose first entry it is.
				if (dataTable.getLong("parentid") == 0) { // 一级菜单
					menus = new ArrayList<>();
					menus.add(buttonMap.get(dataTable.getLong("oid")));
					rootMap.put(dataTable.getLong("oid"), menus);
					continue;
				}
				WxMenuButton rootBtn = buttonMap.get(dataTable.getLong("parentid"));
				// A child whose parentid does not match an enabled entry is left out of every
				// menu.
				if (rootBtn != null) {
					rootBtn.getSubButtons().add(buttonMap.get(dataTable.getLong("oid")));
				}
			}

			// Sorting by AppId and then entry OID fixes which entry comes first for each app. A
			// copy of its list becomes the menu's buttons, and the app's later entries are
			// appended to that copy.
			String sql1 = "SELECT h.appId,l.oid as appEntryID,l.entryid FROM YC_VXCP_APP_H h LEFT JOIN YC_VXCP_APP_Entry l ON h.OID=l.SOID where h.Enable = 1 order by AppId,appEntryID";
			DataTable dt = idbManager.execPrepareQuery(sql1, new Object[]{});
			dt.beforeFirst();
			while (dt.next()) {
				// The appId is read as text and parsed to an int for the map key. For example, an
				// app 5 linked to entry 10 (top level) and then entry 20 first gets [button 10];
				// the next row appends button 20.
				if (menuMap.get(Integer.parseInt(dt.getString("appId"))) == null) {
					wxMenu = new WxMenu();
					menus = rootMap.get(dt.getLong("entryId"));
					// If an app's first linked entry is not top level, it has no rootMap entry and
					// the menu starts with an empty button list.
					wxMenu.setButtons(menus == null ? new ArrayList<WxMenuButton>() : new ArrayList<WxMenuButton>(menus));
					menuMap.put(Integer.parseInt(dt.getString("appId")), wxMenu);
				}else{
					wxMenu = menuMap.get(Integer.parseInt(dt.getString("appId")));
					wxMenu.getButtons().add(buttonMap.get(dt.getLong("entryId")));
				}
			}
			return menuMap;
		} catch (Throwable e) {
			// rethrow always throws, so the null return is never reached.
			ExceptionUtils.rethrow(WxErrorBuilderUtil.builder(YigoWxCpErrorMsgEnum.CODE_1001));
			return null;
		}
	}

}
