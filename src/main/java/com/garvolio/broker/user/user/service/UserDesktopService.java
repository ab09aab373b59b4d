package com.garvolio.broker.user.user.service;

import java.util.Map;

/**
 * 사용자 Desktop 관련 Service
 *
 * @class name : com.garvolio.broker.user.user.service.UserDesktopService
 */
public interface UserDesktopService {
    /**
     * 사용자에게 부여된 모든 Desktop 정보를 요청 결과 형태로 반환한다.
     *
     * @param param {@link Map} of user desktop list query parameter -</br>
     *              {{@code userId: 'testuser1', authToken: '5ff3...'}}
     * @return      {@link Map} of assigned user desktop list</br>
     *              {{@code resultCode: '0', resultMessage: 'Success.',
     *             resultData: (
     *             {poolName: '가상화 DESKTOP 001', poolId: 'pool001', desktopPolicyName: '[공통] 정책 101',
     *              desktopPolicyId: 'policy001', flavorSpecName: '4C16GM', flavorId: 'f001'},
     *              {poolName: '가상화 DESKTOP 002', poolId: 'pool002', desktopPolicyName: '[공통] 정책 001',
     *              desktopPolicyId: 'policy001', flavorSpecName: '4C16GM', flavorId: 'f001'},)}
     */
    public Map<String, Object> getAssignedUserDesktopList(Map<String, Object> param);

    public Map<String, Object> getAssignedUserDesktopOne(Map<String, Object> param);

    public Map<String, Object> getDesktopPolicyList(Map<String, Object> param);

    /**
     * 사용자에게 부여된 Desktop 의 전원을 제어(시작/중지)하고 그 결과를 요청 결과 형태로 반환한다.
     *
     * @param param {@link Map} containing the manager request node data ({@code requestNodeData})
     * @return      {@link Map} of desktop power control result
     */
    public Map<String, Object> controlDesktopPower(Map<String, Object> param);
}
