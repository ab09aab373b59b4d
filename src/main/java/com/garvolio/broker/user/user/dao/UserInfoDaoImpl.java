package com.garvolio.broker.user.user.dao;

import java.util.Map;

import org.apache.ibatis.session.SqlSession;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;

/**
 * 사용자 정보 조회/수정 Dao 구현체
 *
 * @class name : com.garvolio.broker.user.user.dao.UserInfoDaoImpl
 */
@Repository
public class UserInfoDaoImpl implements UserInfoDao {
    /**
     * Spring injects the MyBatis session. Each statement id lives in the "userInfoMapper"
     * namespace, so a renamed mapper id fails only at runtime.
     */
    @Autowired
    private SqlSession sqlSession;

    /**
     * 사용자 세부 정보를 조회한다
     *
     * @param param {@link Map} of user ID
     * @return {@link Map} of user's detailed information
     */
    @Override
    @SuppressWarnings("unchecked")
    public Map<String, Object> getUser(Map<String, Object> param) {
        // selectOne returns null when no row matches and throws when more than one row comes back.
        // Callers treat null as "user not found".
        return (Map<String, Object>) this.sqlSession.selectOne("userInfoMapper.getUser", param);
    }

    /**
     * 사용자의 세부 정보를 수정한다
     *
     * @param param {@link Map} of user ID and edited user's detailed information
     * @return 사용자 정보 수정 결과 ({@code 1}: 수정 성공, {@code 0}: 수정 실패)
     */
    @Override
    public int updateUser(Map<String, Object> param) {
        // Returns the affected row count: 1 means one row changed, 0 means nothing matched the
        // parameters.
        return this.sqlSession.update("userInfoMapper.updateUser", param);
    }

    /**
     * 사용자의 포털 설정 정보를 수정한다
     *
     * @param param {@link Map} of user ID and edited user's portal setting information
     * @return 사용자 정보 수정 결과 ({@code 1}: 수정 성공, {@code 0}: 수정 실패)
     */
    @Override
    public int updateUserPortalSettingInfo(Map<String, Object> param) {
        return this.sqlSession.update("userInfoMapper.updateUserPortalSettingInfo", param);
    }
}
