/*
 * Format strings for broker desktop REST URLs, filled in order with host, tenant, an integer pool
 * id (%d) and desktop id; the second one adds a power-control path.
 */
package com.garvolio.broker.client.desktop.url;

public enum MANAGER_REST_URL_PATTERN {
	
	HCVK_M_B_DESKTOP_01		("https://%s/broker/tenant/%s/pool/%d/desktop/%s"),
	HCVK_M_B_DESKTOP_02		("https://%s/broker/tenant/%s/pool/%d/desktop/%s/controlPower");
	
	private final String urlPattern;
	
	private MANAGER_REST_URL_PATTERN(String urlPattern){
		this.urlPattern = urlPattern;
	}
	
	public String getUrlPattern(){
		return this.urlPattern;
	}
}
