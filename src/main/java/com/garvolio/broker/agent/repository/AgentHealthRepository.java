package com.garvolio.broker.agent.repository;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.redis.core.Cursor;
import org.springframework.data.redis.core.HashOperations;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.data.redis.core.ScanOptions;
import org.springframework.stereotype.Repository;

/**
 * Every agent health is one field of the single Redis hash AGENT_HEALTH, keyed
 * "tenant:{tenantId}_pool:{poolId}_desktop:{instanceId}".
 */
@Repository("agentHealthRepository")
public class AgentHealthRepository {

  /**
   * Using slf4j framework for logging
   */
  private static final Logger LOG = LoggerFactory.getLogger(AgentHealthRepository.class);

  @Autowired
  private RedisTemplate<String, Map<String, Object>> redisMapTemplate;
  private static final String KEY = "AGENT_HEALTH";

  /*
   * Save the health of agent to the redis hash store
   */
  public Map<String, Object> saveHealth(String tenantId, int poolId, String instanceId, Map<String, Object> health) {

    // Tenant "t1", pool 3, instance "i9" gives "tenant:t1_pool:3_desktop:i9"; every method here
    // must build this exact format.
    String key = String.format("tenant:%s_pool:%d_desktop:%s", tenantId, poolId, instanceId);

    return saveHealth(key, health);
  } // saveHealth

  /*
   * Save the health of agent to the redis hash store with the specific key
   */
  public Map<String, Object> saveHealth(String key, Map<String, Object> health) {

    redisMapTemplate.opsForHash().put(KEY, key, health);

    // Returns the value as read back from Redis after the put, not the argument passed in.
    return (Map<String, Object>) redisMapTemplate.opsForHash().get(KEY, key);
  } // saveHealth

  public Map<String, Object> findHealthByKey(String key) {

    Map<String, Object> health = (Map<String, Object>) redisMapTemplate.opsForHash().get(KEY, key);

    return health;
  } // findHealthByKey

  public Map<String, Object> findHealthByKey(String tenantId, int poolId, String instanceId) {
    String key = String.format("tenant:%s_pool:%d_desktop:%s", tenantId, poolId, instanceId);

    return findHealthByKey(key);
  } // findHealthByKey

  /**
   * Matching is by key prefix up to the "_", so tenant "t1" does not match keys of tenant "t10".
   */
  public List<Map<String, Object>> findHealthListByTenantId(String tenantId) {
    // matches every key starting with this fragment
    String keyPattern = String.format("tenant:%s_", tenantId);

    return findHealthList(keyPattern);
  } // findHealthListByTenantId

  /**
   * Pool 3 gives "tenant:t1_pool:3_", which keys for pool 30 do not start with.
   */
  public List<Map<String, Object>> findHealthListByTenantIdWithPoolId(String tenantId, int poolId) {
    // matches every key starting with this fragment
    String keyPattern = String.format("tenant:%s_pool:%d_", tenantId, poolId);

    return findHealthList(keyPattern);
  } // findHealthListByTenantIdWithPoolId

  public List<Map<String, Object>> findHealthList(String keyPattern) {
    List<Map<String, Object>> tenantHealthList = new ArrayList<Map<String, Object>>();
    // Walks every field of the hash; filtering happens here in Java with startsWith, not as a Redis
    // MATCH pattern.
    Cursor<Map.Entry<Object, Object>> cursor = redisMapTemplate.opsForHash().scan(KEY, ScanOptions.NONE);

    try {
      while (cursor.hasNext()) {

        Map.Entry<Object, Object> entry = cursor.next();
        // Field names are cast to String, so the template's hash key serializer must yield strings.
        if (((String) entry.getKey()).startsWith(keyPattern)) {
          Map<String, Object> map = new HashMap<String, Object>();
          // Each list element is a one-entry map from the full field key to its stored health.
          map.put(entry.getKey().toString(), entry.getValue());

          tenantHealthList.add(map);
        }
      } // each resource
    } finally {
      // Closing releases the connection the scan held, also when the walk fails.
      if (!cursor.isClosed()) {
        try {
          cursor.close();
        } catch (IOException e) {
          e.printStackTrace();
        }
      }
    }

    return tenantHealthList;
  } // findHealthList

  /*
   * Delete a specific health by key from the redis store
   */
  public boolean delete(String key) {
    boolean isDeleted = false;

    // Success is judged by checking afterwards, so deleting a key that was never stored also
    // returns true.
    redisMapTemplate.opsForHash().delete(KEY, key);
    boolean hasKey = redisMapTemplate.opsForHash().hasKey(KEY, key);

    if (!hasKey) {
      isDeleted = true;
    }

    return isDeleted;
  } // delete

