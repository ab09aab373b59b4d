/*
 * Serves client desktop requests by joining the database's pool and desktop assignments with live
 * desktop state fetched from a manager REST service. Most public entry points read a
 * 'requestNodeData' map, decode its base64 userId and do their lookups. Every entry point returns
 * through getResultMap and attaches a tokenInfo from the token service. Dedicated desktops are
 * probed at the manager and accepted only if checkEnabledConnection passes. Shared desktops come
 * from a job submitted to the shared allocation service, which the caller waits on until it
 * finishes. getProtocol turns a protocol setting and the reported endpoints into the endpoint list
 * sent back.
 */
package com.garvolio.broker.client.desktop.service;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.garvolio.broker.agent.service.AgentService;
import com.garvolio.broker.client.desktop.dao.DesktopDao;
import com.garvolio.broker.client.desktop.url.MANAGER_REST_URL_PATTERN;
import com.garvolio.broker.client.service.DesktopAllocationRequest;
import com.garvolio.broker.client.service.SharedDesktopAllocationService;
import com.garvolio.common.custom.service.BaseService;
import com.garvolio.common.encoding.service.EncodingService;
import com.garvolio.common.http.HttpClient;
import com.garvolio.common.manager.service.ServiceJob;
import com.garvolio.common.manager.service.ServiceJobState;
import com.garvolio.common.token.service.TokenService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.PropertySource;
import org.springframework.http.HttpMethod;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Isolation;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.StringUtils;

@Service("desktopService")
@PropertySource(value = { "properties/hcvkm.properties",
		"properties/version.properties" })
public class DesktopServiceImpl extends BaseService implements DesktopService {

	private static final Logger LOG = LoggerFactory
			.getLogger(DesktopServiceImpl.class);

	@Autowired
	private EncodingService encodingService;

	@Autowired
	private SharedDesktopAllocationService sharedDesktopAllocationService;

	@Autowired
	ObjectMapper objectMapper;

	@Autowired
	private DesktopDao desktopDao;

	@Autowired
	private AgentService agentService;
	
	@Autowired
	private HttpClient httpClient;

	// Supplies the manager base address under 'hcvkm.address', the first format argument of every
	// manager URL built below.
	@Autowired
	private Properties managerProp;
	
	@Autowired
	private TokenService tokenService;
	
	@Value("${toe.name}")
	private String toeName;

	@Value("${hcvkb.version}")
	private String hcvkbVersion;

	// Returns the user's assigned pools under 'poolList', each joined with live desktop data, plus
	// a tokenInfo. A missing requestNodeData or any failure below ends in the error form of
	// getResultMap.
	@Override
	public Map<String, Object> getAssignedPoolForUser(Map<String, Object> param) {
		try {
			String tenantId = (String) ((Map<String, Object>) param
					.get("requestNodeData")).get("tenantId");
			String userId = encodingService
					.decode("base64",
							(String) ((Map<String, Object>) param
									.get("requestNodeData")).get("userId"));

			List<Map<String, Object>> assignedPoolList = this
					.combinedAssignedPoolWithHealthForUser(tenantId, userId);

			Map<String,Object> resultData = new HashMap<String,Object>();
			resultData.put("poolList", assignedPoolList);
			// generateToken is called with null and its nested resultData.tokenInfo copied; a
			// result without resultData throws here and falls into the catch.
			resultData.put("tokenInfo", ((Map<String, Object>)tokenService.generateToken(null).get("resultData")).get("tokenInfo"));

			return getResultMap(resultData, RESULT_CODE_MAPPING.Client_Pool);
		} catch (Exception e) {
			return getResultMap(null,
					RESULT_CODE_MAPPING.Client_Pool, e);
		}

	}

