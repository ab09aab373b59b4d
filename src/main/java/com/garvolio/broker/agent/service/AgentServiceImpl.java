/*
 * Connects the broker to its desktop agents: agents report health, which is merged with trimmed
 * desktop rows from DesktopDao and stored through AgentHealthRepository. The broker also pushes
 * requests to an agent by HTTP POST to an AGENT_REST_URL_PATTERN filled with the agent's IP:
 * initialization data, on-demand health pulls, integrity checks and domain joins. Node names are
 * split into tenant, pool and instance ids by extractIdsFromRequestNodeName, which decide the
 * desktop row and health record to use. For a desktop in the connected state, a report without a
 * live session clears the session and frees the desktop; any other report is stored as is. Public
 * methods catch exceptions and answer with getResultMap and a RESULT_CODE_MAPPING code rather than
 * throwing.
 */
package com.garvolio.broker.agent.service;

import com.garvolio.broker.agent.repository.AgentHealthRepository;
import com.garvolio.broker.agent.url.AGENT_REST_URL_PATTERN;
import com.garvolio.broker.client.desktop.dao.DesktopDao;
import com.garvolio.common.custom.service.BaseService;
import com.garvolio.common.encoding.service.EncodingService;
import com.garvolio.common.http.HttpClient;
import com.garvolio.common.network.NetworkUtil;
import com.garvolio.common.token.service.TokenService;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.annotation.PostConstruct;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Lazy;
import org.springframework.context.annotation.PropertySource;
import org.springframework.core.env.Environment;
import org.springframework.http.HttpMethod;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Isolation;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

@Lazy (value = true)
@Service ("agentService")
@PropertySource ("properties/version.properties")
public class AgentServiceImpl extends BaseService implements AgentService {

    private static final Logger LOG = LoggerFactory.getLogger (AgentServiceImpl.class);

    @Autowired private DesktopDao desktopDao;

    @Autowired private AgentHealthRepository agentHealthRepository;

    @Autowired private TokenService tokenService;

    @Autowired private EncodingService encodingService;

    @Autowired private Environment env;

    @Autowired private HttpClient httpClient;

    /** this service through its proxy, so that its own calls run in their transactions */
    @Lazy @Autowired private AgentService agentService;

    // Set once in initialized() after injection, then sent to agents as both the broker address
    // and the log server address.
    private String ip;

    // Kept as text and sent to agents unchanged as both brokerServerPort and logServerPort.
    @Value ("${server.port}")
    private String port;

    // Sent as requestNodeName in every request this broker builds for an agent, so it names the
    // broker, not the agent.
    @Value ("${toe.name}")
    private String toeName;

    // Sent as requestNodeVersion alongside toeName in every outgoing request.
    @Value ("${hcvkb.version}")
    private String hcvkbVersion;

    // Written as nodeVersion into every stored health record and into the nodeInfo sent at
    // initialization.
    @Value ("${hcvka.version}")
    private String hcvkaVersion;

    // Runs once after field injection, before any request method can read ip.
    @PostConstruct
    private void initialized() {
        this.ip = NetworkUtil.getLocalServerIp ();
    }

    // The token is refreshed on both the success and the failure path, so the agent gets refreshed
    // token data either way; the stored health itself is never returned.
    @Override
    public Map<String, Object> reportHealthForAgent (Map<String, Object> param, String token) {
        Map<String, Object> tokenInfo = new HashMap<> ();

        try {
            Map<String, Object> result = this.updateHealth (param);

            // A null result from updateHealth is turned into an exception so that it reaches the
            // error branch and its result code.
            if (result == null) {
                throw new Exception ("Can't find updated health of agent.");
            }

            tokenInfo = this.tokenService.refreshToken (token);

            return super.getResultMap ((Map<String, Object>) tokenInfo.get ("resultData"), RESULT_CODE_MAPPING.Agent_Health);
        } catch (Exception e) {
            tokenInfo = this.tokenService.refreshToken (token);

            return super.getResultMap ((Map<String, Object>) tokenInfo.get ("resultData"), RESULT_CODE_MAPPING.Agent_Health, e);
        }
    }

