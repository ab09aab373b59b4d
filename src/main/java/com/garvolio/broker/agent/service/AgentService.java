package com.garvolio.broker.agent.service;

import java.util.Map;

/**
 * Interfaces for agent service
 *
 */
public interface AgentService {
  /**
   * 
   * This function is used to join an agent to our system, also to initialize health for an
   * agent
   * 
   * @param agent - the agent which is joined to this system
   * @return the result as a Map Object
   */
  public Map<String, Object> initializeJoinedAgent(Map<String, Object> agent);
  /**
   * 
   * This function is used to process a new health coming from an agent
   * 
   * @param health - the new health for the agent
   * @param agentId - the id of the agent
   * @return the result as a Map Object
   */
  public Map<String, Object> reportHealthForAgent(Map<String, Object> health, String agentId);

   /**
   * 
   * This function is used to process the `control` sending from a client
   * 
   * @param control - the control request
   * @return the result as a Map Object
   */
  public Map<String, Object> controlHealthForAgent(Map<String, Object> control);

   /**
   * 
   * This function is used to re-registrate an agent
   * 
   * @param agent - the re-registrated agent
   * @return the result as a Map Object
   */
  public Map<String, Object> reregistrateAgent(Map<String, Object> agent);

  /** 
  * This function is used to clear the sessions of an agent
  * 
  * @param agent - the agent
  * @return a JSON object contains the result
  */
  public Map<String,Object> clearSessionOfAgent(Map<String,Object> agent);

   /** 
  * This function is used to check the integrity of an agent
  * 
  * @param agent - the agent
  * @return a JSON object contains the result
  */
  public Map<String,Object> checkIntegrityOfAgent(Map<String,Object> agent);

  /**
  * This function is used to join a desktop to the Active Directory domain
  * @param desktop - the desktop to join
  * @return a JSON object contains the result
  */
  public Map<String,Object> joinDesktopToActiveDirectory(Map<String,Object> desktop);

  /**
  * Clears a node session in the stored health of a desktop
  */
  public Map<String,Object> clearNodeSessionInHealth(String tenantId, int poolId, String desktopId, String username, int timeoutSec);
}
