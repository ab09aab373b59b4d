/*
 * Runs the getFileHashForBroker select and the registFileHashForBroker insert from the
 * integrityMapper namespace. Both go through the injected MyBatis SqlSession, with each map passed
 * as the statement parameter.
 */
package com.garvolio.broker.manager.integrity.dao;

import java.util.List;
import java.util.Map;

import org.apache.ibatis.session.SqlSession;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;

@Repository
public class BrokerIntegrityDaoImpl implements BrokerIntegrityDao {

	@Autowired
	private SqlSession sqlSession;

	public List<Map<String, Object>> getFileHashForBroker(Map<String, Object> param) {
		return sqlSession.selectList("integrityMapper.getFileHashForBroker", param);
	}

	public int registFileHashForBroker(Map<String, Object> param) {
		// MyBatis insert returns the number of rows the statement affected.
		return sqlSession.insert("integrityMapper.registFileHashForBroker", param);
	}
}
