// Stand-in for the Facebook SDK 3.x FacebookRequestError: the error the Graph API answers (the test gives it).
package com.facebook;

public final class FacebookRequestError {
	private final int errorCode;
	private final String errorType;
	private final String errorMessage;

	public FacebookRequestError(int errorCode, String errorType, String errorMessage) {
		this.errorCode = errorCode;
		this.errorType = errorType;
		this.errorMessage = errorMessage;
	}

	public String getErrorMessage() {
		return errorMessage;
	}

	@Override
	public String toString() {
		return "{errorCode: " + errorCode + ", errorType: " + errorType + ", errorMessage: " + errorMessage + "}";
	}
}