    // Stores one agent report: it splits the node name into ids, loads the desktop, trims it, then
    // either saves a new health record or passes the data to the session-aware updateNodeHealth
    // when a record already exists.
    private Map<String, Object> updateHealth (final Map<String, Object> param) throws Exception {
        LOG.debug ("`e` updateHealth -> Param = {}", param);

        Map<String, Object> health = null;

        try {
            // Taken before any lookups, so the stored reportedDt marks when the report arrived,
            // not when it was saved.
            long reportedDt = System.currentTimeMillis ();

            if (param == null) {
                throw new Exception ("Can't received new health from agent.");
            }

            String instanceId = null;
            String tenantId = null;
            int poolId = 0;

            Map<String, Object> reportedHealth = (Map<String, Object>) param.get ("requestNodeData");
            String requestNodeName = (String) param.get ("requestNodeName");

            // Index 0 holds the tenant, 1 the pool and 2 the instance; any exception from
            // splitting or from parsing the pool number is rethrown with the node name in its
            // message.
            String[] ids = null;
            try {
                ids = super.extractIdsFromRequestNodeName (requestNodeName);
                tenantId = ids[0];
                instanceId = ids[2];
                poolId = Integer.parseInt (ids[1]);
            } catch (Exception e) {
                throw new Exception (String.format ("illegal requestNodeName format: %s", requestNodeName), e);
            }

            Map<String, Object> desktop = this.desktopDao.getDesktop (tenantId, poolId, instanceId, null);
            if (desktop == null) {
                throw new Exception (String.format ("desktop not found for requestNodeName: %s", requestNodeName));
            }

            // The loop walks this copy and removes keys from desktop, which avoids modifying the
            // map it is iterating.
            Map<String, Object> temp = new HashMap<> ();
            temp.putAll (desktop);

            for (Iterator<Map.Entry<String, Object>> ir = temp.entrySet ().iterator (); ir.hasNext ();) {
                Map.Entry<String, Object> entry = ir.next ();

                // Only the seven keys named here survive; every other desktop column is dropped
                // before it reaches the health store.
                if (!("poolId".equals (entry.getKey ())) && !("desktopId".equals (entry.getKey ()))
                        && !("instanceId".equals (entry.getKey ())) && !("desktopCurrentState".equals (entry.getKey ()))
                        && !("ipAddress".equals (entry.getKey ())) && !("accessDiv".equals (entry.getKey ()))
                        && !("desktopName".equals (entry.getKey ()))) {

                    desktop.remove (entry.getKey ());
                }
            }

            // First report for this node: every field starts as an N/A placeholder, then putAll
            // lets the reported values overwrite them. For example, a report holding only
            // powerState ON is saved with powerState ON and the other placeholders left as N/A.
            if (this.agentHealthRepository.isExisted (tenantId, poolId, instanceId) == false) {
                LOG.debug ("`e` updateHealth -> agentHealth is exist? = {}", false);
                desktop.put ("status", "N/A");
                desktop.put ("powerState", "N/A");
                desktop.put ("vmState", "N/A");
                desktop.put ("reportedDt", reportedDt);
                desktop.put ("nodeVersion", this.hcvkaVersion);
                desktop.put ("internalIpAddress", "N/A");
                desktop.put ("macAddress", "N/A");
                desktop.put ("spiceEndpoint", "N/A");

                desktop.putAll (reportedHealth);

                LOG.debug ("`e` updateHealth -> save health is {}", desktop);

                health = this.agentHealthRepository.saveHealth (requestNodeName, desktop);

            } else {
                LOG.debug ("`e` updateHealth -> agentHealth is exist? = {}", true);
                LOG.debug ("`e` updateHealth -> update health is = {}", reportedHealth);
                LOG.debug ("`e` updateHealth -> update health 'repotedDt' is = {}", reportedDt);
                // An existing record goes through the session check instead of a plain save, so a
                // connected desktop whose agent reports no session is freed.
                health = this.updateNodeHealth (requestNodeName, desktop, reportedHealth, reportedDt);
            }
        } catch (Exception e) {
            // Logged and rethrown unchanged, so reportHealthForAgent turns it into its error
            // result.
            LOG.debug ("{}", e.getMessage (), e);

            throw e;
        }

        return health;
    }

