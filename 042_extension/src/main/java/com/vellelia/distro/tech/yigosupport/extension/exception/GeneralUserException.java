/*
 * Exception that always uses code BASE_ERROR, so callers supply only the message.
 */
package com.vellelia.distro.tech.yigosupport.extension.exception;

public class GeneralUserException extends CustomUserException
{
	private static final long serialVersionUID = 20171215L;

	public GeneralUserException(String message)
	{
		super(BASE_ERROR, message);
	}
	
}
