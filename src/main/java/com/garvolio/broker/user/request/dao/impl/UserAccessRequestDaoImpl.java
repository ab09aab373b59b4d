/*
 * Maps user-access request DAO calls to userRequestMapper statements in MyBatis, passing the
 * caller's map unchanged. Reads return column-keyed maps and writes return affected-row counts.
 * Apply and cancel return 0 without a database call.
 */
package com.garvolio.broker.user.request.dao.impl;

import com.garvolio.broker.user.request.dao.UserResourceRequestDao;

import java.util.List;
import java.util.Map;

import org.apache.ibatis.session.SqlSession;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;

/**
 * The bean name separates this DAO from the other UserResourceRequestDao beans for by-name
 * injection.
 */
@Repository("userAccessRequestDao")
public class UserAccessRequestDaoImpl implements UserResourceRequestDao {

    @Autowired
    private SqlSession sqlSession;

    @Override
    public List<Map<String, Object>> getUserResourceRequestList(Map<String, Object> map) {
        return sqlSession.selectList("userRequestMapper.getUserAccessRequestList",map);
    }

    @Override
    public int updateUserResourceRequest(Map<String, Object> map) {
        return sqlSession.update("userRequestMapper.updateUserAccessRequest",map);
    }

    @Override
    public int deleteUserResourceRequest(Map<String, Object> map) {
        return sqlSession.delete("userRequestMapper.deleteUserAccessRequest",map);
    }

    @Override
    public int registUserResourceRequest(Map<String, Object> map) {
        return sqlSession.insert("userRequestMapper.registUserAccessRequest",map);
    }

    @Override
    public Map<String, Object> getUserResourceRequestOne(Map<String, Object> map) {
        // Null when no access request matches; TooManyResultsException if the query yields several
        // rows.
        return sqlSession.selectOne("userRequestMapper.getUserAccessRequestOne",map);
    }

    @Override
    public int applyUserResourceRequest(Map<String, Object> map) {
        // Always 0, so an apply here reports no rows affected.
        return 0;
    }

    @Override
    public int cancelUserResourceRequest(Map<String, Object> map) {
        return 0;
    }
}
