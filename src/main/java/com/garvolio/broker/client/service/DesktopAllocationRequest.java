/*
 * Plain mutable holder with no checks or synchronization. The four request fields are set before
 * the object is handed on, and assignedDesktop stays null until it is set. poolId is a primitive,
 * so an unset pool reads as 0, and tenantId, userId and protocol read as null.
 */
package com.garvolio.broker.client.service;

import java.util.Map;

/**
 * A user's request for a desktop of a SHARED pool; the worker fills in assignedDesktop.
 */
public class DesktopAllocationRequest {

	private int poolId;
	private String tenantId;
	private String userId;
	private String protocol;
	private Map<String, Object> assignedDesktop;

	public int getPoolId() {
		return poolId;
	}

	public void setPoolId(int poolId) {
		this.poolId = poolId;
	}

	public String getTenantId() {
		return tenantId;
	}

	public void setTenantId(String tenantId) {
		this.tenantId = tenantId;
	}

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public String getProtocol() {
		return protocol;
	}

	public void setProtocol(String protocol) {
		this.protocol = protocol;
	}

	public Map<String, Object> getAssignedDesktop() {
		return assignedDesktop;
	}

	public void setAssignedDesktop(Map<String, Object> assignedDesktop) {
		this.assignedDesktop = assignedDesktop;
	}
}
