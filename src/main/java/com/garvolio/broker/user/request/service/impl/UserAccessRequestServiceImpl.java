/*
 * Handles a user's resource-access requests: registering one, listing them, fetching one, and
 * updating or deleting one. Every outcome is wrapped by the inherited getResultMap together with a
 * result code. Registration first resolves the user through UserInfoDao, then builds the insert
 * from that user's id and tenant plus fields in the nested requestNodeData map. Update and delete
 * both load the stored request with the same param first and proceed only while its progress state
 * equals REQUEST_RECEIPT. A DAO row count of zero or less is treated as failure.
 */
package com.garvolio.broker.user.request.service.impl;

import com.garvolio.broker.user.request.dao.UserResourceRequestDao;
import com.garvolio.broker.user.request.service.RequestProgressState;
import com.garvolio.broker.user.request.service.UserResourceRequestService;
import com.garvolio.broker.user.user.dao.UserInfoDao;
import com.garvolio.common.custom.service.BaseUserService;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Registered under the bean name "userAccessRequestService", so an injection point of the
 * interface that resolves by that name gets this implementation.
 */
@Service("userAccessRequestService")
public class UserAccessRequestServiceImpl extends BaseUserService implements UserResourceRequestService {

    private static final Logger LOG = LoggerFactory.getLogger(UserAccessRequestServiceImpl.class);

    @Autowired
    private UserResourceRequestDao userAccessRequestDao;
    @Autowired
    private UserInfoDao userInfoDao;

    @Override
    public Map<String, Object> requestUserResource(Map<String, Object> param) {
        // Only the nested "requestNodeData" map supplies request fields; the user identity comes
        // from the lookup on the whole param below.
        Map<String, Object> requestData = (Map<String, Object>) param.get("requestNodeData");

        // A null user stops the method with USER_RETRIEVE_FAIL_01 before anything is written.
        Map<String, Object> userInfo = userInfoDao.getUser(param);
        if (userInfo == null) {
            LOG.info("================= [user-access-request] is userInfo retrieve success? = {}\n", false);
            return super.getResultMap(null, RESULT_CODE_MAPPING.USER_RETRIEVE_FAIL_01);
        }

        // A fresh map limits the insert to exactly these seven keys, and it takes userId and
        // tenantId from the stored user record rather than from the client payload; any key absent
        // from requestData is inserted as null.
        Map<String, Object> queryParam = new HashMap<>();
        queryParam.put("requestUserId", userInfo.get("userId"));
        queryParam.put("requestDeviceType", requestData.get("requestDeviceType"));
        queryParam.put("requestStartIpAddress", requestData.get("requestStartIpAddress"));
        queryParam.put("requestEndIpAddress", requestData.get("requestEndIpAddress"));
        queryParam.put("requestMacAddress", requestData.get("requestMacAddress"));
        queryParam.put("requestCause", requestData.get("requestCause"));
        queryParam.put("tenantId", userInfo.get("userTenantId"));
        int queryResult = userAccessRequestDao.registUserResourceRequest(queryParam);
        // A returned count of 0 means no row was inserted, which is reported as
        // USER_REGIST_FAIL_01 with null data.
        if (queryResult <= 0) {
            LOG.info("================= [user-access-request] is request insert success? = {}\n", false);
            return super.getResultMap(null, RESULT_CODE_MAPPING.USER_REGIST_FAIL_01);
        }

        LOG.info("================= [user-access-request] is request insert success? = {}\n", true);
        return super.getResultMap(null, RESULT_CODE_MAPPING.SUCCESS);
    }

    @Override
    public Map<String, Object> getUserResourceRequestList(Map<String, Object> param) {
        // Any exception from the list query is caught here and turned into USER_RETRIEVE_FAIL_10
        // with null data, so callers never see it thrown.
        try {
            List<Map<String, Object>> userAccessRequestList = userAccessRequestDao.getUserResourceRequestList(param);
            LOG.info("================= [user-access-request-list] is request retrieve success? = {}", true);
            // An empty list is still returned with SUCCESS; only an exception yields a failure
            // code.
            return super.getResultMap(userAccessRequestList, RESULT_CODE_MAPPING.SUCCESS);
        }
        catch(Exception e) {
            LOG.info("================= [user-access-request-list] is request retrieve success? = {}", false);
            return super.getResultMap(null, RESULT_CODE_MAPPING.USER_RETRIEVE_FAIL_10);
        }
    }

