/*
 * Implements user lookups by running named MyBatis statements of the userMapper namespace through
 * the injected SqlSession, passing the parameter map straight through.
 */
package com.garvolio.broker.client.user.dao;

import java.util.List;
import java.util.Map;

import org.apache.ibatis.session.SqlSession;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;

@Repository("clientUserDao")
public class UserDaoImpl implements UserDao {
	
	@Autowired
	private SqlSession sqlSession;
	
	@Override
	public Map<String, Object> getUser(Map<String, Object> param) {
		// selectOne yields null when no row matches and throws when more than one does.
		return sqlSession.selectOne("userMapper.getUser", param);
	}
	
	@Override
	public List<Map<String, Object>> getAccesableUserAddressList(Map<String, Object> param) {
		return sqlSession.selectList("userMapper.getAccesableUserAddressList", param);
	}

}