    // Issues a token for the joining agent and posts the broker's address, version and token to
    // it. A POST that doesn't throw counts as success, and the returned payload is sendData as
    // built here.
    @Override
    public Map<String, Object> initializeJoinedAgent (Map<String, Object> param) {
        Map<String, Object> result = new HashMap<> ();
        Map<String, Object> sendData = new HashMap<> ();
        Map<String, Object> requestNodeData = new HashMap<> ();
        // Token generation and the payload assembly below it run outside the try, so their
        // exceptions reach the caller instead of becoming an error result.
        Map<String, Object> tokenInfo = this.tokenService.generateToken (param);
        Map<String, Object> serverInfo = new HashMap<> ();
        Map<String, Object> nodeInfo = new HashMap<> ();

        sendData.put ("requestNodeName", this.toeName);
        sendData.put ("requestNodeVersion", this.hcvkbVersion);
        serverInfo.put ("brokerServerIP", this.ip);
        serverInfo.put ("brokerServerPort", this.port);
        serverInfo.put ("logServerIP", this.ip);
        serverInfo.put ("logServerPort", this.port);
        requestNodeData.put ("serverInfo", serverInfo);
        nodeInfo.put ("nodeName", param.get ("requestNodeName"));
        nodeInfo.put ("nodeVersion", this.hcvkaVersion);
        requestNodeData.put ("nodeInfo", nodeInfo);
        // Only the inner tokenInfo from the token service's resultData is forwarded to the agent.
        requestNodeData.put ("tokenInfo", ((Map<String, Object>) tokenInfo.get ("resultData")).get ("tokenInfo"));
        sendData.put ("requestNodeData", requestNodeData);

        try {
            LOG.debug ("{}", ((Map<String, Object>) param.get ("requestNodeData")).get ("ipAddress"));
            // The agent is reached at the ipAddress inside the incoming requestNodeData.
            result = this.sendInitializedInfoToAgent ((String) ((Map<String, Object>) param.get ("requestNodeData")).get ("ipAddress"), sendData);

            return super.getResultMap (sendData, RESULT_CODE_MAPPING.Agent_Initialize);
        } catch (Exception e) {
            return super.getResultMap (null, RESULT_CODE_MAPPING.Agent_Initialize, e);
        }
    }

    // Any failure of the POST is replaced by an exception naming the IP; the original cause is
    // only written to the debug log, not chained.
    private Map<String, Object> sendInitializedInfoToAgent (String ipAddress, Map<String, Object> sendData) throws Exception {
        Map<String, Object> result = new HashMap<> ();

        try {
            // The agent IP is formatted into the HCVK_A_CONTROL_01 pattern.
            String url = String.format (AGENT_REST_URL_PATTERN.HCVK_A_CONTROL_01.getUrlPattern (), ipAddress);

            LOG.debug ("URL = {}", url);

            result = this.httpClient.requestForEntity (url, sendData, HttpMethod.POST);
        } catch (Exception e) {
            LOG.debug ("{}", e.getMessage (), e);
            throw new Exception (String.format ("Can't send the initialized data to agent [%s].", ipAddress));
        }

        return result;
    }

    // Pulls health from an agent on demand, then stores it through the same session-aware path as
    // pushed reports, reloading the desktop from the database first.
    @Override
    public Map<String, Object> controlHealthForAgent (Map<String, Object> param) {
        Map<String, Object> result = new HashMap<> ();

        try {
            String ipAddress = (String) param.get ("ipAddress");

            Map<String, Object> sendData = new HashMap<> ();
            sendData.put ("requestNodeName", this.toeName);
            sendData.put ("requestNodeVersion", this.hcvkbVersion);
            // The key is present with a null value; the pull carries no data of its own.
            sendData.put ("requestNodeData", null);

            result = this.sendRequestForHealthManually (ipAddress, sendData);

            // A null reply is turned into an exception so that the caller gets the error result
            // code.
            if (result == null) {
                throw new Exception (String.format ("Can't received the health of agent manually [%s].", ipAddress));
            }

            String requestNodeName = (String) param.get ("requestNodeName");

            // Taken after the agent replies, so the stored time reflects when the pulled health
            // arrived.
            long reportedDt = System.currentTimeMillis ();
            Map<String, Object> health = this.updateNodeHealth (requestNodeName, (Map<String, Object>) result.get ("resultData"), reportedDt);

            return super.getResultMap (health, RESULT_CODE_MAPPING.Agent_Health_Control);
        } catch (Exception e) {
            return super.getResultMap (null, RESULT_CODE_MAPPING.Agent_Health_Control, e);
        }
    }