	// For each assigned pool, DEDICATED ones get the manager's live desktop data (POST) plus a
	// protocol list under 'desktop'; other accessDiv values keep an empty desktop map. A dedicated
	// pool is left out when the manager returns null or resultCode "1". Any exception, including a
	// non-Integer poolId failing the (int) cast, is logged at debug level and replaced by a
	// generic exception.
	private List<Map<String, Object>> combinedAssignedPoolWithHealthForUser(
			String tenantId, String userId) throws Exception {
		List<Map<String, Object>> outputPoolList = new ArrayList<Map<String, Object>>();
		try {
			List<Map<String, Object>> assignedPoolList = new ArrayList<Map<String, Object>>();
			assignedPoolList = desktopDao.getAssignedPoolListForUser(userId);
			
			for( Map<String, Object> assignedPool : assignedPoolList ) {
				int poolId = (int)assignedPool.get("poolId");
				String accessDiv = (String)assignedPool.get("accessDiv");
				String instanceId = (String)assignedPool.get("instanceId");
				Map<String, Object> desktop = new HashMap<>();
				if( "DEDICATED".equals(accessDiv) ) {
					String managerUrl = String
							.format(MANAGER_REST_URL_PATTERN.HCVK_M_B_DESKTOP_01
									.getUrlPattern(),
									managerProp.getProperty("hcvkm.address"),
									tenantId, poolId, instanceId );
					Map<String, Object> requestNodeData = new HashMap<String, Object>();
					requestNodeData.put("tenantId", tenantId);
					requestNodeData.put("poolId", poolId);
					requestNodeData.put("instanceId",instanceId);
					Map<String, Object> responseEntity = httpClient
							.requestForEntity(managerUrl, requestNodeData,
									HttpMethod.POST);	
					if( responseEntity != null ) {
						// Calling toString on resultCode means a response without that key throws,
						// which the catch turns into the generic failure.
						if( !"1".equals(responseEntity.get("resultCode").toString()) ) {
							desktop = (Map<String, Object>)responseEntity.get("resultData");
							desktop.put("protocol", this.getProtocol(poolId, (String)assignedPool.get("supportProtocols"),
									(String)desktop.get("ipAddress"),
									(String)desktop.get("spiceEndpoint")));
						} else {
							continue;
						}
					} else {
						continue;
					}
				}
				assignedPool.put("desktop", desktop);
				outputPoolList.add(assignedPool);
			}
		} catch (Exception e) {
			LOG.debug("{}", e.getMessage(), e);
			throw new Exception(
					"Can't retrieve the assigned pool for user and combine with agent health.");
		}
		return outputPoolList;
	}

	// Builds the endpoint list: "RDP" gives one RDP entry, "SPICE" one SPICE entry, any other
	// value both. The RDP entry uses the given address with port "N/A". spiceEndpoint is split
	// before the switch, so it must be non-null even for RDP, and a null supportProtocols makes
	// the switch throw.
	private List<Map<String, Object>> getProtocol(int poolId, String supportProtocols, String rdpEndpoint, String spiceEndpoint){
		List<Map<String, Object>> protocols = new ArrayList<Map<String, Object>>();
		String[] temp = spiceEndpoint.split("\\:");
		Map<String, Object> endpoint = new HashMap<String, Object>();
		
		switch (supportProtocols) {
		case "RDP":
			endpoint.put("type", supportProtocols);
			endpoint.put("ipAddress", rdpEndpoint);
			endpoint.put("port", "N/A");
			protocols.add(endpoint);
			break;

		case "SPICE":
			endpoint.put("type", supportProtocols);
			// This branch needs at least three parts; an endpoint with fewer colons throws
			// ArrayIndexOutOfBoundsException.
			endpoint.put("ipAddress", temp[1].replaceAll("\\/", ""));
            endpoint.put("port", temp[2]);
            protocols.add(endpoint);
			break;

		default://BOTH
			endpoint = new HashMap<String, Object>();
			endpoint.put("type", "RDP");
			endpoint.put("ipAddress", rdpEndpoint);
			endpoint.put("port", "N/A");
			protocols.add(endpoint);
			endpoint = new HashMap<String, Object>();
			endpoint.put("type", "SPICE");
			// With fewer than three parts, e.g. "" splitting to [""], SPICE is still listed but
			// with "N/A" host and port.
			if (temp.length > 2) {
			endpoint.put("ipAddress", temp[1].replaceAll("\\/", ""));
            endpoint.put("port", temp[2]);
			} else {
				endpoint.put("ipAddress", "N/A");
				endpoint.put("port", "N/A");
			}
            protocols.add(endpoint);
			break;
		}
		
		return protocols;
	}
	
