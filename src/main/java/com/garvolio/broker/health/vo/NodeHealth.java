/*
 * Bean for one node's health, bound from JSON and also stored by Java serialization. Unknown JSON
 * properties are dropped rather than rejected, so a report carrying extra fields still binds, as
 * AgentChannelTest's unknownField shows.
 */
package com.garvolio.broker.health.vo;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.Serializable;

/**
 * Health of one node, kept in the Redis hash NODE_HEALTH with Java serialization.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class NodeHealth implements Serializable {

	/**
	 * Fixed so that entries already serialized still read back after compatible field changes;
	 * changing it makes them unreadable.
	 */
	private static final long serialVersionUID = 1L;

	private String nodeType;
	private String nodeName;
	private String nodeIp;
	private String nodeVersion;
	private String nodeState;
	/**
	 * A primitive, so a report without lastCheckDt binds as 0.
	 */
	private long lastCheckDt;

	public String getNodeType() {
		return nodeType;
	}

	public void setNodeType(String nodeType) {
		this.nodeType = nodeType;
	}

	public String getNodeName() {
		return nodeName;
	}

	public void setNodeName(String nodeName) {
		this.nodeName = nodeName;
	}

	public String getNodeIp() {
		return nodeIp;
	}

	public void setNodeIp(String nodeIp) {
		this.nodeIp = nodeIp;
	}

	public String getNodeVersion() {
		return nodeVersion;
	}

	public void setNodeVersion(String nodeVersion) {
		this.nodeVersion = nodeVersion;
	}

	public String getNodeState() {
		return nodeState;
	}

	public void setNodeState(String nodeState) {
		this.nodeState = nodeState;
	}

	public long getLastCheckDt() {
		return lastCheckDt;
	}

	public void setLastCheckDt(long lastCheckDt) {
		this.lastCheckDt = lastCheckDt;
	}
}
