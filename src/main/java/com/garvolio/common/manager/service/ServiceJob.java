package com.garvolio.common.manager.service;

/**
 * One request handed to a BaseServiceManager. The job object itself is the monitor: the caller
 * waits on it until the state is SUCCESS or ERROR, and whoever ends the job notifies it.
 */
public class ServiceJob<T> {

	private T data;

	private volatile ServiceJobState state = ServiceJobState.WAITING;

	private String message;

	private Exception exception;

	@SuppressWarnings("unchecked")
	public <D> ServiceJob<D> data(D data) {
		ServiceJob<D> job = (ServiceJob<D>) this;
		job.data = data;
		return job;
	}

	public T getData() {
		return data;
	}

	public ServiceJobState getState() {
		return state;
	}

	public void setState(ServiceJobState state) {
		this.state = state;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public Exception getException() {
		return exception;
	}

	public void setException(Exception exception) {
		this.exception = exception;
	}

	/**
	 * Ends the job in ERROR and wakes its waiter.
	 */
	void fail(String message, Exception e) {
		synchronized (this) {
			this.message = message;
			this.exception = e;
			this.state = ServiceJobState.ERROR;
			this.notifyAll();
		}
	}
}