    // Loads the desktop row for the node itself (with a null userId), trims it to the same seven
    // keys as updateHealth, then hands it to the four-argument overload.
    private Map<String, Object> updateNodeHealth (String requestNodeName, Map<String, Object> reportedHealth, long reportedDt) throws Exception {
        String tenantId;
        int poolId;
        String instanceId;

        String[] ids = super.extractIdsFromRequestNodeName (requestNodeName);
        tenantId = ids[0];
        poolId = Integer.parseInt (ids[1]);
        instanceId = ids[2];

        // get desktop info from db
        Map<String,Object> desktop = desktopDao.getDesktop(tenantId,poolId,instanceId,null);

        // Unlike updateHealth, an empty row is rejected here as well as a missing one.
        if(desktop == null || desktop.isEmpty()){
            LOG.error("desktop not found for requestNodeName [{}]",requestNodeName);
            throw new Exception("desktop not found");
        }

        // iterate over a copy so keys can be removed from the desktop map
        for(String key:new HashMap<>(desktop).keySet()){
            if (!("poolId".equals (key)) && !("desktopId".equals (key))
                    && !("instanceId".equals (key)) && !("desktopCurrentState".equals (key))
                    && !("ipAddress".equals (key)) && !("accessDiv".equals (key))
                    && !("desktopName".equals (key))) {

                desktop.remove (key);
            }
        }

        return updateNodeHealth(requestNodeName,desktop,reportedHealth,reportedDt);
    }

    // Stamps reportedDt and nodeVersion into the caller's desktop map, then chooses between
    // clearing the session and storing the report. The desktop map must hold an Integer desktopId
    // and the report a Boolean sessionConnected; if either is missing, unboxing throws a
    // NullPointerException.
    private Map<String, Object> updateNodeHealth (String requestNodeName, Map<String, Object> desktop,
                                                 Map<String, Object> reportedHealth, long reportedDt) throws Exception {
        String tenantId;
        int poolId;
        String instanceId;

        String[] ids = super.extractIdsFromRequestNodeName (requestNodeName);
        tenantId = ids[0];
        poolId = Integer.parseInt (ids[1]);
        instanceId = ids[2];

        desktop.put ("reportedDt", reportedDt);
        desktop.put ("nodeVersion", this.hcvkaVersion);

        // check desktop info & reported health to check session
        String desktopCurrentState = (String) desktop.get ("desktopCurrentState");
        int desktopId = ((Integer) desktop.get ("desktopId")).intValue ();
        String ipAddress = (String) desktop.get ("ipAddress");
        String desktopName = (String) desktop.get ("desktopName");
        // read session data
        boolean sessionConnected = ((Boolean) reportedHealth.get ("sessionConnected")).booleanValue ();
        String sessionClientIP = (String) reportedHealth.get ("sessionClientIP");
        String userId = (String) reportedHealth.get ("userId");

        Map<String, Object> health = new HashMap<> ();

        // The state comparison ignores case. For example, desktopCurrentState "Connected" with
        // sessionConnected false clears the session, while true stores the report; any other state
        // always stores it.
        if ("connected".equalsIgnoreCase (desktopCurrentState)) {
            if (!sessionConnected) {
                LOG.debug ("{} CLEAR SESSION = [{}|{}|{}]", System.lineSeparator (), desktopName, instanceId, ipAddress);

                // A copy receives tenantId and userId, which the private clearNodeSessionInHealth
                // reads from the map, so desktop itself gains no extra keys.
                Map<String, Object> desktopTmp = new HashMap<> (desktop);
                desktopTmp.put ("tenantId",tenantId);
                desktopTmp.put ("userId",userId);

                // The private overload is called directly, so the REQUIRES_NEW transaction of the
                // public clearNodeSessionInHealth does not apply here.
                health = clearNodeSessionInHealth(desktopTmp);

            } else {
                LOG.debug ("{} UPDATE CONNECTED HEALTH = [{}|{}|{}]", System.lineSeparator (), desktopName, instanceId, ipAddress);

                health = this.agentHealthRepository.updateHealth (tenantId, poolId, instanceId, desktop, reportedHealth, null);
            }
        } else {
            LOG.debug ("{} UPDATE NOT CONNECTED HEALTH = [{}|{}|{}]", System.lineSeparator (), desktopName, instanceId, ipAddress);

            health = this.agentHealthRepository.updateHealth (tenantId, poolId, instanceId, desktop, reportedHealth, null);
        }
        return health;
    }

