/*
 * Holds one audit record for a request that arrived over a channel. It keeps the request's channel
 * type, client IP, header and body as text, along with the result, the status and the logging
 * server type. Fields are filled either by chained setters that return this or by the ordinary
 * get/set pairs.
 */
package com.garvolio.logger;

import java.util.Date;

/**
 * Every field starts as null. id and createDt have no chained setter, so only setId and
 * setCreateDt fill them.
 */
public class ChannelAuditLogVO {
	private Long id;
	private String logDt;
	/**
	 * Unlike the other audit records, createDt here is a java.util.Date rather than a String.
	 */
	private Date createDt;
	private String loggerIp;
	private String loggingServerType;
	private String loggerTenantId;
	private String loggerTenantName;
	private String jobObject;
	private String jobCode;
	private String requestChannelType;
	private String requestClientIp;
	/**
	 * The header and body are each kept as a single String, so any structured header has to be
	 * turned into text before it is set.
	 */
	private String requestHeader;
	private String requestBody;
	private String resultParam;
	private String jobStatus;
	private String errorMessage;

	/**
	 * Each chained setter writes only its own field and returns this, so calls can come in any
	 * order. If a setter is called twice, the last value is kept.
	 */
	public ChannelAuditLogVO logDt(String logDt) {
		this.logDt = logDt;
		return this;
	}

	public ChannelAuditLogVO loggerIp(String loggerIp) {
		this.loggerIp = loggerIp;
		return this;
	}

	public ChannelAuditLogVO loggerTenantId(String loggerTenantId) {
		this.loggerTenantId = loggerTenantId;
		return this;
	}

	public ChannelAuditLogVO loggerTenantName(String loggerTenantName) {
		this.loggerTenantName = loggerTenantName;
		return this;
	}

	public ChannelAuditLogVO jobObject(String jobObject) {
		this.jobObject = jobObject;
		return this;
	}

	public ChannelAuditLogVO jobCode(String jobCode) {
		this.jobCode = jobCode;
		return this;
	}
	
	/**
	 * loggingServerType is a field only this record has. Like the rest, it is set through a
	 * chained setter.
	 */
	public ChannelAuditLogVO loggingServerType(String loggingServerType) {
		this.loggingServerType = loggingServerType;
		return this;
	}

	public ChannelAuditLogVO requestChannelType(String requestChannelType) {
		this.requestChannelType = requestChannelType;
		return this;
	}

	public ChannelAuditLogVO requestClientIp(String requestClientIp) {
		this.requestClientIp = requestClientIp;
		return this;
	}

	public ChannelAuditLogVO requestHeader(String requestHeader) {
		this.requestHeader = requestHeader;
		return this;
	}

	public ChannelAuditLogVO requestBody(String requestBody) {
		this.requestBody = requestBody;
		return this;
	}

	public ChannelAuditLogVO resultParam(String resultParam) {
		this.resultParam = resultParam;
		return this;
	}

	public ChannelAuditLogVO jobStatus(String jobStatus) {
		this.jobStatus = jobStatus;
		return this;
	}

	public ChannelAuditLogVO errorMessage(String errorMessage) {
		this.errorMessage = errorMessage;
		return this;
	}

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public String getLogDt() {
		return logDt;
	}

	public void setLogDt(String logDt) {
		this.logDt = logDt;
	}

	/**
	 * Returns the stored Date object itself, not a copy, so a caller that changes it also changes
	 * this record.
	 */
	public Date getCreateDt() {
		return createDt;
	}

	/**
	 * Stores the given Date reference as is, without copying it.
	 */
	public void setCreateDt(Date createDt) {
		this.createDt = createDt;
	}

	public String getLoggerIp() {
		return loggerIp;
	}

	public void setLoggerIp(String loggerIp) {
		this.loggerIp = loggerIp;
	}

	public String getLoggingServerType() {
		return loggingServerType;
	}

	public void setLoggingServerType(String loggingServerType) {
		this.loggingServerType = loggingServerType;
	}

	public String getLoggerTenantId() {
		return loggerTenantId;
	}

	public void setLoggerTenantId(String loggerTenantId) {
		this.loggerTenantId = loggerTenantId;
	}

	public String getLoggerTenantName() {
		return loggerTenantName;
	}

	public void setLoggerTenantName(String loggerTenantName) {
		this.loggerTenantName = loggerTenantName;
	}

	public String getJobObject() {
		return jobObject;
	}

	public void setJobObject(String jobObject) {
		this.jobObject = jobObject;
	}

	public String getJobCode() {
		return jobCode;
	}

	public void setJobCode(String jobCode) {
		this.jobCode = jobCode;
	}

	public String getRequestChannelType() {
		return requestChannelType;
	}

	public void setRequestChannelType(String requestChannelType) {
		this.requestChannelType = requestChannelType;
	}

	public String getRequestClientIp() {
		return requestClientIp;
	}

	public void setRequestClientIp(String requestClientIp) {
		this.requestClientIp = requestClientIp;
	}

	public String getRequestHeader() {
		return requestHeader;
	}

	public void setRequestHeader(String requestHeader) {
		this.requestHeader = requestHeader;
	}

	public String getRequestBody() {
		return requestBody;
	}

	public void setRequestBody(String requestBody) {
		this.requestBody = requestBody;
	}

	public String getResultParam() {
		return resultParam;
	}

	public void setResultParam(String resultParam) {
		this.resultParam = resultParam;
	}

	public String getJobStatus() {
		return jobStatus;
	}

	/**
	 * jobStatus is free text. No check here limits it to particular values.
	 */
	public void setJobStatus(String jobStatus) {
		this.jobStatus = jobStatus;
	}

	public String getErrorMessage() {
		return errorMessage;
	}

	public void setErrorMessage(String errorMessage) {
		this.errorMessage = errorMessage;
	}
}
