package com.garvolio.broker.user.user.service;

import java.util.Map;

import javax.servlet.http.HttpSession;

/**
 * 사용자 정보 조회/수정 Service
 *
 * @class name : com.garvolio.broker.user.user.service.UserInfoService
 */
public interface UserInfoService {
    /**
     * 현재 Access 중인 사용자의 로그인 ID 를 {@link HttpSession} 에서 반환한다.
     *
     * @param httpSession Current used {@link HttpSession}
     * @return            {@link Map} of user ID</br>
     *                    {{@code userId: 'testuner'}}
     */
    public Map<String, Object> getUserInfoAtSession(HttpSession httpSession);

    /**
     * 현재 Access 중인 사용자의 전체 세부 정보를 DB 로부터 요청 결과 형태로 반환한다
     *
     * @param param {@link Map} of user ID</br>
     *              {{@code userId: 'testuser1', ...}}
     * @return      {@link Map} of assigned user information</br>
     *              {{@code resultCode: '0', resultMessage: 'Success.',
     *              resultData: ( {userId: 'testuser1', userName: '홍길동', userTel: '1234', userCellPhone: '1234', email: 'testuser1@mail.example',
     *              portalSettingInfo: ( {portalBackgroundType: 'IMAGE', portalLanguageType: 'KOREAN', portalShowIpYn: 'Y', portalShowGridYn: 'Y'},)},
     *              accessList: ( {portalAccessIp: '0.0.0.0/0', poolId: 'pool001', powerState: 'ON', agentState: 'AVAILALBE', portalAccessType: 'INTERNAL'},)},
     *              desktopList: ( {poolName: '가상화 DESKTOP 001', poolId: 'pool001', desktopPolicyName: '[공통] 정책 101', desLastLoginTime: '0000-00-00 00:00:00'
     *              desktopPolicyId: 'policy001', flavorSpecName: '4C16GM', flavorId: 'f001'|| poolName: '가상화 DESKTOP 002', poolId: 'pool002', desLastLoginTime: '0000-00-00 00:00:00',
     *              desktopPolicyName: '[공통] 정책 001', desktopPolicyId: 'policy002', flavorSpecName: '2C8GM', flavorId: 'f002'},)},
     *              diskList: ( {diskName: '가상화 DISK 001', diskSize: 10, diskId: 'disk001', desktopPoolId: 'pool001', attached: 'Y', diskAliceYn: 'N'}, {diskName: '가상화 DISK 002', diskSize: 20,
     *              diskId: 'disk002', desktopPoolId: 'pool002', attached: 'Y', diskAliceYn: 'N'},)})}
     */
    public Map<String, Object> getUserInfoAtDB(Map<String, Object> param);

    /**
     * 현재 Access 중인 사용자의 전체 세부 정보를 DB 에서 반환된 정보와 비교한 후 정보를 갱신한다.
     *
     * @param param {@link Map} of user ID</br>
     *              {{@code userId: 'testuser1', ...}}
     * @return      {@link Map} of assigned user information</br>
     *              {{@code resultCode: '0', resultMessage: 'Success.',
     *              resultData: ( {userId: 'testuser1', userName: '홍길동', userTel: '1234', userCellPhone: '1234', email: 'testuser1@mail.example',
     *              portalSettingInfo: ( {portalBackgroundType: 'IMAGE', portalLanguageType: 'KOREAN', portalShowIpYn: 'Y', portalShowGridYn: 'Y'},)},
     *              accessList: ( {portalAccessIp: '0.0.0.0/0', poolId: 'pool001', powerState: 'ON', agentState: 'AVAILALBE', portalAccessType: 'INTERNAL'},)},
     *              desktopList: ( {poolName: '가상화 DESKTOP 001', poolId: 'pool001', desktopPolicyName: '[공통] 정책 101', desLastLoginTime: '0000-00-00 00:00:00'
     *              desktopPolicyId: 'policy001', flavorSpecName: '4C16GM', flavorId: 'f001'|| poolName: '가상화 DESKTOP 002', poolId: 'pool002', desLastLoginTime: '0000-00-00 00:00:00',
     *              desktopPolicyName: '[공통] 정책 001', desktopPolicyId: 'policy002', flavorSpecName: '2C8GM', flavorId: 'f002'},)},
     *              diskList: ( {diskName: '가상화 DISK 001', diskSize: 10, diskId: 'disk001', desktopPoolId: 'pool001', attached: 'Y', diskAliceYn: 'N'}, {diskName: '가상화 DISK 002', diskSize: 20,
     *              diskId: 'disk002', desktopPoolId: 'pool002', attached: 'Y', diskAliceYn: 'N'},)})}
     */
    public Map<String, Object> updateUserInfoAtDB(Map<String, Object> param);

    /**
     * 현재 Access 중인 사용자의 비밀번호를 수정한다.
     *
     * @param param {@link Map} of user ID, old and new password</br>
     *              {{@code userId: 'testuser1', userOldPw: '12345', userNewPw: '54321',
     *              portalSettingInfo: ( {portalBackgroundType: 'IMAGE', portalLanguageType: 'KOREAN', portalShowIpYn: 'Y', portalShowGridYn: 'Y'},)},
     *              accessList: ( {portalAccessIp: '0.0.0.0/0', poolId: 'pool001', powerState: 'ON', agentState: 'AVAILALBE', portalAccessType: 'INTERNAL'},)},
     *              desktopList: ( {poolName: '가상화 DESKTOP 001', poolId: 'pool001', desktopPolicyName: '[공통] 정책 101', desLastLoginTime: '0000-00-00 00:00:00'
     *              desktopPolicyId: 'policy001', flavorSpecName: '4C16GM', flavorId: 'f001'|| poolName: '가상화 DESKTOP 002', poolId: 'pool002', desLastLoginTime: '0000-00-00 00:00:00',
     *              desktopPolicyName: '[공통] 정책 001', desktopPolicyId: 'policy002', flavorSpecName: '2C8GM', flavorId: 'f002'},)},
     *              diskList: ( {diskName: '가상화 DISK 001', diskSize: 10, diskId: 'disk001', desktopPoolId: 'pool001', attached: 'Y', diskAliceYn: 'N'}, {diskName: '가상화 DISK 002', diskSize: 20,
     *              diskId: 'disk002', desktopPoolId: 'pool002', attached: 'Y', diskAliceYn: 'N'},)})}
     * @return      {@link Map} of assigned user information</br>
     *              {{@code resultCode: '0', resultMessage: 'Success.',
     *             resultData: (result_success=true,)}
     */
    public Map<String, Object> updateUserPassword(Map<String, Object> param);

    public Map<String, Object> getUserPolicyList(Map<String, Object> param);

    /**
     * 사용자 포털 설정 정보를 DB 로부터 요청 결과 형태로 반환한다
     *
     * @param param {@link Map} of user ID
     * @return {@link Map} of user portal setting information
     */
    public Map<String, Object> getUserPortalSettingInfo(Map<String, Object> param);

    /**
     * Parameter 를 DB 반영 후 사용자 포털 설정 정보를 DB 로부터 요청 결과 형태로 반환 (SETTING): 배경, IP 표시여부, Grid 표시여부
     */
    public Map<String, Object> updateUserPortalSettingInfo(Map<String, Object> param);

    /**
     * Parameter 를 DB 반영 후 사용자 포털 설정 정보를 DB 로부터 요청 결과 형태로 반환 (LANGUAGE): 언어
     */
    public Map<String, Object> updateUserPortalLocaleSettingInfo(Map<String, Object> param);
}
