package com.garvolio.common.manager.service;

import com.garvolio.common.manager.ManagerExcecption;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Runs on its own thread: takes the jobs given to request() in order and hands each to service().
 * A job whose hand-over fails ends in ERROR, so its waiter wakes.
 */
public abstract class BaseServiceManager<T> implements Runnable {
	private static final Logger LOG = LoggerFactory.getLogger(BaseServiceManager.class);

	private final BlockingQueue<ServiceJob<T>> jobs = new LinkedBlockingQueue<>();

	public void request(ServiceJob<T> job) {
		jobs.add(job);
	}

	@Override
	public void run() {
		try {
			init();
			while (!Thread.currentThread().isInterrupted()) {
				ServiceJob<T> job = jobs.take();
				try {
					service(job);
				} catch (Exception e) {
					LOG.error("fail to hand over the job", e);
					job.fail("fail to hand over the job", e);
				}
			}
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		} catch (ManagerExcecption e) {
			LOG.error("fail to initialize [{}]", getClass().getSimpleName(), e);
		} finally {
			close();
		}
	}

	protected abstract void init() throws ManagerExcecption;

	protected abstract void service(ServiceJob<T> job) throws ManagerExcecption;

	protected abstract void close();
}
