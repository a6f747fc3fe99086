/*
 * Generic response envelope of a success flag, a numeric code, a message and a payload; the two
 * factories fix the code at 200 for success and 500 for failure.
 */
package com.vellelia.distro.prod.datasync.struct;

/**
 * /receiveData 的应答, 发送方用 fastjson 读回
 */
public class ServiceResult<T> {
	/**
	 * Boxed, so it reads as null until a setter runs, while the setter itself takes a primitive.
	 */
	private Boolean success;
	private int code;
	private String message;
	private T data;

	/**
	 * Leaves message null.
	 */
	public static <T> ServiceResult<T> success(T data) {
		ServiceResult<T> result = new ServiceResult<>();
		result.setSuccess(true);
		result.setCode(200);
		result.setData(data);
		return result;
	}

	/**
	 * Typed ServiceResult<String> whatever the success payload type is, and leaves data null, so a
	 * failure carries only its message.
	 */
	public static ServiceResult<String> failure(String message) {
		ServiceResult<String> result = new ServiceResult<>();
		result.setSuccess(false);
		result.setCode(500);
		result.setMessage(message);
		return result;
	}

	public Boolean getSuccess() {
		return success;
	}

	public void setSuccess(boolean success) {
		this.success = success;
	}

	public int getCode() {
		return code;
	}

	public void setCode(int code) {
		this.code = code;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public T getData() {
		return data;
	}

	public void setData(T data) {
		this.data = data;
	}
}
