package com.garvolio.common.manager.service;

/**
 * State of a ServiceJob: WAITING until a worker ends it in SUCCESS or ERROR.
 */
public enum ServiceJobState {
	WAITING, SUCCESS, ERROR
}
