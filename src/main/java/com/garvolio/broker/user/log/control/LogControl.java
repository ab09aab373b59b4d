/*
 * Serves two GET endpoints under /user/{userId}. One returns the job log code list from
 * LogService. The other merges the request's query parameters and path variables into one map and
 * passes it to LogService.getLogList.
 */
package com.garvolio.broker.user.log.control;

import com.garvolio.broker.user.log.service.LogService;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController("userLogControl")
public class LogControl {

	private static final Logger LOG = LoggerFactory.getLogger(LogControl.class);

	@Autowired
	private LogService userLogService;

	@RequestMapping(value = "/user/{userId}/log/codes", method = RequestMethod.GET)
	public Map<String, Object> getJobLogCodeList(HttpServletRequest request) {
		return userLogService.getJobLogCodeList();
	}

	@RequestMapping(value = "/user/{userId}/logs", method = RequestMethod.GET)
	public Map<String, Object> getJobLogList(HttpServletRequest request, @RequestParam Map<String, Object> reqParam, @PathVariable Map<String, Object> pathParam) {
		LOG.info("================ [user-log-list] request = {}", reqParam);
		// Path variables are added after query parameters, so a key present in both takes the path
		// value. For example, GET /user/7/logs?userId=9&page=2 passes userId "7" and page "2".
		Map<String, Object> merged = new HashMap<String, Object>();
		merged.putAll(reqParam);
		merged.putAll(pathParam);
		LOG.info("================= [user-log-list] start = {}", merged);
		return userLogService.getLogList(merged);
	}

}
