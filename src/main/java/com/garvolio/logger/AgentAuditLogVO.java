/*
 * Holds one audit log record as a mutable bean. Chained setters named after the fields set a value
 * and return the same instance, so a record can be built in one expression. The get/set pairs give
 * the same fields to code that uses bean accessors.
 */
package com.garvolio.logger;

/**
 * Every field starts as null. id and createDt have no chained setter, so they are set only through
 * setId and setCreateDt. Here createDt is a String, not a Date.
 */
public class AgentAuditLogVO {
	private Long id;
	private String logDt;
	private String createDt;
	private String loggerIp;
	private String loggerTenantId;
	private String loggerTenantName;
	private String jobObject;
	private String jobCode;
	private String inputParam;
	private String outputParam;
	/**
	 * jobStatus is a plain String, and nothing in this class checks it against a fixed set of
	 * values.
	 */
	private String jobStatus;
	private String errorMessage;

	/**
	 * Each chained setter writes one field and returns this. For example, new
	 * AgentAuditLogVO().logDt(d).jobCode(c) fills two fields and yields the same object. Calling
	 * the same setter again overwrites the earlier value.
	 */
	public AgentAuditLogVO logDt(String logDt) {
		this.logDt = logDt;
		return this;
	}

	public AgentAuditLogVO loggerIp(String loggerIp) {
		this.loggerIp = loggerIp;
		return this;
	}

	public AgentAuditLogVO loggerTenantId(String loggerTenantId) {
		this.loggerTenantId = loggerTenantId;
		return this;
	}

	public AgentAuditLogVO loggerTenantName(String loggerTenantName) {
		this.loggerTenantName = loggerTenantName;
		return this;
	}

	public AgentAuditLogVO jobObject(String jobObject) {
		this.jobObject = jobObject;
		return this;
	}

	public AgentAuditLogVO jobCode(String jobCode) {
		this.jobCode = jobCode;
		return this;
	}

	public AgentAuditLogVO inputParam(String inputParam) {
		this.inputParam = inputParam;
		return this;
	}

	public AgentAuditLogVO outputParam(String outputParam) {
		this.outputParam = outputParam;
		return this;
	}

	public AgentAuditLogVO jobStatus(String jobStatus) {
		this.jobStatus = jobStatus;
		return this;
	}

	public AgentAuditLogVO errorMessage(String errorMessage) {
		this.errorMessage = errorMessage;
		return this;
	}

	/**
	 * id is a Long, so it stays null until setId is called. No chained setter touches it.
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

	public void setJobStatus(String jobStatus) {
		this.jobStatus = jobStatus;
	}

	/**
	 * equals is not overridden, so two records with identical fields still compare as different
	 * objects.
	 */
	public String getErrorMessage() {
		return errorMessage;
	}

	public void setErrorMessage(String errorMessage) {
		this.errorMessage = errorMessage;
	}
}
