/*
 * Lists the manager REST calls, each pairing an HTTPS URL template with its HTTP method.
 * url(endPoint) fills only the {ENDPOINT} placeholder and leaves the others, such as {tenantId},
 * {userId} or {diskId}, for the caller to fill.
 */
package com.garvolio.common.custom.service;

import org.springframework.http.HttpMethod;

public enum ManagerServiceUrl {
	// HCVK Manager REST Service Url
	HCVK_M_USER_01("https://{ENDPOINT}/broker/tenant/{tenantId}/user/{userId}", HttpMethod.GET),
	HCVK_M_USER_02("https://{ENDPOINT}/broker/tenant/{tenantId}/user/{userId}/password", HttpMethod.PUT),
	/**
	 * Same template and method as HCVK_M_USER_01, so both constants produce the same request.
	 */
	HCVK_M_COMPUTER_01("https://{ENDPOINT}/broker/tenant/{tenantId}/user/{userId}", HttpMethod.GET),
	HCVK_M_FLAVOR_01("https://{ENDPOINT}/broker/flavor",  HttpMethod.GET),
	HCVK_M_RETURNING_01("https://{ENDPOINT}/broker/user/{userId}/desktopReturning", HttpMethod.DELETE),
	HCVK_M_RETURNING_02("https://{ENDPOINT}/broker/user/{userId}/diskReturning", HttpMethod.DELETE),
	HCVK_M_DISK_01("https://{ENDPOINT}/broker/user/{userId}/disk/{diskId}/attach",  HttpMethod.PUT),
	HCVK_M_DISK_02("https://{ENDPOINT}/broker/user/{userId}/disk/{diskId}/detach",  HttpMethod.PUT),
	HCVK_M_DESKTOP_01("https://{ENDPOINT}/broker/user/{userId}/desktop/{desktopId}/controlPower",  HttpMethod.PUT),
	HCVK_M_DESKTOP_02("https://{ENDPOINT}/broker/user/{userId}/desktops",  HttpMethod.POST),
	HCVK_M_DESKTOP_03("https://{ENDPOINT}/broker/user/{userId}/desktops/{desktopId}/resource/{flavorId}/apply",  HttpMethod.POST);
	
	private String requestUrl;
	private HttpMethod requestMethod;
	
	ManagerServiceUrl(String url, HttpMethod method) {
		this.requestUrl = url;
		this.requestMethod = method;
	}
	
	public String url(String endPoint) {
		return this.requestUrl.replace("{ENDPOINT}", endPoint);
	}
	
	public HttpMethod method() {
		return this.requestMethod;
	}
}
