package com.garvolio.broker.user.user.service;

import java.util.Map;

/**
 * 사용자 Access 관련 Service
 *
 * @class name : com.garvolio.broker.user.user.service.UserAccessService
 */
public interface UserAccessService {
    /**
     * 사용자에게 부여된 모든 Access 정보를 요청 결과 형태로 반환한다.
     *
     * @param param {@link Map} of user access list query parameter -</br>
     *              {{@code userId: 'testuser1', authToken: '5ff3...'}}
     * @return      {@link Map} of assigned user access list</br>
     *              {{@code resultCode: '0', resultMessage: 'Success.',
     *             resultData: (
     *             {portalAccessIp: '0.0.0.0/0', poolId: 'pool001', powerState: 'ON', agentState: 'AVAILALBE', portalAccessType: 'INTERNAL'},
     *             {portalAccessIp: '0.0.0.0/0', poolId: 'pool002', powerState: 'OFF', agentState: 'UNAVAILALBE', portalAccessType: 'INTERNAL'},)}
     */
    public Map<String, Object> getUserAssginedAccessList(Map<String, Object> param);

    public Map<String, Object> getUserAssginedAccessOne(Map<String, Object> param);
}
