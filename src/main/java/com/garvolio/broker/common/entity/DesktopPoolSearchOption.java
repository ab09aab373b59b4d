/*
 * Carries three filter values that match same-named fields of DesktopPool. Each is a String or a
 * boxed Boolean, so it starts null until set.
 */
package com.garvolio.broker.common.entity;

public class DesktopPoolSearchOption {

	private String accessDiv;
	private String tenantId;
	private Boolean isEnable;

	public String getAccessDiv() {
		return accessDiv;
	}

	public void setAccessDiv(String accessDiv) {
		this.accessDiv = accessDiv;
	}

	public String getTenantId() {
		return tenantId;
	}

	public void setTenantId(String tenantId) {
		this.tenantId = tenantId;
	}

	public Boolean getIsEnable() {
		return isEnable;
	}

	public void setIsEnable(Boolean isEnable) {
		this.isEnable = isEnable;
	}

}
