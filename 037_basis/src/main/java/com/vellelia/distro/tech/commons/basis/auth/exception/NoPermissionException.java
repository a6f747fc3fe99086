/*
 * Unchecked exception signalling missing permission, with a default message or a caller-supplied
 * one.
 */
package com.vellelia.distro.tech.commons.basis.auth.exception;

public  class NoPermissionException extends RuntimeException{
	public NoPermissionException(){
		super("无权限访问");
	}
	
	public NoPermissionException(String message){
		super(message);
	}
}
