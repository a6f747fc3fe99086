/*
 * Uses the default file storage, but keeps attachments in the table "wechatcpattachment".
 */
package com.vellelia.distro.prod.wechat.cp.impl;

import com.vellelia.distro.prod.wechat.common.impl.DefaultWxFileStorage;

public class DefaultWxCpFileStorage extends DefaultWxFileStorage {
	@Override
	public String getAttachmentTable() {
		return "wechatcpattachment";
	}

}
