/*
 * Exposes two JSON endpoints over NodeHealthService. A POST to /health/report binds the request
 * body into a NodeHealth and passes it on to be stored. A GET to /health/getNodeHealthList returns
 * every stored entry. Both methods only delegate, and neither reads the request parameter.
 */
package com.garvolio.broker.health.control;

import com.garvolio.broker.health.service.NodeHealthService;
import com.garvolio.broker.health.vo.NodeHealth;

import java.util.List;
import java.util.Map;

import org.apache.catalina.servlet4preview.http.HttpServletRequest;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.MediaType;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RestController;

@RestController
public class NodeHealthControl {
	private static final Logger LOG = LoggerFactory.getLogger(NodeHealthControl.class);

	@Autowired
	private NodeHealthService nodeHealthService;

	/**
	 * hcvkb -> hcvkg, hcvkm, hcvku
	 */
	@RequestMapping(value = "/health/report", method = RequestMethod.POST, produces = MediaType.APPLICATION_JSON_UTF8_VALUE)
	public Map<String, Object> setNodeHealth(HttpServletRequest request, @RequestBody NodeHealth nodeHealth) {
		// Returns the service's result map as the response body. The service catches save failures
		// itself and reports them inside that map rather than throwing.
		return nodeHealthService.setNodeHealth(nodeHealth);
	}

	/**
	 * node health state list for hcvkb ui
	 */
	@RequestMapping(value = "/health/getNodeHealthList", method = RequestMethod.GET, produces = MediaType.APPLICATION_JSON_UTF8_VALUE)
	public List<NodeHealth> getNodeHealthList(HttpServletRequest request) {
		// The service returns an empty list if the lookup throws, so a failure here looks the same
		// as having no entries.
		return nodeHealthService.getNodeHealthList();
	}
}
