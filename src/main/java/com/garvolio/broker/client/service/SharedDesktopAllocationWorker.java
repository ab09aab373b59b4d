/*
 * Allocates one shared desktop from a pool for a single request and reports the outcome on the
 * job. The pool's enabled desktops are read from the database and tried in order: each is checked
 * against the manager's REST status endpoint, then claimed through the DAO, and the first to pass
 * both becomes the result. The status check stores the manager's response on the request as its
 * assigned desktop. The job's state and message are set under the job's lock, followed by
 * notifyAll.
 */
package com.garvolio.broker.client.service;

import com.garvolio.broker.client.desktop.dao.DesktopDao;
import com.garvolio.broker.client.desktop.url.MANAGER_REST_URL_PATTERN;
import com.garvolio.common.http.HttpClient;
import com.garvolio.common.manager.service.ServiceJobState;
import com.garvolio.common.manager.service.ServiceWorker;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.http.HttpMethod;
import org.springframework.stereotype.Component;
import org.springframework.web.client.RestClientException;

@Component
@Scope("prototype")
public class SharedDesktopAllocationWorker extends ServiceWorker<DesktopAllocationRequest> {

	protected static final Logger LOG = LoggerFactory.getLogger(SharedDesktopAllocationWorker.class);

	@Autowired
	protected DesktopDao desktopDao;

	@Autowired
	private HttpClient httpClient;
	
	@Autowired
	private Properties managerProp; // get hcvkm address

	@Override
	protected void excute() {
		DesktopAllocationRequest req = job.getData();
		
		// Get Enable Desktop List
		List<Map<String, Object>> desktops = null;
		try {
			// A null or empty list ends the job with ERROR at once, so the loop below always has
			// at least one candidate.
			desktops = desktopDao.getEnableDesktopList(req.getPoolId());
			if (desktops == null || desktops.isEmpty()) {
				returnJob(ServiceJobState.ERROR, "no desktop available", null);
				return;
			}
		} catch (SQLException e) {
			LOG.error("fail to getEnableDesktopList", e);			
			returnJob(ServiceJobState.ERROR, "fail to get desktop list", e);
			return;
		}
		
		// check , allocate desktop
		Map<String, Object> allocatedDesktop = null;
		for (Map<String, Object> d : desktops) {
			// The status check runs first, and because && short-circuits, a desktop the manager
			// reports as unusable is never claimed in the database.
			if (checkDesktopStatus(d) && allocateDesktop(d)) {					
				// The row is re-read after claiming; if that read returns null, the job still ends
				// as if no desktop were available.
				allocatedDesktop = desktopDao.getDesktopByDesktopId(d);
				LOG.debug("userId [{}] allocatedDesktop [{}]", req.getUserId() , allocatedDesktop );
				break; // exit desktop loop
			}
		}
		
		if ( allocatedDesktop == null) {
			// Clears any status response stored for a desktop whose claim then failed.
			req.setAssignedDesktop(null);
			returnJob(ServiceJobState.ERROR, "no desktop available", null);	
			return;
		} 
		
		// The assigned desktop is the status map from the last successful check, which belongs to
		// the claimed desktop because the loop breaks right after the claim; only isEnabled is
		// copied over from the database row.
		req.getAssignedDesktop().put("isEnabled", allocatedDesktop.get("isEnabled"));
		
		returnJob(ServiceJobState.SUCCESS);

	}	

	// 자원할당
	private boolean allocateDesktop( Map<String, Object> d ) {
		// Returns the DAO's result unchanged, and false lets the caller move on to the next
		// candidate; the row must hold an Integer desktopId and a non-null instanceId.
		DesktopAllocationRequest req = job.getData();		
		LOG.debug("allocateDesktop START ===========================================");										
		boolean ret = desktopDao.allocateSharedDesktop( req.getUserId() 
														, req.getPoolId()
														, (Integer)d.get("desktopId")
														, d.get("instanceId").toString()); 
		LOG.debug("RET [{}] for USER [{}] DESKTOP [{}|{}]" , ret , req.getUserId() , d.get("desktopId") , d.get("instanceId") );
		LOG.debug("allocateDesktop FINISH ===========================================");
		return ret;
	}
		
