/*
 * Keeps node health records in one Redis hash named by KEY. Each hash field is the node type and
 * the node address joined by an underscore, and each value is a NodeHealth. Saving overwrites the
 * field for the same type and address, then reads it back. Listing scans the whole hash and keeps
 * either all entries or those matching the requested type.
 */
package com.garvolio.broker.health.repository;

import com.garvolio.broker.health.vo.NodeHealth;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.redis.core.Cursor;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.data.redis.core.ScanOptions;
import org.springframework.stereotype.Repository;

@Repository("nodeHealthRepository")
public class NodeHealthRepository {
	private static final Logger LOG = LoggerFactory.getLogger(NodeHealthRepository.class);

	private static final String KEY = "NODE_HEALTH";

	@Autowired
	private RedisTemplate<String, NodeHealth> redisNodeHealthTemplate;

	public NodeHealth saveHealth(NodeHealth nodeHealth) {
		String key = String.format("%s_%s", nodeHealth.getNodeType(), nodeHealth.getNodeIp());
		return saveHealth(key, nodeHealth);
	}

	private NodeHealth saveHealth(String key, NodeHealth nodeHealth) {
		redisNodeHealthTemplate.opsForHash().put(KEY, key, nodeHealth);
		// Returns the value as read back from the hash, not the argument that was passed in.
		return (NodeHealth) redisNodeHealthTemplate.opsForHash().get(KEY, key);
	}

	public static enum RETRIEVE_OPTION {
		ALL, HCVKB, HCVKU, HCVKG, HCVKM, DB, REDIS
	};

	public List<NodeHealth> findHealthList(RETRIEVE_OPTION option) {
		List<NodeHealth> nodeHealthList = new ArrayList<NodeHealth>();

		// scanning
		Cursor<Map.Entry<Object, Object>> cursor = redisNodeHealthTemplate.opsForHash().scan(KEY, ScanOptions.NONE);
		String key;
		NodeHealth nodeHealth;

		try {
			while (cursor.hasNext()) {
				Map.Entry<Object, Object> entry = cursor.next();
				key = (String) entry.getKey();
				nodeHealth = (NodeHealth) entry.getValue();

				// filtering
				switch (option) {
				case ALL:
					nodeHealthList.add(nodeHealth);
					break;
				default:
					// For any option other than ALL, an entry is kept only if both tests match the
					// option name. The first test uses the field text before its first underscore,
					// and the second uses the stored node type, each upper-cased before the
					// comparison. For example, field hcvku_x with node type hcvku matches option
					// HCVKU.
					if (option.name().equals(key.split("_")[0].toUpperCase())) {
						if (option.name().equals(nodeHealth.getNodeType().toUpperCase())) {
							nodeHealthList.add(nodeHealth);
						}
					}
					break;
				}
			}
		} finally {
			// Closes the scan cursor to release its resources, also when the walk fails. A close
			// failure is only printed.
			if (!cursor.isClosed()) {
				try {
					// release cursor resource
					cursor.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		// Entries come back in scan order, which Redis does not sort.
		return nodeHealthList;
	}
}
