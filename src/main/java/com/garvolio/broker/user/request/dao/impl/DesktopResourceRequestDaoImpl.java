/*
 * Backs desktop resource requests with MyBatis statements from userRequestMapper and, unlike the
 * application DAOs, implements all seven operations against the database. Update, apply and cancel
 * run three separate update statements whose ids name the progress state, so a service chooses the
 * transition by choosing the method. Each write returns the affected-row count, so 0 means no row
 * matched.
 */
package com.garvolio.broker.user.request.dao.impl;

import com.garvolio.broker.user.request.dao.UserResourceRequestDao;

import java.util.List;
import java.util.Map;

import org.apache.ibatis.session.SqlSession;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;

/**
 * The bean name distinguishes this DAO from the other UserResourceRequestDao beans when injected
 * by name.
 */
@Repository("desktopResourceRequestDao")
public class DesktopResourceRequestDaoImpl implements UserResourceRequestDao {

    @Autowired
    private SqlSession sqlSession;

    @Override
    public List<Map<String, Object>> getUserResourceRequestList(Map<String, Object> map) {
        return sqlSession.selectList("userRequestMapper.getDesktopResourceRequestList",map);
    }

    @Override
    public int updateUserResourceRequest(Map<String, Object> map) {
        return sqlSession.update("userRequestMapper.updateDesktopResourceRequestProgressState",map);
    }

    @Override
    public int applyUserResourceRequest(Map<String, Object> map) {
        // Returns the count from the apply statement; a caller checking for 1 can detect a request
        // that was missing or not updated.
        return sqlSession.update("userRequestMapper.applyDesktopResourceRequestProgressState",map);
    }

    @Override
    public int cancelUserResourceRequest(Map<String, Object> map) {
        // Cancel uses its own statement instead of update, so its parameter map needs only the
        // keys that statement reads.
        return sqlSession.update("userRequestMapper.cancelDesktopResourceRequestProgressState",map);
    }

    @Override
    public int deleteUserResourceRequest(Map<String, Object> map) {
        return sqlSession.delete("userRequestMapper.deleteDesktopResourceRequest",map);
    }

    @Override
    public int registUserResourceRequest(Map<String, Object> map) {
        return sqlSession.insert("userRequestMapper.registDesktopResourceRequest",map);
    }

    @Override
    public Map<String, Object> getUserResourceRequestOne(Map<String, Object> map) {
        // Yields null when no row matches and throws TooManyResultsException on several, so the
        // mapped query must select one request.
        return sqlSession.selectOne("userRequestMapper.getDesktopResourceRequestOne",map);
    }
}
