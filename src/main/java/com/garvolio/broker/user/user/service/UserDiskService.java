package com.garvolio.broker.user.user.service;

import java.util.Map;

/**
 * 사용자 Disk 관련 Service
 *
 * @class name : com.garvolio.broker.user.user.service.UserDiskService
 */
public interface UserDiskService {
    /**
     * 사용자에게 부여된 모든 Disk 정보를 요청 결과 형태로 반환한다
     *
     * @param param {@link Map} of user ID and token
     * @return {@link Map} of assigned user disk list
     */
    public Map<String, Object> getAssignedUserDiskList(Map<String, Object> param);

    public Map<String, Object> getAssginedUserDiskOne(Map<String, Object> param);

    /**
     * DB로부터 Desktop 에 연결할 수 있는 Disk 목록을 요청 결과 형태로 반환한다
     *
     * @param param {@link Map} of user ID and token
     * @return {@link Map} of attachable disk list
     */
    public Map<String, Object> getAttachableUserDiskList(Map<String, Object> param);

    /**
     * Disk 와 Desktop 을 Attach 한다
     *
     * @param param {@link Map} of Desktop node data
     * @return {@link Map} of disk attach result
     */
    public Map<String, Object> attachDiskToDesktop(Map<String, Object> param);

    /**
     * Disk 를 Desktop 에서 Detach 한다
     *
     * @param param {@link Map} of Desktop node data
     * @return {@link Map} of disk detach result
     */
    public Map<String, Object> detachDiskFromDesktop(Map<String, Object> param);
}
