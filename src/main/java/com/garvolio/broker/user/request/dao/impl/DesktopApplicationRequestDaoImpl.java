/*
 * Maps each desktop-application DAO call to a statement in the MyBatis userRequestMapper
 * namespace, passing the caller's map straight through as the statement parameter. Reads return
 * rows as column-keyed maps; writes return the affected-row count from SqlSession. Apply and
 * cancel return 0 without touching the database.
 */
package com.garvolio.broker.user.request.dao.impl;

import com.garvolio.broker.user.request.dao.DesktopApplicationRequestDao;

import java.util.List;
import java.util.Map;

import org.apache.ibatis.session.SqlSession;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;

/**
 * The explicit bean name lets callers choose this DAO among the several UserResourceRequestDao
 * implementations, which by type alone would be ambiguous.
 */
@Repository("desktopApplicationRequestDao")
public class DesktopApplicationRequestDaoImpl implements DesktopApplicationRequestDao {

    /**
     * Runs every statement below; each statement id must be declared in the userRequestMapper
     * mapping, or MyBatis throws when the method is called.
     */
    @Autowired
    private SqlSession sqlSession;

    @Override
    public List<Map<String, Object>> getUserResourceRequestList(Map<String, Object> map) {
        return sqlSession.selectList("userRequestMapper.getDesktopApplicationRequestList",map);
    }

    @Override
    public int updateUserResourceRequest(Map<String, Object> map) {
        return sqlSession.update("userRequestMapper.updateDesktopApplicationRequest",map);
    }

    @Override
    public int deleteUserResourceRequest(Map<String, Object> map) {
        return sqlSession.delete("userRequestMapper.deleteDesktopApplicationRequest",map);
    }

    @Override
    public int registUserResourceRequest(Map<String, Object> map) {
        return sqlSession.insert("userRequestMapper.registDesktopApplicationRequest",map);
    }

    @Override
    public Map<String, Object> getUserResourceRequestOne(Map<String, Object> map) {
        // selectOne returns null when no row matches and throws TooManyResultsException when more
        // than one does, so the mapped query must narrow to a single request.
        return sqlSession.selectOne("userRequestMapper.getDesktopApplicationRequestOne",map);
    }

    @Override
    public List<Map<String, Object>> getRequestableDesktopPoolList(Map<String, Object> map) {
        // selectList returns an empty list rather than null when no pool matches.
        return sqlSession.selectList("userRequestMapper.getRequestableDesktopPoolList",map);
    }

    @Override
    public int applyUserResourceRequest(Map<String, Object> map) {
        // A fixed 0 means callers always see no rows affected for apply on desktop applications.
        return 0;
    }

    @Override
    public int cancelUserResourceRequest(Map<String, Object> map) {
        return 0;
    }
}
