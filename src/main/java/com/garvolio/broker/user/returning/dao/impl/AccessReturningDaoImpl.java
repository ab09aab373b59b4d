/*
 * Returns a user access by running the userReturningMapper.returnUserAccess statement through
 * SqlSession.delete with the given map, and passes back the affected-row count.
 */
package com.garvolio.broker.user.returning.dao.impl;

import com.garvolio.broker.user.returning.dao.UserResourceReturningDao;

import java.util.Map;

import org.apache.ibatis.session.SqlSession;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;

@Repository("accessReturningDao")
public class AccessReturningDaoImpl implements UserResourceReturningDao {

    @Autowired
    private SqlSession sqlSession;

    @Override
    public int returnResource(Map<String, Object> param) {
        return sqlSession.delete("userReturningMapper.returnUserAccess", param);
    }
}
