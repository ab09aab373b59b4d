/*
 * Declares the user-facing service for job log rows and job log codes.
 */
package com.garvolio.broker.user.log.service;

import java.util.Map;

public interface LogService {
	public Map<String, Object> getLogList(Map<String, Object> paramMap);
	public Map<String, Object> getJobLogCodeList();
}