	// SHARED goes through the allocation job, DEDICATED through a manager health check that also
	// marks the desktop connected when infoType is "connection". The result is wrapped as
	// {desktop, tokenInfo}; any other accessDiv leaves desktop empty, and a null one throws in the
	// switch and is caught.
	@Override
	public Map<String, Object> getAssignedDesktopForUserToConnect(
			Map<String, Object> param, String infoType) {
		Map<String, Object> requestNodeData = null;
		try {
			requestNodeData = (Map<String, Object>) param.get("requestNodeData");
			String tenantId = (String) requestNodeData.get("tenantId");
			
			// poolId may arrive as Integer, Long or String; Long is narrowed with intValue, so
			// 2^32+5 becomes 5, and other types or a missing key leave 0. A non-numeric String,
			// including "", throws here, whereas desktopId below keeps 0 for "".
			Integer poolId = 0;
			Object poolIdObj = requestNodeData.get("poolId");
			if( poolIdObj instanceof Integer ) {
				poolId = (Integer)poolIdObj;
			} else if( poolIdObj instanceof Long) {
				Long longValue = (Long)poolIdObj;
				poolId = longValue.intValue();
			} else if( poolIdObj instanceof String ) {
				poolId = Integer.valueOf((String)poolIdObj);
			}
			
			String accessDiv = (String) requestNodeData.get("accessDiv");
			
			Integer desktopId = 0;
			Object desktopIdObj = requestNodeData.get("desktopId");
			if( desktopIdObj instanceof Integer ) {
				desktopId = (Integer)desktopIdObj;
			} else if( desktopIdObj instanceof Long) {
				Long longValue = (Long)desktopIdObj;
				desktopId = longValue.intValue();
			} else if( desktopIdObj instanceof String && !StringUtils.isEmpty((String)desktopIdObj) ) {
				desktopId = Integer.valueOf((String)desktopIdObj);
			}
			
			String instanceId = (String) requestNodeData.get("instanceId");
			String userId = encodingService.decode("base64",
					(String) requestNodeData.get("userId"));
			String requestProtocol = (String)requestNodeData.get("requestProtocol");

			Map<String, Object> target = new HashMap<String, Object>();
			
			switch (accessDiv) {
			case "SHARED":
				target = this.getSharedDesktopForUserEx(tenantId, poolId,
						userId, requestProtocol);
				break;

			case "DEDICATED":
				target = this.getDedicatedDesktopForUser(tenantId, poolId,
						accessDiv, desktopId, instanceId, userId,
						requestNodeData, infoType, requestProtocol);
				break;
			}
			
			//request token generation
			HashMap<String, Object> desktop = new HashMap<String, Object>();
			desktop.put("desktop", target);
			desktop.put("tokenInfo", ((Map<String, Object>)tokenService.generateToken(null).get("resultData")).get("tokenInfo"));
			
			return getResultMap(desktop,
					RESULT_CODE_MAPPING.Client_Instance);
		} catch (Exception e) {
			LOG.debug("{}", e.getMessage(), e);
			return getResultMap(null,
					RESULT_CODE_MAPPING.Client_Instance, e);
		}
	}
	
	// Submits a ServiceJob to sharedDesktopAllocationService and blocks until the job reports
	// SUCCESS or ERROR. ERROR becomes an exception carrying the job's message and cause; on
	// success the assigned desktop map is copied and given a protocol list built from
	// requestProtocol.
	private Map<String, Object> getSharedDesktopForUserEx(String tenantId,
			int poolId, String userId, String requestProtocol) throws Exception {
		Map<String, Object> result = new HashMap<String, Object>();
		DesktopAllocationRequest req = new DesktopAllocationRequest();
		req.setPoolId(poolId);
		req.setTenantId(tenantId);
		req.setUserId(userId);
		req.setProtocol(requestProtocol);
		
		ServiceJob<DesktopAllocationRequest> job = new ServiceJob<>().data(req);
		sharedDesktopAllocationService.request(job);
		
		// wait needs job's monitor held; it releases it and returns on notify or spuriously, so
		// the loop re-checks the state. A job already finished does not block, and there is no
		// timeout: the thread waits until another thread notifies on job after setting one of the
		// two final states.
		synchronized (job) {
			while(job.getState() != ServiceJobState.SUCCESS &&
					job.getState() != ServiceJobState.ERROR )
				job.wait();
		}
		
		if( job.getState() == ServiceJobState.ERROR )
			throw new Exception( "fail to allocate desktop : " + job.getMessage(), job.getException());
		// just copy data.
		result.putAll( job.getData().getAssignedDesktop());
		
		//converting from endPoint.
		result.put("protocol",
				this.getProtocol(poolId, requestProtocol, (String) result.get("ipAddress"),
						(String) result.get("spiceEndpoint")));
		
		return result;
	}
	