	//데스크톱 상태 확인
	private boolean checkDesktopStatus( Map<String, Object> d ) {
		DesktopAllocationRequest req = job.getData();			
		
		Map<String, Object> desktopResponse = null; 
		try {											
			// The URL is built from the manager address property plus the tenant, pool and
			// instance ids, and the POST carries an empty body.
			String url = String.format(MANAGER_REST_URL_PATTERN.HCVK_M_B_DESKTOP_01.getUrlPattern()
											, managerProp.getProperty("hcvkm.address")
											, req.getTenantId()
											, req.getPoolId()
											, (String) d.get("instanceId"));
			Map<String, Object> requestNodeData = new HashMap<String, Object>();
			Map<String, Object> responseEntity = httpClient.requestForEntity(url, requestNodeData , HttpMethod.POST); 
			LOG.debug("Manager Desktop Check responseEntity [{}]", responseEntity);
			// Only a resultCode whose string form is 0 counts as success; any other code, a null
			// response or a RestClientException leaves desktopResponse null, so the desktop is
			// rejected.
			if ( responseEntity != null && ("0").equals(responseEntity.get("resultCode").toString()) ) {
				desktopResponse = (Map<String, Object>) responseEntity.get("resultData");
			}		
		} catch (RestClientException e) {
			LOG.error("fail to server request for desktop status", e);
		}

		if ( desktopResponse == null ) return false;

		boolean isOK = true;
		String checkedKey = null;
		Object checkedValue  = null;
												
		// Each key present in the response is checked, and any mismatch marks the desktop
		// unusable, e.g. powerState 0 or a status other than ACTIVE; keys absent from the response
		// are not checked, and only the last failing key is kept for the log.
		for(String key : desktopResponse.keySet()) {
			switch (key){
            	case "sessionConnected":  
            		if ((Boolean)desktopResponse.get(key)) {
            			isOK = false;
            			checkedKey = key;
            			checkedValue = desktopResponse.get(key);
            		}
            		break;
            	case "agentState": 
            		if (!"0".equalsIgnoreCase((String)desktopResponse.get(key))) {
            			isOK = false;
            			checkedKey = key;
            			checkedValue = desktopResponse.get(key);
            		}
            		break;
            	case "desktopCurrentState": 
            		if ( !"ready".equalsIgnoreCase((String)desktopResponse.get(key))) {
            			isOK = false;
            			checkedKey = key;
            			checkedValue = desktopResponse.get(key);
            		}
            		break;
            	case "powerState" : 
            		if (!"1".equalsIgnoreCase((String)desktopResponse.get(key))) {
            			isOK = false;
            			checkedKey = key;
            			checkedValue = desktopResponse.get(key);
            		}
            		break;
            	case "status" : 
            		if (!"ACTIVE".equalsIgnoreCase((String)desktopResponse.get(key))) {
            			isOK = false;
            			checkedKey = key;
            			checkedValue = desktopResponse.get(key);
            		}
            		break;
            	case "vmState" : 
            		if (!"active".equalsIgnoreCase((String)desktopResponse.get(key))) {
            			isOK = false;
            			checkedKey = key;
            			checkedValue = desktopResponse.get(key);
            		}
            		break;
            	case "spiceEndpoint" : 
                    // The SPICE endpoint is checked only when the request asks for the SPICE
                    // protocol, and then it must be present and start with spice.
                    if ("SPICE".equalsIgnoreCase(req.getProtocol()) ) {
                    	String spiceEndpoint = (String)desktopResponse.get(key);
                		if ( spiceEndpoint == null || !spiceEndpoint.startsWith("spice")) {
                			isOK = false;
                			checkedKey = key;
                			checkedValue = spiceEndpoint;
                		}
                    }
            		break;  
            }
		}
		
		if (!isOK) {
			LOG.error("invalid desktop state[{}|{}]", checkedKey, checkedValue);			
		} else {
			// Stored before the claim happens; a later successful check overwrites it, and the
			// caller clears it if no desktop is claimed.
			req.setAssignedDesktop(desktopResponse);
		}		
		return isOK;
	}
	
	protected void returnJob(ServiceJobState jobState) {
		
		// State is set inside the job's lock before notifyAll, so a thread waiting on the job sees
		// the new state when it wakes.
		synchronized (job) {									
			
			job.setState(jobState);
			LOG.debug("job.setState [{}]", job.getState());
			
			job.notifyAll();
		}
	}

	protected void returnJob(ServiceJobState jobState, String message, Exception e) {
		
		// Same hand-off as above, but also records a message and an exception, which may be null,
		// for the waiting side.
		synchronized (job) {													
			job.setState(jobState);
			LOG.debug("job.setState [{}]", job.getState());
			
			job.setMessage(message);
			
			job.setException(e);
			
			job.notifyAll();
		}
	}


}
