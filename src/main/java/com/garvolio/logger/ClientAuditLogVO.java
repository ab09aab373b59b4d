/*
 * Holds one audit record for an operation requested by a user. It has the same fields as the agent
 * record plus requestUserId. Chained setters set a field and return this for one-expression
 * building, while the get/set pairs expose the same fields as bean properties.
 */
package com.garvolio.logger;

/**
 * Every field starts as null. id and createDt have no chained setter, so only setId and
 * setCreateDt fill them. Here createDt is a String, not a Date.
 */
public class ClientAuditLogVO {
	private Long id;
	private String logDt;
	private String createDt;
	private String loggerIp;
	private String loggerTenantId;
	private String loggerTenantName;
	private String jobObject;
	private String jobCode;
	/**
	 * requestUserId is the field this record adds over the agent audit record.
	 */
	private String requestUserId;
	private String inputParam;
	private String outputParam;
	private String jobStatus;
	private String errorMessage;

	/**
	 * Each chained setter writes one field and returns this. For example, new
	 * ClientAuditLogVO().requestUserId(u).jobStatus(s) fills two fields on the same object.
	 * Repeating a call overwrites the earlier value.
	 */
	public ClientAuditLogVO logDt(String logDt) {
		this.logDt = logDt;
		return this;
	}

	public ClientAuditLogVO loggerIp(String loggerIp) {
		this.loggerIp = loggerIp;
		return this;
	}

	public ClientAuditLogVO loggerTenantId(String loggerTenantId) {
		this.loggerTenantId = loggerTenantId;
		return this;
	}

	public ClientAuditLogVO loggerTenantName(String loggerTenantName) {
		this.loggerTenantName = loggerTenantName;
		return this;
	}

	public ClientAuditLogVO jobObject(String jobObject) {
		this.jobObject = jobObject;
		return this;
	}

	public ClientAuditLogVO jobCode(String jobCode) {
		this.jobCode = jobCode;
		return this;
	}

	public ClientAuditLogVO requestUserId(String requestUserId) {
		this.requestUserId = requestUserId;
		return this;
	}

	public ClientAuditLogVO inputParam(String inputParam) {
		this.inputParam = inputParam;
		return this;
	}

	public ClientAuditLogVO outputParam(String outputParam) {
		this.outputParam = outputParam;
		return this;
	}

	public ClientAuditLogVO jobStatus(String jobStatus) {
		this.jobStatus = jobStatus;
		return this;
	}

	public ClientAuditLogVO errorMessage(String errorMessage) {
		this.errorMessage = errorMessage;
		return this;
	}

	/**
	 * id is a Long and stays null until setId is called.
	 */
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

	public String getCreateDt() {
		return createDt;
	}

	public void setCreateDt(String createDt) {
		this.createDt = createDt;
	}

	public String getLoggerIp() {
		return loggerIp;
	}

	public void setLoggerIp(String loggerIp) {
		this.loggerIp = loggerIp;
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

	public String getRequestUserId() {
		return requestUserId;
	}

	public void setRequestUserId(String requestUserId) {
		this.requestUserId = requestUserId;
	}

	public String getInputParam() {
		return inputParam;
	}

	public void setInputParam(String inputParam) {
		this.inputParam = inputParam;
	}

	public String getOutputParam() {
		return outputParam;
	}

	public void setOutputParam(String outputParam) {
		this.outputParam = outputParam;
	}

	public String getJobStatus() {
		return jobStatus;
	}

	/**
	 * jobStatus accepts any String. Nothing here ties it to a fixed set of codes.
	 */
	public void setJobStatus(String jobStatus) {
		this.jobStatus = jobStatus;
	}

	public String getErrorMessage() {
		return errorMessage;
	}

	/**
	 * equals is not overridden, so records are compared by reference.
	 */
	public void setErrorMessage(String errorMessage) {
		this.errorMessage = errorMessage;
	}
}