	// Walks the pool's enabled desktops in returned order, probes at the manager each whose stored
	// state is "ready", and takes the first passing checkEnabledConnection, marking it connected.
	// synchronized runs calls on this bean one at a time. It throws when the list is empty or
	// instance is still empty; if probed candidates all failed, an empty map is returned.
	@Transactional(isolation = Isolation.SERIALIZABLE, propagation = Propagation.REQUIRED, rollbackFor = Exception.class)
	private synchronized Map<String, Object> getSharedDesktopForUser(
			String tenantId, int poolId, String accessDiv, String userId,
			Map<String, Object> requestNodeData, String requestProtocol) throws Exception {

		Map<String, Object> result = new HashMap<String, Object>();
		try {

			// 1. Check the exist desktop in pool-desktop-user.
			List<Map<String, Object>> enableDesktopList = desktopDao
					.getEnableDesktopList(poolId);

			// SHARED
			// check the enable desktops.
			// 2. get health data of agent from manager.
			// 3. if the result is ok, updated 'conn_yn'.
			// 4. combined two data(pool-desktop-user + desktop-health).

			// If the health check fails, try the next candidate.
			Map<String, Object> instance = new HashMap<>();
			if( enableDesktopList.size()>0) {
				for( Map<String, Object> enableDesktop : enableDesktopList ) {
					
					if("ready".equalsIgnoreCase((String)enableDesktop.get("desktopCurrentState"))) {
						// These puts change the caller's requestNodeData, which is posted as the
						// body; after the loop it holds the last probed desktop's ids.
						requestNodeData.put("desktopId", enableDesktop.get("desktopId"));
						requestNodeData.put("instanceId",enableDesktop.get("instanceId"));
						String url  = String
							.format(MANAGER_REST_URL_PATTERN.HCVK_M_B_DESKTOP_01
									.getUrlPattern(),
									managerProp.getProperty("hcvkm.address"),
									tenantId, poolId, (String)enableDesktop.get("instanceId"));
						Map<String,Object> responseEntity = httpClient
									.requestForEntity(url, requestNodeData,HttpMethod.POST);
						instance = (Map<String,Object>)responseEntity.get("resultData");
						boolean isEnabled = this.checkEnabledConnection(instance);
						if( isEnabled ) {
							//reuse enableDesktop
							int desktopId = 0;
							// A desktopId that is neither Integer nor String leaves 0, which is
							// then passed to updateDesktopToConnected.
							if( enableDesktop.get("desktopId") instanceof Integer )
								desktopId = (Integer)enableDesktop.get("desktopId");
							else if( enableDesktop.get("desktopId") instanceof String )
								desktopId = Integer.parseInt((String)enableDesktop.get("desktopId"));
							desktopDao.updateDesktopToConnected(desktopId);
								result.put("isEnabled",enableDesktop.get("isEnabled") );
								result.put("desktopId", instance.get("desktopId"));
								result.put("instanceId", instance.get("instanceId"));
								result.put("desktopCurrentState", instance.get("desktopCurrentState"));
								result.put("status", instance.get("status"));
								result.put("powerState", instance.get("powerState"));
								result.put("vmState", instance.get("vmState"));
								result.put("ipAddress", instance.get("ipAddress"));
								result.put("internalIpAddress", instance.get("internalIpAddress"));
								result.put("macAddress", instance.get("macAddress"));
								result.put("userId", instance.get("userId"));
								result.put("sessionClientIP", instance.get("sessionClientIP"));
								result.put("sessionConnected", instance.get("sessionConnected"));
								result.put("sessionLastHeartbeatDt", instance.get("sessionLastHeartbeatDt"));
								result.put("agentState", instance.get("agentState"));
								result.put("reportedDt", instance.get("reportedDt"));
								result.put("taskState", instance.get("taskState"));
								
								result.put("protocol", this.getProtocol(poolId, requestProtocol, (String)instance.get("ipAddress"), (String)instance.get("spiceEndpoint")));
							return result;
						}
					}
				}
			}
			
			if( enableDesktopList.size() == 0 || instance.isEmpty() ) {
				throw new Exception("[SHARED] There is any shared desktop that is enabled to connect.");
			}
		} catch (Exception e) {
			throw e;
		}

		return result;
	}

