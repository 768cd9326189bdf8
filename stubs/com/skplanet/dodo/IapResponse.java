// Stand-in for SK planet's T store IAP plugin: the server's reply to a request.
package com.skplanet.dodo;

public class IapResponse {
	private final String content;

	IapResponse(String content) {
		this.content = content;
	}

	public String getContentToString() {
		return content;
	}
}
