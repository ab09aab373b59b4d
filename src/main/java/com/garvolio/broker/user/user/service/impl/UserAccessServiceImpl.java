package com.garvolio.broker.user.user.service.impl;

import com.garvolio.broker.user.user.dao.UserInfoDao;
import com.garvolio.broker.user.user.service.UserAccessService;
import com.garvolio.common.custom.service.BaseUserService;

import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * 사용자 Access 관련 Service 구현체
 *
 * @class name : com.garvolio.broker.user.user.service.impl.UserAccessServiceImpl
 */
@Service
public class UserAccessServiceImpl extends BaseUserService implements UserAccessService {
	private static final Logger LOG = LoggerFactory.getLogger(UserAccessServiceImpl.class);

    @Autowired
    private UserInfoDao userInfoDao;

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
    @Override
    @SuppressWarnings("unchecked")
    public Map<String, Object> getUserAssginedAccessList(Map<String, Object> param) {
        // A null row is the only "user not found" signal. It maps to USER_RETRIEVE_FAIL_01 before
        // any list is read.
        Map<String, Object> userInfo = userInfoDao.getUser(param);

        LOG.info("================= [user-access-list] userInfo query ID is '{}' ? = {}", param.get("userId"));
        if (userInfo == null) {
            LOG.info("================= [user-access-list] is userInfo query success? = {}", false);

            return super.getResultMap(null, RESULT_CODE_MAPPING.USER_RETRIEVE_FAIL_01);
        }

        // The access list comes inside the user row. A missing key gives USER_RETRIEVE_FAIL_06,
        // while an empty list still returns SUCCESS with no entries.
        List<Map<String, Object>> userAccessInfoList = (List<Map<String, Object>>) userInfo.get("accessList");
        if (userAccessInfoList == null) {
            LOG.info("================= [user-access-list] is user access list query success? = {}", false);

            return super.getResultMap(null, RESULT_CODE_MAPPING.USER_RETRIEVE_FAIL_06);
        }

        LOG.info("================= [user-access-list] is user access list query success? = {}", true);

        // The list goes back exactly as the query produced it, with no copy or filtering.
        return super.getResultMap(userAccessInfoList, RESULT_CODE_MAPPING.SUCCESS);
    }

    @Override
    public Map<String, Object> getUserAssginedAccessOne(Map<String, Object> param) {
        return super.getResultOne(getUserAssginedAccessList(param), "accessId", param.get("accessId"),
                                  RESULT_CODE_MAPPING.USER_RETRIEVE_FAIL_06);
    }
}