    // Same wrapping as sendInitializedInfoToAgent, but posts to the HCVK_A_CONTROL_03 pattern, and
    // the returned map is the agent's reply.
    private Map<String, Object> sendRequestForHealthManually (String ipAddress, Map<String, Object> sendData) throws Exception {
        Map<String, Object> result = new HashMap<> ();

        try {
            String url = String.format (AGENT_REST_URL_PATTERN.HCVK_A_CONTROL_03.getUrlPattern (), ipAddress);

            LOG.debug ("URL = {}", url);

            result = this.httpClient.requestForEntity (url, sendData, HttpMethod.POST);
        } catch (Exception e) {
            LOG.debug ("{}", e.getMessage (), e);
            throw new Exception (String.format ("Can't send the request for health to agent [%s].", ipAddress));
        }

        return result;
    }

    // A missing health record does not block reregistration; it is only logged, and a new token is
    // issued either way. The response payload holds just that token's tokenInfo.
    @Override
    public Map<String, Object> reregistrateAgent (Map<String, Object> param) {
        Map<String, Object> requestNodeData = new HashMap<> ();
        try {
            boolean isExisted = this.agentHealthRepository.isExisted ((String) param.get ("requestNodeName"));
            if (!isExisted) {
                LOG.debug ("[{}] is added to REDIS soon.", param.get ("requestNodeName"));
            }

            requestNodeData = new HashMap<> ();

            Map<String, Object> tokenInfo = this.tokenService.generateToken (param);
            requestNodeData.put ("tokenInfo", ((Map<String, Object>) tokenInfo.get ("resultData")).get ("tokenInfo"));
        } catch (Exception e) {
            return super.getResultMap (null, RESULT_CODE_MAPPING.Agent_Reregistration, e);
        }

        return super.getResultMap (requestNodeData, RESULT_CODE_MAPPING.Agent_Reregistration);
    }

    // Reads the session keys from requestNodeData and clears the session through the transactional
    // public overload. The result payload on success is an empty map.
    @Override
    public Map<String, Object> clearSessionOfAgent (Map<String, Object> param) {
        Map<String, Object> result = new HashMap<> ();

        try {
            String tenantId = (String) ((Map<String, Object>) param.get ("requestNodeData")).get ("tenantId");
            int poolId = 0;
            Object poolIdObj = ((Map<String, Object>) param.get ("requestNodeData")).get ("poolId");
            // poolId may come as an Integer, a Long or a numeric string, for example "7" or 7L
            // both give 7. Any other type, or null, leaves 0, and an empty string throws
            // NumberFormatException, which ends in the error result.
            if (poolIdObj instanceof Integer) {
                poolId = (Integer) ((Map<String, Object>) param.get ("requestNodeData")).get ("poolId");
            } else if (poolIdObj instanceof Long) {
                // intValue keeps only the low 32 bits, so a Long beyond the int range wraps
                // around.
                poolId = ((Long) ((Map<String, Object>) param.get ("requestNodeData")).get ("poolId")).intValue ();
            } else if (poolIdObj instanceof String) {
                poolId = Integer.parseInt ((String) ((Map<String, Object>) param.get ("requestNodeData")).get ("poolId"));
            }
            int desktopId = 0;
            Object desktopIdObj = ((Map<String, Object>) param.get ("requestNodeData")).get ("desktopId");
            if (desktopIdObj instanceof Integer) {
                desktopId = (Integer) ((Map<String, Object>) param.get ("requestNodeData")).get ("desktopId");
            } else if (desktopIdObj instanceof Long) {
                desktopId = ((Long) ((Map<String, Object>) param.get ("requestNodeData")).get ("desktopId")).intValue ();
            } else if (desktopIdObj instanceof String) {
                // An empty desktopId string is treated as absent and leaves desktopId at 0 instead
                // of failing in parseInt.
                if (!"".equals (desktopIdObj)) {
                    desktopId = Integer.parseInt ((String) ((Map<String, Object>) param.get ("requestNodeData")).get ("desktopId"));
                }
            }
            String instanceId = (String) ((Map<String, Object>) param.get ("requestNodeData")).get ("instanceId");
            String userId = (String) ((Map<String, Object>) param.get ("requestNodeData")).get ("userId");

            // A null or empty userId becomes an empty string; otherwise the value is
            // base64-decoded through encodingService.
            userId = ((userId == null || "".equals (userId)) == true ? ""
                    : this.encodingService.decode ("base64", (String) ((Map<String, Object>) param.get ("requestNodeData")).get ("userId")));

            // A failure inside arrives as an IllegalStateException and is turned into the
            // Agent_Session_Clear error result.
            this.agentService.clearNodeSessionInHealth (tenantId, poolId, instanceId, userId, desktopId);
        } catch (Exception e) {
            return super.getResultMap (null, RESULT_CODE_MAPPING.Agent_Session_Clear, e);
        }

        return super.getResultMap (result, RESULT_CODE_MAPPING.Agent_Session_Clear);
    }

