/*
 * Declares the serviceTaskExecutor thread pool.
 */
package com.garvolio.conf.task;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.scheduling.concurrent.ThreadPoolTaskExecutor;

@Configuration
public class TaskConfiguration {

	/**
	 * Runs the workers that SharedDesktopAllocationService hands its jobs to.
	 */
	@Bean(name = "serviceTaskExecutor")
	public ThreadPoolTaskExecutor serviceTaskExecutor() {
		ThreadPoolTaskExecutor executor = new ThreadPoolTaskExecutor();
		executor.setCorePoolSize(4);
		// No queue capacity is set, so tasks past the four core threads wait in the queue; threads
		// beyond four start only once that queue is full.
		executor.setMaxPoolSize(16);
		executor.setThreadNamePrefix("service-task-");
		return executor;
	}
}