	// Returns false at the first failing key: sessionConnected must be false, agentState "0",
	// desktopCurrentState "ready", powerState "1", status "ACTIVE" and vmState "active", strings
	// compared case-insensitively. Absent keys are never checked, so an empty map passes; a null
	// sessionConnected throws on unboxing, while a null string simply fails.
	private boolean checkEnabledConnection(
			Map<String, Object> desktop) {
		boolean isEnable = true;
		
		Iterator<Map.Entry<String, Object>> iterator = desktop.entrySet().iterator();
		while( iterator.hasNext() ) {
			Map.Entry<String, Object> entry = iterator.next();
			switch (entry.getKey()) {
			case "sessionConnected":
				if( (boolean)entry.getValue() ) return false;
				break;
			case "agentState":
				if( !"0".equalsIgnoreCase((String)entry.getValue()) ) return false;
				break;
			case "desktopCurrentState":
				if( !"ready".equalsIgnoreCase((String)entry.getValue()) ) return false;
				break;
			case "powerState":
				if( !"1".equalsIgnoreCase((String)entry.getValue()) ) return false;
				break;
			case "status":
				if( !"ACTIVE".equalsIgnoreCase((String)entry.getValue()) ) return false;
				break;
			case "vmState":
				if( !"active".equalsIgnoreCase((String)entry.getValue()) ) return false;
				break;
			default:
				break;
			}
		}
		
		return isEnable;
	}

	// Looks up the user's dedicated desktop and, if its stored state is "ready", probes the
	// manager and accepts the live data through checkEnabledConnection. An empty lookup returns an
	// empty map; a stored state other than "ready" or a failed check throws. Only infoType
	// "connection" marks the desktop connected, and that (int) cast needs an Integer desktopId.
	private Map<String, Object> getDedicatedDesktopForUser(String tenantId,
			int poolId, String accessDiv, int desktopId, String instanceId,
			String userId, Map<String, Object> requestNodeData, String infoType,
			String requestProtocol) throws Exception {
		Map<String, Object> result = new HashMap<String, Object>();
		try {
			Map<String,Object> desktop = new HashMap<>();
			desktop = desktopDao.getDesktop(tenantId, poolId, instanceId, userId);
			/*
			 * An empty desktop means there is no dedicated desktop.
			 * Otherwise the agent's health is checked once more via the manager.
			 */
			Map<String,Object> instance = new HashMap<>();
			if( desktop.isEmpty() ) {
				return result;
			} else {
				if("ready".equalsIgnoreCase((String)desktop.get("desktopCurrentState")) ) {
					// As in the shared path, the caller's requestNodeData is overwritten with the
					// stored ids and posted as the body.
					requestNodeData.put("desktopId", desktop.get("desktopId"));
					requestNodeData.put("instanceId",desktop.get("instanceId"));
					String url  = String
							.format(MANAGER_REST_URL_PATTERN.HCVK_M_B_DESKTOP_01
									.getUrlPattern(),
									managerProp.getProperty("hcvkm.address"),
									tenantId, poolId, (String)desktop.get("instanceId"));
					Map<String,Object> responseEntity = httpClient
									.requestForEntity(url, requestNodeData,HttpMethod.POST);
					instance = (Map<String,Object>)responseEntity.get("resultData");
					boolean isEnabled = this.checkEnabledConnection(instance);
					if( isEnabled ) {
						if( "connection".equalsIgnoreCase(infoType) )
							desktopDao.updateDesktopToConnected((int)desktop.get("desktopId"));
						// isEnabled comes from the database row; every other field comes from the
						// manager's live data.
						result.put("isEnabled",desktop.get("isEnabled") );
						result.put("desktopId", instance.get("desktopId"));
						result.put("instanceId", instance.get("instanceId"));
						result.put("desktopCurrentState", instance.get("desktopCurrentState"));
						result.put("status", instance.get("status"));
						result.put("powerState", instance.get("powerState"));
						result.put("vmState", instance.get("vmState"));
						result.put("ipAddress", instance.get("ipAddress"));
						result.put("internalIpAddress", instance.get("internalIpAddress"));
						result.put("macAddress", instance.get("macAddress"));
						result.put("userId", instance.get("userId"));
						result.put("sessionClientIP", instance.get("sessionClientIP"));
						result.put("sessionConnected", instance.get("sessionConnected"));
						result.put("sessionLastHeartbeatDt", instance.get("sessionLastHeartbeatDt"));
						result.put("agentState", instance.get("agentState"));
						result.put("reportedDt", instance.get("reportedDt"));
						result.put("taskState", instance.get("taskState"));
						result.put("protocol", this.getProtocol(poolId, requestProtocol, (String)instance.get("ipAddress"),(String)instance.get("spiceEndpoint")));
					} else {
						throw new Exception( String.format("[DEDICATED] There is no enabled desktop to connect. The [%s] is not enabled.", (String)desktop.get("instanceId")));
					}
				} else {
					throw new Exception( String.format("[DEDICATED] There is no desktop to connect. The [%s] is empty.", "desktop"));
				}
				

			}

		} catch (Exception e) {
			LOG.debug("{}", e.getMessage(), e);
			throw e;
		}
		return result;
	}