    // Posts an empty request to the HCVK_A_CONTROL_02 pattern for the given IP and returns the
    // agent's resultData as the payload.
    @Override
    public Map<String, Object> checkIntegrityOfAgent (Map<String, Object> param) {
        Map<String, Object> result = new HashMap<> ();

        try {
            String ipAddress = (String) param.get ("ipAddress");

            Map<String, Object> sendData = new HashMap<> ();
            sendData.put ("requestNodeName", this.toeName);
            sendData.put ("requestNodeVersion", this.hcvkbVersion);
            sendData.put ("requestNodeData", null);

            String url = String.format (AGENT_REST_URL_PATTERN.HCVK_A_CONTROL_02.getUrlPattern (), ipAddress);

            LOG.debug ("URL = {}", url);

            LOG.debug ("SEND DATA = {}", sendData);

            result = this.httpClient.requestForEntity (url, sendData, HttpMethod.POST);
            LOG.debug ("integrity request result = {}", result);

            return super.getResultMap (result.get ("resultData"), RESULT_CODE_MAPPING.Agent_Session_Clear);

        } catch (Exception e) {
            LOG.debug ("==================== fail to agent integrity check e => {}", e);
            return super.getResultMap (null, RESULT_CODE_MAPPING.Agent_Session_Clear, e);
        }
    }

    // Sends domain join settings to the agent at requestNodeData.ipAddress: the domain name as
    // given, and the admin id and password base64-encoded through encodingService.
    @Override
    public Map<String, Object> joinDesktopToActiveDirectory (Map<String, Object> param) {
        Map<String, Object> result = new HashMap<> ();

        try {
            String ipAddress = (String) ((Map<String, Object>) param.get ("requestNodeData")).get ("ipAddress");
            String domainAdminId = (String) ((Map<String, Object>) param.get ("requestNodeData")).get ("domainAdminId");
            String domainAdminPW = (String) ((Map<String, Object>) param.get ("requestNodeData")).get ("domainAdminPW");
            String domainName = (String) ((Map<String, Object>) param.get ("requestNodeData")).get ("domainName");

            Map<String, Object> requestNodeData = new HashMap<> ();
            requestNodeData.put ("domainName", domainName);
            requestNodeData.put ("encodedDomainAdminId", this.encodingService.encode ("base64", domainAdminId));
            requestNodeData.put ("encodedDomainAdminPW", this.encodingService.encode ("base64", domainAdminPW));

            Map<String, Object> sendData = new HashMap<> ();
            sendData.put ("requestNodeName", this.toeName);
            sendData.put ("requestNodeVersion", this.hcvkbVersion);
            sendData.put ("requestNodeData", requestNodeData);

            String url = String.format (AGENT_REST_URL_PATTERN.HCVK_A_CONTROL_05.getUrlPattern (), ipAddress);

            LOG.debug ("URL = {}", url);

            result = this.httpClient.requestForEntity (url, sendData, HttpMethod.POST);
            LOG.debug ("integrity request result = {}", result);

            // Only the agent's resultData is returned; if the reply lacks that key, the payload is
            // null.
            return super.getResultMap (result.get ("resultData"), RESULT_CODE_MAPPING.Agent_DomainJoin);

        } catch (Exception e) {
            LOG.debug ("==================== fail to agent integrity check e => {}", e);
            return super.getResultMap (null, RESULT_CODE_MAPPING.Agent_DomainJoin, e);
        }
    }

