package com.garvolio.broker.user.user.dao;

import java.util.Map;

/**
 * 사용자 정보 조회/수정 Dao
 *
 * @class name : com.garvolio.broker.user.user.dao.UserInfoDao
 */
public interface UserInfoDao {
    /**
     * 사용자 세부 정보를 조회한다
     *
     * @param param {@link Map} of user ID
     * @return {@link Map} of user's detailed information
     */
    public Map<String, Object> getUser(Map<String, Object> param);

    /**
     * 사용자의 세부 정보를 수정한다
     *
     * @param param {@link Map} of user ID and edited user's detailed information
     * @return 사용자 정보 수정 결과 ({@code 1}: 수정 성공, {@code 0}: 수정 실패)
     */
    public int updateUser(Map<String, Object> param);

    /**
     * 사용자의 포털 설정 정보를 수정한다
     *
     * @param param {@link Map} of user ID and edited user's portal setting information
     * @return 사용자 정보 수정 결과 ({@code 1}: 수정 성공, {@code 0}: 수정 실패)
     */
    public int updateUserPortalSettingInfo(Map<String, Object> param);
}
