package com.garvolio.broker.user.log.service;

import com.garvolio.broker.user.log.dao.LogDao;
import com.garvolio.common.custom.service.BaseUserService;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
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
		List<Map<String, Object>> jobLogList = mockupLog(paramMap);
		return super.getResultMap(jobLogList, RESULT_CODE_MAPPING.SUCCESS);
	}

	/**
	 * 임시
	 *
	 * @param paramMap
	 */
	private List<Map<String, Object>> mockupLog(Map<String, Object> paramMap) {
		String userId = (String) paramMap.get("userId");
		List<Map<String, Object>> mockupLogList = new ArrayList<Map<String, Object>>();

		long now = new Date().getTime();

		String[] jobNameArray 			= new String[] { "로그인", "데스크톱 사용 신청", "데스크톱 전원 컨트롤", "로그아웃", "로그인", "데스크톱 자원 변경 신청" };
		String[] jobTargetObjectArray 	= new String[] { userId, "POOL01", "VM01", userId, userId, "VM02" };
		String[] jobContentArray 		= new String[] { "로그인", "데스크톱 사용 신청", "전원 켜기", "로그아웃", "로그인", "데스크톱 자원 변경 신청" };
		long[] jobCreatedUnixTime		= new long[] { now, now, now, now, now, now };

		for (int n = 0; n < jobNameArray.length; n++) {
			Map<String, Object> log = new HashMap<String, Object>();
			log.put("jobName", jobNameArray[n]);
			log.put("jobTargetObject", jobTargetObjectArray[n]);
			log.put("jobContent", jobContentArray[n]);
			log.put("jobCreatedUnixTime", jobCreatedUnixTime[n]);
			log.put("userId", userId);

			mockupLogList.add(log);
		}
		return mockupLogList;
	}

	/* (non-Javadoc)
	 * @see com.garvolio.broker.user.log.service.LogService#getJobLogCodeList()
	 */
	@Override
	public Map<String, Object> getJobLogCodeList() {
		List<String> jobLogCodeList = new ArrayList<String>();

		jobLogCodeList.add("ULOG00100");
		jobLogCodeList.add("ULOG00200");
		jobLogCodeList.add("ULOG00400");
		jobLogCodeList.add("ULOG00500");
		jobLogCodeList.add("ULOG00600");
		jobLogCodeList.add("ULOG00300");

		return null;
	}
}
