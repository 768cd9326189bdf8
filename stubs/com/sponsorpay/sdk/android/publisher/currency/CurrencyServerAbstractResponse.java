// Stand-in for the SponsorPay SDK's currency server answer; an error has a code and a message.
package com.sponsorpay.sdk.android.publisher.currency;

public abstract class CurrencyServerAbstractResponse {
	private final String errorCode;
	private final String errorMessage;

	protected CurrencyServerAbstractResponse(String errorCode, String errorMessage) {
		this.errorCode = errorCode;
		this.errorMessage = errorMessage;
	}

	public String getErrorCode() {
		return errorCode;
	}

	public String getErrorMessage() {
		return errorMessage;
	}
}
