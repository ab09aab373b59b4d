/*
 * Serves job log queries by passing the request map straight to the DAO, and also lists a fixed
 * set of job log codes. Both methods wrap their list in the shared result envelope with a success
 * code.
 */
package com.garvolio.broker.user.log.service;

import com.garvolio.broker.user.log.dao.LogDao;
import com.garvolio.common.custom.service.BaseUserService;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service("userLogService")
public class LogServiceImpl extends BaseUserService implements LogService {

	@Autowired
	private LogDao userLogDao;

	@Override
	public Map<String, Object> getLogList(Map<String, Object> paramMap) {
		List<Map<String, Object>> jobLogList = userLogDao.getJobLogList(paramMap);
		// No error code is chosen here, so an empty list still comes back as success.
		return super.getResultMap(jobLogList, RESULT_CODE_MAPPING.SUCCESS);
	}

	/* (non-Javadoc)
	 * @see com.garvolio.broker.user.log.service.LogService#getJobLogCodeList()
	 */
	@Override
	public Map<String, Object> getJobLogCodeList() {
		List<String> jobLogCodeList = new ArrayList<String>();

		// Codes are returned in the order they are added below, so ULOG00300 comes last.
		jobLogCodeList.add("ULOG00100");
		jobLogCodeList.add("ULOG00200");
		jobLogCodeList.add("ULOG00400");
		jobLogCodeList.add("ULOG00500");
		jobLogCodeList.add("ULOG00600");
		jobLogCodeList.add("ULOG00300");

		return super.getResultMap(jobLogCodeList, RESULT_CODE_MAPPING.SUCCESS);
	}
}