    // Frees the desktop and blanks the session fields in its health record, taking every id from
    // the given map. Any failure is wrapped in an IllegalStateException. A null accessDiv is
    // handled as not shared, since the comparison starts from the literal.
    private Map<String,Object> clearNodeSessionInHealth(Map<String, Object> desktop) {
        String tenantId = (String) desktop.get ("tenantId");
        String userId = (String) desktop.get ("userId");
        int poolId = (Integer) desktop.get ("poolId");
        int desktopId = (Integer) desktop.get ("desktopId");
        String instanceId = (String) desktop.get ("instanceId");
        String accessDiv = (String)desktop.get ("accessDiv");
        Map<String,Object> health = new HashMap<> ();
        try {
            // Cleared session: empty client IP, not connected, heartbeat time 0 and empty userId.
            Map<String, Object> clearedHealth = new HashMap<> ();
            clearedHealth.put ("sessionClientIP", "");
            clearedHealth.put ("sessionConnected", false);
            clearedHealth.put ("sessionLastHeartbeatDt", 0);
            clearedHealth.put ("userId", "");

            boolean ret = false;

            // Shared desktops are released for this user; any other access type puts the desktop
            // back to the ready state.
            if ("SHARED".equals (accessDiv)) {
                ret = this.desktopDao.releaseSharedDesktop (userId, poolId, desktopId, instanceId);
            } else {
                ret = this.desktopDao.updateDesktopToReady (desktopId);
            }

            // Reloaded after the DAO change, so the health record receives the desktop columns as
            // they are after the release.
            desktop = this.desktopDao.getDesktop (tenantId, poolId, instanceId, userId);

            health = this.agentHealthRepository.updateHealth (tenantId, poolId, instanceId, desktop, clearedHealth,null);

            LOG.debug ("UPDATED HEALTH = {}", health);
        }catch(Exception e){
            LOG.debug ("{}", e.getMessage (), e);
            throw new IllegalStateException (e);
        }
        return health;
    }

    // Runs in its own transaction, suspending any caller's, and rolls back on any exception; the
    // IllegalStateException it throws is unchecked, so a failure rolls back too.
    @Override
    @Transactional (isolation = Isolation.READ_UNCOMMITTED, propagation = Propagation.REQUIRES_NEW, rollbackFor = Exception.class)
    public Map<String, Object> clearNodeSessionInHealth (String tenantId, int poolId, String instanceId, String userId, int desktopId) {
        Map<String, Object> health = new HashMap<> ();
        try {
            Map<String, Object> clearedHealth = new HashMap<> ();
            clearedHealth.put ("sessionClientIP", "");
            clearedHealth.put ("sessionConnected", false);
            clearedHealth.put ("sessionLastHeartbeatDt", 0);
            clearedHealth.put ("userId", "");

            // The row is looked up with this userId only to read accessDiv; the id used for the
            // update is the desktopId argument.
            Map<String, Object> desktop = this.desktopDao.getDesktop (tenantId, poolId, instanceId, userId);

            boolean ret = false;

            // toString requires accessDiv to be present; a missing value throws, which is wrapped
            // below and rolls the transaction back.
            if ("SHARED".equals (desktop.get ("accessDiv").toString ())) {
                ret = this.desktopDao.releaseSharedDesktop (userId, poolId, desktopId, instanceId);
            } else {
                ret = this.desktopDao.updateDesktopToReady (desktopId);
            }

            // Reloaded after the change so the health record reflects the released or ready
            // desktop.
            desktop = this.desktopDao.getDesktop (tenantId, poolId, instanceId, userId);

            health = this.agentHealthRepository.updateHealth (tenantId, poolId, instanceId, desktop, clearedHealth,null);

            LOG.debug ("UPDATED HEALTH = {}", health);

        } catch (Exception e) {
            LOG.debug ("{}", e.getMessage (), e);
            throw new IllegalStateException (e);
        }

        return health;
    }
}
