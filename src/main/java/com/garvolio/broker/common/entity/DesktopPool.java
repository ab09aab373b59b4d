/*
 * Holds one desktop pool record as plain mutable fields, with a getter and setter pair for each.
 * Nothing is computed or validated, so every value is exactly what the last setter call stored,
 * and any field never set stays null.
 */
package com.garvolio.broker.common.entity;

import java.util.Date;

/**
 * Every field is an object type (Integer, Boolean, String or Date), so a freshly built instance
 * has all fields null until the setters are called.
 */
public class DesktopPool {

	/**
	 * Integer identifiers and counts are boxed and start as null. A zero or negative count is
	 * accepted, since no setter here checks a range.
	 */
	private Integer poolId;
	private Integer policyTemplateId;
	private String tenantId;
	private String accessDiv;
	private String ouDn;
	private Integer maxDesktopCount;
	private Integer maxSnapshotCount;
	private String desktopNamePrefix;
	/**
	 * The four Boolean flags are boxed, so each can be null as well as true or false. A caller
	 * that unboxes one into a primitive boolean without checking throws NullPointerException.
	 */
	private Boolean isEnable;
	private Boolean isEnabledAutoAssign;
	private Boolean isEnabledAutoReCreation;
	private Boolean isEnabledAutoApproval;
	private String protocol;
	private String sourceId;
	private String flavorId;
	private String availabilityZoneId;
	private String networkId;
	private String guestType;
	private String guestVersion;
	private Integer adId;
	private String adminPassword;
	private String poolDesc;
	private String securityGroupId;
	/**
	 * createdAt and updatedAt are java.util.Date objects, which are mutable. The setters store the
	 * given reference and the getters return that same reference, so changing a returned Date also
	 * changes this record.
	 */
	private Date createdAt;
	private Date updatedAt;

	public Integer getPoolId() {
		return poolId;
	}

	public void setPoolId(Integer poolId) {
		this.poolId = poolId;
	}

	public Integer getPolicyTemplateId() {
		return policyTemplateId;
	}

	public void setPolicyTemplateId(Integer policyTemplateId) {
		this.policyTemplateId = policyTemplateId;
	}

	public String getTenantId() {
		return tenantId;
	}

	public void setTenantId(String tenantId) {
		this.tenantId = tenantId;
	}

	public String getAccessDiv() {
		return accessDiv;
	}

	public void setAccessDiv(String accessDiv) {
		this.accessDiv = accessDiv;
	}

	public String getOuDn() {
		return ouDn;
	}

	public void setOuDn(String ouDn) {
		this.ouDn = ouDn;
	}

	public Integer getMaxDesktopCount() {
		return maxDesktopCount;
	}

	public void setMaxDesktopCount(Integer maxDesktopCount) {
		this.maxDesktopCount = maxDesktopCount;
	}

	public Integer getMaxSnapshotCount() {
		return maxSnapshotCount;
	}

	public void setMaxSnapshotCount(Integer maxSnapshotCount) {
		this.maxSnapshotCount = maxSnapshotCount;
	}

	public String getDesktopNamePrefix() {
		return desktopNamePrefix;
	}

	public void setDesktopNamePrefix(String desktopNamePrefix) {
		this.desktopNamePrefix = desktopNamePrefix;
	}

	/**
	 * Because the getter name is built from the field name, the JavaBean property is isEnable
	 * rather than enable, and frameworks that bind by property name see that spelling.
	 */
	public Boolean getIsEnable() {
		return isEnable;
	}

	public void setIsEnable(Boolean isEnable) {
		this.isEnable = isEnable;
	}

	public Boolean getIsEnabledAutoAssign() {
		return isEnabledAutoAssign;
	}

	public void setIsEnabledAutoAssign(Boolean isEnabledAutoAssign) {
		this.isEnabledAutoAssign = isEnabledAutoAssign;
	}

	public Boolean getIsEnabledAutoReCreation() {
		return isEnabledAutoReCreation;
	}

	public void setIsEnabledAutoReCreation(Boolean isEnabledAutoReCreation) {
		this.isEnabledAutoReCreation = isEnabledAutoReCreation;
	}

	public Boolean getIsEnabledAutoApproval() {
		return isEnabledAutoApproval;
	}

	public void setIsEnabledAutoApproval(Boolean isEnabledAutoApproval) {
		this.isEnabledAutoApproval = isEnabledAutoApproval;
	}

	public String getProtocol() {
		return protocol;
	}

	public void setProtocol(String protocol) {
		this.protocol = protocol;
	}

	public String getSourceId() {
		return sourceId;
	}

	public void setSourceId(String sourceId) {
		this.sourceId = sourceId;
	}

	public String getFlavorId() {
		return flavorId;
	}

	public void setFlavorId(String flavorId) {
		this.flavorId = flavorId;
	}

	public String getAvailabilityZoneId() {
		return availabilityZoneId;
	}

	public void setAvailabilityZoneId(String availabilityZoneId) {
		this.availabilityZoneId = availabilityZoneId;
	}

	public String getNetworkId() {
		return networkId;
	}

	public void setNetworkId(String networkId) {
		this.networkId = networkId;
	}

	public String getGuestType() {
		return guestType;
	}

	public void setGuestType(String guestType) {
		this.guestType = guestType;
	}

	public String getGuestVersion() {
		return guestVersion;
	}

	public void setGuestVersion(String guestVersion) {
		this.guestVersion = guestVersion;
	}

	public Integer getAdId() {
		return adId;
	}

	public void setAdId(Integer adId) {
		this.adId = adId;
	}

	public String getAdminPassword() {
		return adminPassword;
	}

	public void setAdminPassword(String adminPassword) {
		this.adminPassword = adminPassword;
	}

	public String getPoolDesc() {
		return poolDesc;
	}

	public void setPoolDesc(String poolDesc) {
		this.poolDesc = poolDesc;
	}

	public String getSecurityGroupId() {
		return securityGroupId;
	}

	public void setSecurityGroupId(String securityGroupId) {
		this.securityGroupId = securityGroupId;
	}

	public Date getCreatedAt() {
		return createdAt;
	}

	public void setCreatedAt(Date createdAt) {
		this.createdAt = createdAt;
	}

	public Date getUpdatedAt() {
		return updatedAt;
	}

	/**
	 * Nothing here refreshes updatedAt when other setters run; it changes only when this setter is
	 * called.
	 */
	public void setUpdatedAt(Date updatedAt) {
		this.updatedAt = updatedAt;
	}

}
