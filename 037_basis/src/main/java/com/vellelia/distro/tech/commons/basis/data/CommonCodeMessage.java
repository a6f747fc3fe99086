/*
 * Shared error constants, with codes offset from 0x1001: 0x1501 and 0x1502.
 */
package com.vellelia.distro.tech.commons.basis.data;

public class CommonCodeMessage {
	// commons.
	private static int BASE_ERROR_CODE = 0x1001;
	public static CodeMessage INTER_ERROR = new CodeMessage(BASE_ERROR_CODE + 0x500, "系统内部错误");
	// 传入参数错误
	public static CodeMessage INVALID_ARG_ERROR = new CodeMessage(BASE_ERROR_CODE + 0x501, "参数校验异常，经检查！【%s】");

}
