package com.garrevan.view.exception;

/**
 * 界面引擎的运行时异常：表达式中的控件或dvid不存在、没有值等
 */
public class CloudWindowException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public CloudWindowException(String message) {
		super(message);
	}
}
