/*
 * Answers job log lookups by running a mapped MyBatis select through the injected session.
 */
package com.garvolio.broker.user.log.dao;

import java.util.List;
import java.util.Map;

import org.apache.ibatis.session.SqlSession;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;

@Repository("userLogDao")
public class LogDaoImpl implements LogDao {

	@Autowired
	private SqlSession sqlSession;

	/*
	 *  @see com.garvolio.broker.user.log.dao.LogDao#getJobLogList(java.util.Map)
	 */
	@Override
	public List<Map<String, Object>> getJobLogList(Map<String, Object> paramMap) {
		// The parameter map reaches the logMapper.getJobLogList statement unchanged, and each row
		// comes back as a column-to-value map.
		return sqlSession.selectList("logMapper.getJobLogList", paramMap);
	}

}
