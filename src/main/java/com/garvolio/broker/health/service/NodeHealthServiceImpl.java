/*
 * Stores node health reports through NodeHealthRepository and, once a minute, also writes a record
 * for the node this code runs on. Incoming reports are saved as given and wrapped into a result
 * map by BaseService helpers, and a failure goes into that map instead of propagating. Listing
 * asks the repository for all entries and falls back to an empty list on any exception.
 */
package com.garvolio.broker.health.service;

import com.garvolio.broker.health.repository.NodeHealthRepository;
import com.garvolio.broker.health.vo.NodeHealth;
import com.garvolio.common.custom.service.BaseService;
import com.garvolio.common.network.NetworkUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.PropertySource;
import org.springframework.core.env.Environment;
import org.springframework.scheduling.annotation.EnableScheduling;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Service;

/**
 * version comes from properties/version.properties through this property source, while env
 * supplies server.port for the address in the self record.
 */
@PropertySource("properties/version.properties")
@EnableScheduling
@Service("nodeHealthService")
public class NodeHealthServiceImpl extends BaseService implements NodeHealthService {
	private static final Logger LOG = LoggerFactory.getLogger(NodeHealthServiceImpl.class);

	@Autowired
	private NodeHealthRepository nodeHealthRepository;

	@Value("${hcvkb.version}")
	private String version;

	@Autowired
	private Environment env;

	public static enum HEALTH_STATE_TYPE {

		/**
		 * OK carries code 0 and FAIL carries code -1. Only the name OK is used below, where it is
		 * stored as the node state.
		 */
		OK("OK", 0), FAIL("FAIL", -1);

		private String type;
		private int code;

		private HEALTH_STATE_TYPE(String type, int code) {
			this.type = type;
			this.code = code;
		}

		public String value() {
			return type;
		}

		public int code() {
			return code;
		}
	};

	/**
	 * set nodeHealth information to redis (from other modules)
	 */
	@Override
	public Map<String, Object> setNodeHealth(NodeHealth nodeHealth) {
		try {
			NodeHealth saved = nodeHealthRepository.saveHealth(nodeHealth);
			return getResultMap(saved, RESULT_CODE_MAPPING.Node_Health);
		} catch (Exception e) {
			return getResultMap(null, RESULT_CODE_MAPPING.Node_Health, e);
		}
	}

	/**
	 * The cron fields are second, minute, hour, day, month and weekday, so this fires at second 0
	 * of every minute. The self record uses HCVKB as both type and name with a host:port address,
	 * so each run overwrites the same hash field.
	 */
	@Scheduled(cron = "0 */1 * * * *")
	private void setNodeHealthOfHCVKB() {
		NodeHealth hcVKB = new NodeHealth();
		hcVKB.setLastCheckDt(System.currentTimeMillis());
		hcVKB.setNodeIp(String.format("%s:%s", NetworkUtil.getLocalServerIp(), env.getProperty("server.port")));
		hcVKB.setNodeType(NodeHealthRepository.RETRIEVE_OPTION.HCVKB.name());
		hcVKB.setNodeName(NodeHealthRepository.RETRIEVE_OPTION.HCVKB.name());
		hcVKB.setNodeVersion(version);
		hcVKB.setNodeState(HEALTH_STATE_TYPE.OK.name());

		nodeHealthRepository.saveHealth(hcVKB);
	}

	@Override
	public List<NodeHealth> getNodeHealthList() {
		List<NodeHealth> nodeHealths = new ArrayList<>();
		try {
			nodeHealths = nodeHealthRepository.findHealthList(NodeHealthRepository.RETRIEVE_OPTION.ALL);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return nodeHealths;
	}
}
