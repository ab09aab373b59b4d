/*
 * Returns a disk by running userReturningMapper.returnUserDisk through SqlSession.update, where
 * the access and desktop DAOs call delete. It passes back the affected-row count.
 */
package com.garvolio.broker.user.returning.dao.impl;

import com.garvolio.broker.user.returning.dao.UserResourceReturningDao;

import java.util.Map;

import org.apache.ibatis.session.SqlSession;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;

@Repository("diskReturningDao")
public class DiskReturningDaoImpl implements UserResourceReturningDao {

    @Autowired
    private SqlSession sqlSession;

    @Override
    public int returnResource(Map<String, Object> param) {
        return sqlSession.update("userReturningMapper.returnUserDisk", param);
    }
}
