/*
 * Holds HTTPS URL formats for port 4001 under /control. Each pattern has one %s slot for the host,
 * and getUrlPattern returns the pattern unformatted.
 */
package com.garvolio.broker.agent.url;

public enum AGENT_REST_URL_PATTERN {
	HCVK_A_CONTROL_01("https://%s:4001/control/registration"),

	HCVK_A_CONTROL_02("https://%s:4001/control/integrity"),

	HCVK_A_CONTROL_03("https://%s:4001/control/health"),

	HCVK_A_CONTROL_04("https://%s:4001/control/clearSession"),
	
	HCVK_A_CONTROL_05("https://%s:4001/control/domainJoin"),
	
	;
	
	private final String urlPattern;
	
	AGENT_REST_URL_PATTERN(String urlPattern) {
		this.urlPattern = urlPattern;
	}
	
	public String getUrlPattern() {
		return urlPattern;
	}
}