    @Override
    public Map<String, Object> getRequestableUserResourceList(Map<String, Object> param) {
        return null;
    }

    @Override
    public Map<String, Object> getUserResourceRequestOne(Map<String, Object> param) {
        // A missing record yields USER_RETRIEVE_FAIL_07, the same code update and delete use for a
        // missing request.
        Map<String, Object> requestInfo = userAccessRequestDao.getUserResourceRequestOne(param);
        if (requestInfo == null) {
            LOG.info("================= [user-access-request-one] request info is not exist\n");
            return super.getResultMap(null, RESULT_CODE_MAPPING.USER_RETRIEVE_FAIL_07);
        }

        return super.getResultMap(requestInfo, RESULT_CODE_MAPPING.SUCCESS);
    }

    @Override
    public Map<String, Object> updateUserResourceRequest(Map<String, Object> param) {
        // Loads the current record first because the state check below needs its
        // requestProgressState; a missing request fails before any update is attempted.
        Map<String, Object> requestInfo = userAccessRequestDao.getUserResourceRequestOne(param);
        if (requestInfo == null) {
            LOG.info("================= [user-access-request-update] request info is not exist\n");
            return super.getResultMap(null, RESULT_CODE_MAPPING.USER_RETRIEVE_FAIL_07);
        }

        // 신청 진행 상태 확인 -> '접수' 일때만 진행 가능
        if (!RequestProgressState.REQUEST_RECEIPT.equals((String) requestInfo.get("requestProgressState"))) {
            LOG.info("================= [user-access-request-update] request progress state is not 'receipt'\n");
            return super.getResultMap(null, RESULT_CODE_MAPPING.USER_UPDATE_FAIL_09);
        }

        // The update runs only after the state check passes. Both a non-receipt state and a
        // zero-row update return USER_UPDATE_FAIL_09, so the code alone does not tell the caller
        // which one happened.
        int updateResult = userAccessRequestDao.updateUserResourceRequest(super.withRequestNodeData(param));
        if (updateResult <= 0) {
            LOG.info("================= [user-access-request-update] is request update success? = {}\n", false);
            return super.getResultMap(null, RESULT_CODE_MAPPING.USER_UPDATE_FAIL_09);
        }

        LOG.info("================= [user-access-request-update] is request update success? = {}\n", true);
        return super.getResultMap(null, RESULT_CODE_MAPPING.SUCCESS);
    }

    @Override
    public Map<String, Object> deleteUserResourceRequest(Map<String, Object> param) {
        Map<String, Object> requestInfo = userAccessRequestDao.getUserResourceRequestOne(param);
        if (requestInfo == null) {
            LOG.info("================= [user-access-request-delete] request info is not exist\n");
            return super.getResultMap(null, RESULT_CODE_MAPPING.USER_RETRIEVE_FAIL_07);
        }

        // The state is read once and reused for the log and the check. A null state fails the
        // check, because equals is called on the constant.
        String requestProgressState = (String) requestInfo.get("requestProgressState");
        LOG.info("================= [user-access-request-delete] is request progress state 'receipt'? = {}", RequestProgressState.REQUEST_RECEIPT.equals(requestProgressState));
        if (!RequestProgressState.REQUEST_RECEIPT.equals(requestProgressState)) {
            LOG.info("================= [user-access-request-delete] request progress state is not 'receipt'\n");
            return super.getResultMap(null, RESULT_CODE_MAPPING.USER_DELETE_FAIL_01);
        }

        // Unlike update, the delete gets the raw param. Zero rows deleted returns
        // USER_DELETE_FAIL_01, the same code as the state rejection above.
        int deleteResult = userAccessRequestDao.deleteUserResourceRequest(param);
        if (deleteResult <= 0) {
            LOG.info("================= [user-access-request-delete] is request delete success? = {}\n", false);
            return super.getResultMap(null, RESULT_CODE_MAPPING.USER_DELETE_FAIL_01);
        }

        LOG.info("================= [user-access-request-delete] is request delete success? = {}\n", true);
        return super.getResultMap(null, RESULT_CODE_MAPPING.SUCCESS);
    }
}