	// Reads ids with direct (int) casts, so poolId and desktopId must be Integer here, and takes
	// the protocol from 'protocol' rather than 'requestProtocol'. tokenInfo goes into the desktop
	// map itself instead of beside it.
	@Override
	public Map<String, Object> getAssignedDesktopForUserOnlyInfo(
			Map<String, Object> param, String infoType) {
		try {
			String tenantId = (String) ((Map<String, Object>) param
					.get("requestNodeData")).get("tenantId");
			int poolId = (int) ((Map<String, Object>) param
					.get("requestNodeData")).get("poolId");
			String accessDiv = (String) ((Map<String, Object>) param
					.get("requestNodeData")).get("accessDiv");
			int desktopId = (int) ((Map<String, Object>) param
					.get("requestNodeData")).get("desktopId");
			String instanceId = (String) ((Map<String, Object>) param
					.get("requestNodeData")).get("instanceId");
			String userId = encodingService
					.decode("base64",
							(String) ((Map<String, Object>) param
									.get("requestNodeData")).get("userId"));
			String protocol = (String)((Map<String, Object>) param
					.get("requestNodeData")).get("protocol");

			Map<String, Object> desktop = new HashMap<String, Object>();
			
			switch (accessDiv) {
			case "SHARED":
				// info lookup for shared desktops is not supported.
				desktop = null;
				break;

			case "DEDICATED":
				desktop = this.getDedicatedDesktopForUser(tenantId, poolId,
						accessDiv, desktopId, instanceId, userId, (Map<String, Object>)param.get("requestNodeData"), infoType, protocol);
				break;
			}
			
			//request token generation
			desktop.put("tokenInfo", ((Map<String, Object>)tokenService.generateToken(null).get("resultData")).get("tokenInfo"));
			
			return getResultMap(desktop,
					RESULT_CODE_MAPPING.Client_Instance);
		} catch (Exception e) {
			return getResultMap(null,
					RESULT_CODE_MAPPING.Client_Instance, e);
		}
	}

	// Passes requestNodeData unchanged to sendPowerControlCommand and returns {desktop,
	// tokenInfo}.
	@Override
	public Map<String, Object> controlPowerOfDesktop(
			Map<String, Object> param) {
		try {

			Map<String, Object> desktop = new HashMap<>();
			desktop.put("desktop", this.sendPowerControlCommand((Map<String, Object>)param.get("requestNodeData")));
			desktop.put("tokenInfo", ((Map<String, Object>)tokenService.generateToken(null).get("resultData")).get("tokenInfo"));

			return getResultMap(desktop, RESULT_CODE_MAPPING.Client_Instance_Power);
		} catch (Exception e) {
			return getResultMap(null, RESULT_CODE_MAPPING.Client_Instance_Power, e);
		}
	}

