package com.brilania.android.framework;

/**
 * 反射调用结果：status 0 成功，其余见 InvokeMapperManager.invokeMethod
 */
public class InvokeResult {
	private int status;
	private String message;
	private Object result;
	private Exception exception;

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public Object getResult() {
		return result;
	}

	public void setResult(Object result) {
		this.result = result;
	}

	public Exception getException() {
		return exception;
	}

	public void setException(Exception exception) {
		this.exception = exception;
	}
}