  public boolean deleteHealth(String tenantId, int poolId, String instanceId) {
    String key = String.format("tenant:%s_pool:%d_desktop:%s", tenantId, poolId, instanceId);

    return delete(key);
  } // deleteHealth
  
  /**
   * Update the stored health in redis with selected fields of the desktop, agent health and
   * instance maps.
   * 
   * @param tenantId the tenant of the desktop
   * @param poolId the pool of the desktop
   * @param instanceId the desktop instance id
   * @param desktop desktop fields, may be null
   * @param agentHealth agent fields, may be null
   * @param instance instance fields, may be null
   * @return Map<String, Object> the updated resource
   */
  public Map<String, Object> updateHealth(String tenantId, int poolId, String instanceId, Map<String, Object> desktop, Map<String, Object> agentHealth, Map<String, Object> instance) {
    // Only the listed fields of each map are copied, and a null map adds nothing. Fields left out
    // keep their stored values.
    String key = String.format("tenant:%s_pool:%d_desktop:%s", tenantId, poolId, instanceId);
    HashOperations<String, String, Object> hashOps = redisMapTemplate.opsForHash();

    /*
     * searching required fields for desktopstatus and make json object which will be stored.
     */
    Map<String, Object> updatedHealth = new HashMap<String, Object>();

    Iterator<Map.Entry<String, Object>> ir = null;
    if (desktop != null) {
      ir = desktop.entrySet().iterator();

      while (ir.hasNext()) {
        Map.Entry<String, Object> entry = ir.next();
        switch (entry.getKey()) {
          case "desktopId":
          case "desktopName":
          case "instanceId":
          case "desktopCurrentState":
          case "ipAddress":
          case "reportedDt":
          case "nodeVersion":
            updatedHealth.put(entry.getKey(), entry.getValue());
            break;
          default:
            break;
        }
      } // while
    } else {
      desktop = new HashMap<String, Object>();
    }

    LOG.debug("`e` updateHealth -> destop.updatedHealth = {}", updatedHealth);

    /*
     * searching required fields for agentstatus and make json object which will be stored.
     */
    if (agentHealth != null) {
      ir = agentHealth.entrySet().iterator();
      while (ir.hasNext()) {
        Map.Entry<String, Object> entry = ir.next();
        switch (entry.getKey()) {
          case "sessionClientIP":
          case "sessionConnected":
          case "sessionLastHeartbeatDt":
          case "userId":
          case "agentState":
          updatedHealth.put(entry.getKey(), entry.getValue());
          break;
          default:
            break;
        }
      } // while
    } else {
      agentHealth = new HashMap<String, Object>();
    }

    LOG.debug("`e` updateHealth -> agent.updateHealth = {}", updatedHealth);

    /*
     * searching required fields for instance and make json object which will be stored.
     */
    if (instance != null) {
      ir = instance.entrySet().iterator();
      while (ir.hasNext()) {
        Map.Entry<String, Object> entry = ir.next();
        switch (entry.getKey()) {
          case "status":
          case "vmState":
          case "powerState":
          case "taskState":
          case "internalIpAddress":
          case "macAddress":
          case "spiceEndpoint":
          updatedHealth.put(entry.getKey(), entry.getValue());
          break;
          default:
            break;
        }
      } // while
    } else {
      instance = new HashMap<String, Object>();
    }

    LOG.debug("`e` updateHealth -> instance.updateHealth = {}", updatedHealth);

    // Without an entry under this key there is nothing to update, and null comes back.
    Map<String, Object> currentHealth = (Map<String, Object>) hashOps.get(KEY, key);
    LOG.debug("`e` updateHealth -> BEFORE UPDATE HEALTH = {}", currentHealth);
    if (currentHealth == null) {
      return null;
    }

    /*
     * Updating healths of resource by putting all entries of updated resource to the current
     * existing resource
     */
    currentHealth.putAll(updatedHealth);
    LOG.debug("`e` updateHealth -> AFTER UPDATE HEALTH = {}", currentHealth);
    // The merged map replaces the whole stored value, so the merge is a read-then-write of the
    // full entry.
    hashOps.put(KEY, key, currentHealth);

    /*
     * return the updated resource
     */
    return (Map<String, Object>) redisMapTemplate.opsForHash().get(KEY, key);
  } // updateHealth

  public boolean isExisted(String tenantId, int poolId, String instanceId) {
    String key = String.format("tenant:%s_pool:%d_desktop:%s", tenantId, poolId, instanceId);

    return isExisted(key);
  } // isExisted
  
  /**
   * Checks only the field inside AGENT_HEALTH, not a top-level Redis key.
   */
  public boolean isExisted(String key) {
    HashOperations<String, String, Object> hashOps = redisMapTemplate.opsForHash();

    return hashOps.hasKey(KEY, key);
  } // isExisted
}