	// PUTs requestNodeData to the manager's second desktop URL and adds a protocol list to the
	// returned resultData. poolId must be a numeric String here: an Integer fails the String cast
	// and text fails parseInt. Failures are logged at debug level and replaced with a generic
	// exception.
	private Map<String, Object> sendPowerControlCommand(Map<String, Object> requestNodeData) throws Exception {
		try {
			Map<String, Object> desktop = new HashMap<String, Object>();
			String url = String.format(MANAGER_REST_URL_PATTERN.HCVK_M_B_DESKTOP_02.getUrlPattern(),
										managerProp.getProperty("hcvkm.address"),
										(String)requestNodeData.get("tenantId"),
										(Integer.parseInt((String)requestNodeData.get("poolId"))),
										(String)requestNodeData.get("instanceId"));
			LOG.debug("URL = {}", url);
			Map<String,Object> responseEntity = httpClient
					.requestForEntity(url, requestNodeData,HttpMethod.PUT);

			desktop = ( Map<String,Object>)responseEntity.get("resultData");
			
			// Endpoint types come from the pool's stored setting, not the request; a pool set to
			// "RDP" yields one RDP entry with port "N/A".
			String supportProtocols = desktopDao.getProtocolFromPool(Integer.parseInt((String)requestNodeData.get("poolId")));
			desktop.put("protocol", this.getProtocol(Integer.parseInt((String)requestNodeData.get("poolId")), supportProtocols,
					(String)desktop.get("ipAddress"),
					(String)desktop.get("spiceEndpoint")));
            
			return desktop;
		} catch (Exception e) {
			LOG.debug("{}", e.getMessage(), e);
			throw new Exception(
					"Can't combine the desktop info with health info.");
		}
	}

	// Posts an empty body to the manager's desktop URL, has agentService clear the session in the
	// health data, then returns the refreshed pool list as getAssignedPoolForUser does. Ids are
	// normalized as in getAssignedDesktopForUserToConnect.
	@Override
	@Transactional(isolation = Isolation.READ_UNCOMMITTED, propagation = Propagation.REQUIRED, rollbackFor = Exception.class)
	public Map<String, Object> clearSessionState(
			Map<String, Object> param) {
		Map<String, Object> requestNodeData = null;
		try {
			requestNodeData = (Map<String, Object>) param.get("requestNodeData");
			String tenantId = (String) requestNodeData.get("tenantId");

			Integer poolId = 0;
			Object poolIdObj = requestNodeData.get("poolId");
			if( poolIdObj instanceof Integer ) {
				poolId = (Integer)poolIdObj;
			} else if( poolIdObj instanceof Long) {
				Long longValue = (Long)poolIdObj;
				poolId = longValue.intValue();
			} else if( poolIdObj instanceof String) {
				poolId = Integer.valueOf((String)poolIdObj);
			}

			Integer desktopId = 0;
			Object desktopIdObj = requestNodeData.get("desktopId");
			if( desktopIdObj instanceof Integer ) {
				desktopId = (Integer)desktopIdObj;
			} else if( desktopIdObj instanceof Long ) {
				Long longValue = (Long)desktopIdObj;
				desktopId = longValue.intValue();
			} else if( desktopIdObj instanceof String && !StringUtils.isEmpty((String)desktopIdObj) ) {
				desktopId = Integer.valueOf((String)desktopIdObj);
			}

			String instanceId = (String) requestNodeData.get("instanceId");
			String userId = encodingService.decode("base64",
					(String) requestNodeData.get("userId"));

			String managerUrl = String.format(
					MANAGER_REST_URL_PATTERN.HCVK_M_B_DESKTOP_01
							.getUrlPattern(),
					managerProp.getProperty("hcvkm.address"), tenantId, poolId,
					instanceId);
			
			// The manager's response is not inspected; only an exception from this call stops the
			// steps that follow.
			httpClient.requestForEntity(managerUrl, new HashMap<String,Object>(),HttpMethod.POST);
			
			agentService.clearNodeSessionInHealth(tenantId, poolId, instanceId,
					userId, desktopId);

			List<Map<String, Object>> assignedPoolList = this
					.combinedAssignedPoolWithHealthForUser(tenantId, userId);

			Map<String,Object> resultData = new HashMap<String,Object>();
			resultData.put("poolList", assignedPoolList);
			resultData.put("tokenInfo", ((Map<String, Object>)tokenService.generateToken(null).get("resultData")).get("tokenInfo"));
			
			return getResultMap(resultData, RESULT_CODE_MAPPING.Client_Pool);
		} catch (Exception e) {
			LOG.debug("{}", e.getMessage(), e);
			return getResultMap(null, RESULT_CODE_MAPPING.Client_Pool,
					e);
		}
	}
}
