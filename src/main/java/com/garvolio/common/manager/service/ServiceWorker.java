package com.garvolio.common.manager.service;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Does the work of one job. If excute() throws, the job ends in ERROR and its waiter wakes.
 */
public abstract class ServiceWorker<T> implements Runnable {
	private static final Logger LOG = LoggerFactory.getLogger(ServiceWorker.class);

	protected ServiceJob<T> job;

	protected BaseServiceManager<T> monitor;

	public void setJob(ServiceJob<T> job) {
		this.job = job;
	}

	public void setMonitor(BaseServiceManager<T> monitor) {
		this.monitor = monitor;
	}

	@Override
	public void run() {
		try {
			excute();
		} catch (Exception e) {
			LOG.error("fail to excute the job", e);
			job.fail(e.getMessage(), e);
		}
	}

	protected abstract void excute();
}
