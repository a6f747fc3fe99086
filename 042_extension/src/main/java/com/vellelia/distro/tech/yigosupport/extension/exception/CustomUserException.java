/*
 * Yigo CoreException reporting group code 32787 with a caller-chosen code, where BASE_ERROR (1) is
 * the generic code used by the other exception classes.
 */
package com.vellelia.distro.tech.yigosupport.extension.exception;

import com.vellelia.yigo.common.exception.CoreException;

public class CustomUserException extends CoreException
{
	public static final int BASE_ERROR = 1;
	private static final long serialVersionUID = 20171203L;

	public CustomUserException(int code, String message)
	{
		super(code, message);
	}
	
	@Override
	protected int getGroupCode()
	{
		return 32787;
	}	
}
