/*
 * Runs as a service manager on its own thread, started once the bean is built, and turns each job
 * passed to service into asynchronous work. A fresh worker is taken from the web application
 * context, bound to the job and to this manager, and handed to the injected task executor, so the
 * manager's thread does not wait for the allocation.
 */
package com.garvolio.broker.client.service;

import com.garvolio.common.manager.ManagerExcecption;
import com.garvolio.common.manager.service.BaseServiceManager;
import com.garvolio.common.manager.service.ServiceJob;

import javax.annotation.PostConstruct;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.task.TaskExecutor;
import org.springframework.stereotype.Component;
import org.springframework.web.context.WebApplicationContext;

// Hands each desktop allocation job to a new prototype worker run on the task executor
@Component
public class SharedDesktopAllocationService extends BaseServiceManager<DesktopAllocationRequest> {

	protected static final Logger LOG = LoggerFactory.getLogger(SharedDesktopAllocationService.class);	
			
	@Autowired
	protected WebApplicationContext wac;
		
	@Autowired
	protected TaskExecutor serviceTaskExecutor;
		
	public SharedDesktopAllocationService() {
	}

	@PostConstruct	
	public void setup() {				
		(new Thread(this)).start();
	}
	
    @Override
	protected void init() throws ManagerExcecption {
	}
    
	@Override
	protected void service(ServiceJob<DesktopAllocationRequest> job) throws ManagerExcecption {						

		// The worker class is prototype-scoped, so each call yields a new instance and concurrent
		// jobs never share worker state.
		SharedDesktopAllocationWorker worker = wac.getBean(SharedDesktopAllocationWorker.class); 		
		worker.setJob(job);
		worker.setMonitor(this);
					
		serviceTaskExecutor.execute(worker );
	}

	@Override
	protected void close() {
	}	

}
