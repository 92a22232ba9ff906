package com.dorribex.web;

/**
 * JSON body of an unhandled error, built by GenericExceptionMapper.
 */
public class ErrorMessage {
	private String message;
	private String fullMessage;

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public String getFullMessage() {
		return fullMessage;
	}

	public void setFullMessage(String fullMessage) {
		this.fullMessage = fullMessage;
	}
}
