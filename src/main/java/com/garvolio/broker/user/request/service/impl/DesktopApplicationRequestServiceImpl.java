/*
 * Handles a user's desktop-pool applications: registering a request, listing requests and
 * requestable pools, reading one request, and changing or removing it. Each public method reads
 * through the DAOs, checks the outcome, logs it and wraps either data or a result code with the
 * inherited getResultMap. Both list methods fetch the flavor catalogue from the manager REST
 * service and copy name, vCPU count, RAM and disk onto each row through one shared list-to-map
 * helper. Update and delete first reload the stored request and go on only while its progress
 * state is the receipt code.
 */
package com.garvolio.broker.user.request.service.impl;

import com.garvolio.broker.user.manager.service.ManagerRestRequestService;
import com.garvolio.broker.user.request.dao.DesktopApplicationRequestDao;
import com.garvolio.broker.user.request.service.RequestProgressState;
import com.garvolio.broker.user.request.service.UserResourceRequestService;
import com.garvolio.broker.user.user.dao.UserInfoDao;
import com.garvolio.common.custom.request.ProgressState;
import com.garvolio.common.custom.service.BaseUserService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service("desktopApplicationRequestService")
public class DesktopApplicationRequestServiceImpl extends BaseUserService implements UserResourceRequestService {

    private static final Logger LOG = LoggerFactory.getLogger(DesktopApplicationRequestServiceImpl.class);

    /**
     * Reads, inserts, updates and deletes request rows, and lists the pools a tenant may request.
     */
    @Autowired
    private DesktopApplicationRequestDao desktopApplicationRequestDao;

    /**
     * Looks up the applicant from the incoming param; the returned map is read for userId,
     * userTenantId and desktopList.
     */
    @Autowired
    private UserInfoDao userInfoDao;

    /**
     * Source of the flavor catalogue, whose resultCode and resultData drive the spec enrichment in
     * both list methods.
     */
    @Autowired
    private ManagerRestRequestService managerRestRequestService;

    @Override
    public Map<String, Object> requestUserResource(Map<String, Object> param) {

        // The request body sits under requestNodeData, and only pool id and cause are read from
        // it; the user id and tenant come from the stored user record, not from the body.
        Map<String, Object> requestData = (Map<String, Object>) param.get("requestNodeData");

        // 신청자 정보 조회
        Map<String, Object> userInfo = userInfoDao.getUser(param);
        // Without a user row there is no user id or tenant to file the request under, so
        // registration stops with USER_RETRIEVE_FAIL_01 before any insert.
        if (userInfo == null) {
            LOG.info("================= [desktop-application-request] is userInfo retrieve success? = {}\n", false);
            return super.getResultMap(null, RESULT_CODE_MAPPING.USER_RETRIEVE_FAIL_01);
        }

        Map<String, Object> queryParam = new HashMap<>();
        queryParam.put("requestUserId", userInfo.get("userId"));
        queryParam.put("requestDesktopPoolId", requestData.get("requestDesktopPoolId"));
        queryParam.put("requestCause", requestData.get("requestCause"));
        queryParam.put("tenantId", userInfo.get("userTenantId"));

        // A row count of zero or less is treated as a failed insert and returns
        // USER_REGIST_FAIL_01.
        int queryResult = desktopApplicationRequestDao.registUserResourceRequest(queryParam);
        if (queryResult <= 0) {
            LOG.info("================= [desktop-application-request] is request insert success? = {}\n", false);
            return super.getResultMap(null, RESULT_CODE_MAPPING.USER_REGIST_FAIL_01);
        }

        LOG.info("================= [desktop-application-request] is request insert success? = {}\n", true);
        return super.getResultMap(null, RESULT_CODE_MAPPING.SUCCESS);
    }

    @Override
    public Map<String, Object> getUserResourceRequestList(Map<String, Object> param) {

        // Everything inside this try, including the flavor call and the enrichment, falls back to
        // USER_RETRIEVE_FAIL_07 on any exception.
        try {
            // 신청 목록 조회
            List<Map<String, Object>> desktopApplicationRequestList = desktopApplicationRequestDao.getUserResourceRequestList(param);
            LOG.info("================= [desktop-application-request-list] is request retrieve success? = {}", true);

            Map<String, Object> flavorRequestResult = managerRestRequestService.getFlavorList();
            // Formatting with %s turns the code into text whatever its type: an Integer 1 becomes
            // "1" and fails the check below, while a missing code becomes "null" and counts as
            // success.
            String resultCode = String.format("%s", flavorRequestResult.get("resultCode"));

            // 가상자원 사양 조회 실패
            if (resultCode.equals("1")) {
                LOG.info("================= [desktop-application-request-list] is desktop flavor spec setting success? = {}\n", false);
                return super.getResultMap(null, RESULT_CODE_MAPPING.USER_RETRIEVE_FAIL_02);
            }

            // 가상자원 사양 세팅
            setDesktopFlavorSpecForRequestList(desktopApplicationRequestList, (List<Map<String, Object>>) flavorRequestResult.get("resultData"));
            // The request rows returned below are the same list objects the DAO gave back, now
            // carrying the four added flavor fields.
            LOG.info("================= [desktop-application-request-list] is desktop flavor spec setting success? = {}\n", true);

            return super.getResultMap(desktopApplicationRequestList, RESULT_CODE_MAPPING.SUCCESS);

        } catch (Exception e) {
            LOG.info("================= [desktop-application-request-list] is request retrieve success? = {}\n", false);
            return super.getResultMap(null, RESULT_CODE_MAPPING.USER_RETRIEVE_FAIL_07);
        }
    }

    /**
     * Changes the given request rows in place, adding four flavor fields looked up by
     * requestDesktopPoolFlavorId; a null request list is left untouched.
     */
    private void setDesktopFlavorSpecForRequestList(List<Map<String, Object>> desktopApplicationRequestList, List<Map<String, Object>> flavorList) {

        // 가상자원 사양 조회 결과를 Map에 저장
        Map<String, Object> flavorSpecMap = makeFlavorSpecListToFlavorSpecMap(flavorList);

        // 신청 목록 순회 및 가상자원 정보 명시
        if (desktopApplicationRequestList != null) {
            for (Map<String, Object> requestInfo : desktopApplicationRequestList) {
                // An unknown flavor id falls back to an empty map, so the four fields are still
                // added but hold null; a row whose flavor id is absent from the catalogue gets a
                // null requestDesktopPoolFlavorName.
                Map<String, Object> flavorSpec = (Map<String, Object>) flavorSpecMap.getOrDefault(requestInfo.get("requestDesktopPoolFlavorId"), Collections.emptyMap());

                requestInfo.put("requestDesktopPoolFlavorName", flavorSpec.get("name"));
                requestInfo.put("requestDesktopPoolFlavorVCpuCount", flavorSpec.get("vcpus"));
                requestInfo.put("requestDesktopPoolFlavorVMemMb", flavorSpec.get("ram"));
                requestInfo.put("requestDesktopPoolFlavorRootDiskSizeGb", flavorSpec.get("disk"));
            }
        }
    }

    // 가상자원 사양 정보 변환 함수 (List -> Map)
    private Map<String, Object> makeFlavorSpecListToFlavorSpecMap(List<Map<String, Object>> flavorSpecList) {
        // Indexes flavors by their id so each row lookup is one map hit instead of a list scan;
        // with duplicate ids the later entry wins, and each id is cast to String.
        Map<String, Object> flavorSpecMap = new HashMap<>();

        flavorSpecList.forEach(flavorSpec -> flavorSpecMap.put((String) flavorSpec.get("id"), flavorSpec));

        return flavorSpecMap;
    }

    @Override
    public Map<String, Object> getRequestableUserResourceList(Map<String, Object> param) {
        // The user record supplies both the tenant for the pool query and the desktops the user
        // already holds.
        Map<String, Object> userInfo = userInfoDao.getUser(param);
        if (userInfo == null) {
            LOG.info("================= [desktop-application-requestable-pool] is db(getUserInfo) query success? = {}\n", false);
            return super.getResultMap(null, RESULT_CODE_MAPPING.USER_RETRIEVE_FAIL_01);
        }
        LOG.info("================= [desktop-application-requestable-pool] is db(getUserInfo) query success? = {}\n", true);

        List<Map<String, Object>> requestableDesktopPoolList;
        try {
            Map<String, Object> dbQueryParam = new HashMap<>();
            dbQueryParam.put("tenantId", userInfo.get("userTenantId"));
            // Only pools of the user's own tenant are candidates; a query exception returns
            // USER_RETRIEVE_FAIL_11.
            requestableDesktopPoolList = desktopApplicationRequestDao.getRequestableDesktopPoolList(dbQueryParam);
        } catch (Exception e) {
            LOG.info("================= [desktop-application-requestable-pool] is db(getDesktopPoolList) query success? = {}\n", false);
            return super.getResultMap(null, RESULT_CODE_MAPPING.USER_RETRIEVE_FAIL_11);
        }

        // 요청 가능 가상자원 목록에서 기존 사용 풀과 중복되는 데스크탑 풀 ID 필터링
        // 사용자 기존 VDI 사용 풀 조회 (desktops)
        List<Map<String, Object>> userDesktopList = (List<Map<String, Object>>) userInfo.get("desktopList");
        Map<String, Object> userDesktopPoolIdMap = new HashMap<>();
        // Pool ids are keyed as text so numeric and string ids compare alike, e.g. poolId 5 and
        // desktopPoolId "5" both become "5".
        userDesktopList.forEach(desktopInfo -> userDesktopPoolIdMap.put(String.format("%s", desktopInfo.get("poolId")), desktopInfo));

        // Iterates over a copy and removes from the original, because removing from the list a
        // for-each loop is walking would throw ConcurrentModificationException.
        List<Map<String, Object>> requestableDesktopPoolListIterator = new ArrayList<>(requestableDesktopPoolList);
        for (Map<String, Object> requestableDesktopPoolInfo : requestableDesktopPoolListIterator) {
            String requestableDesktopPoolId = String.format("%s", requestableDesktopPoolInfo.get("desktopPoolId"));
            if (userDesktopPoolIdMap.containsKey(requestableDesktopPoolId))
                requestableDesktopPoolList.remove(requestableDesktopPoolInfo);
        }

        // 신청 목록에 이미 신청되어있는(접수/처리중) 풀 제외
        List<Map<String, Object>> desktopApplicationRequestList = desktopApplicationRequestDao.getUserResourceRequestList(param);
        Map<String, Object> requestedDesktopPoolIdMap = new HashMap<>();
        // Only requests in receipt or processing state block a pool; a request in any other state
        // leaves its pool requestable again.
        for (Map<String, Object> requestedInfo : desktopApplicationRequestList) {
            String requestProgressState = (String) requestedInfo.get("requestProgressState");

            if (requestProgressState.equals(ProgressState.RECEIPT.code()) || requestProgressState.equals(ProgressState.PROCESSIONG.code())) {
                String requestDesktopPoolId = String.format("%s", requestedInfo.get("requestDesktopPoolId"));
                requestedDesktopPoolIdMap.put(requestDesktopPoolId, requestedInfo);
            }
        }

        // This second pass walks a fresh copy of the already filtered list, so a pool is dropped
        // if it is either in use by the user or already requested.
        List<Map<String, Object>> requestableDesktopPoolListIterator1 = new ArrayList<>(requestableDesktopPoolList);
        for (Map<String, Object> requestableDesktopPoolInfo : requestableDesktopPoolListIterator1) {
            String requestableDesktopPoolId = String.format("%s", requestableDesktopPoolInfo.get("desktopPoolId"));
            if (requestedDesktopPoolIdMap.containsKey(requestableDesktopPoolId))
                requestableDesktopPoolList.remove(requestableDesktopPoolInfo);
        }

        // The flavor lookup comes after both filters; if it fails, the filtered list is discarded
        // and USER_RETRIEVE_FAIL_02 is returned.
        Map<String, Object> flavorRequestResult = managerRestRequestService.getFlavorList();
        String resultCode = String.format("%s", flavorRequestResult.get("resultCode"));

        // 가상자원 사양 조회 실패
        if (resultCode.equals("1")) {
            LOG.info("================= [desktop-application-requestable-pool] is desktop flavor spec setting success? = {}\n", false);
            return super.getResultMap(null, RESULT_CODE_MAPPING.USER_RETRIEVE_FAIL_02);
        }

        // 가상자원 사양 세팅
        setDesktopFlavorSpecForDesktopPool(requestableDesktopPoolList, (List<Map<String, Object>>) flavorRequestResult.get("resultData"));
        LOG.info("================= [desktop-application-requestable-pool] is desktop flavor spec setting success? = {}", true);

        LOG.info("================= [desktop-application-requestable-pool] is db(getDesktopPoolList) query success? = {}\n", true);
        return super.getResultMap(requestableDesktopPoolList, RESULT_CODE_MAPPING.SUCCESS);
    }

    /**
     * Same enrichment as for request rows, but keyed by desktopPoolFlavorId and writing the
     * desktopPool-prefixed fields; a null pool list is left untouched.
     */
    private void setDesktopFlavorSpecForDesktopPool(List<Map<String, Object>> desktopPoolList, List<Map<String, Object>> flavorList) {

        // 가상자원 사양 조회 결과를 Map에 저장
        Map<String, Object> flavorSpecMap = makeFlavorSpecListToFlavorSpecMap(flavorList);

        // 풀 목록 순회 및 가상자원 정보 명시
        if (desktopPoolList != null) {
            for (Map<String, Object> desktopPoolInfo : desktopPoolList) {
                Map<String, Object> flavorSpec = (Map<String, Object>) flavorSpecMap.getOrDefault(desktopPoolInfo.get("desktopPoolFlavorId"), Collections.emptyMap());
                desktopPoolInfo.put("desktopPoolFlavorName", flavorSpec.get("name"));
                desktopPoolInfo.put("desktopPoolFlavorVCpuCount", flavorSpec.get("vcpus"));
                desktopPoolInfo.put("desktopPoolFlavorVMemMb", flavorSpec.get("ram"));
                desktopPoolInfo.put("desktopPoolFlavorRootDiskSizeGb", flavorSpec.get("disk"));
            }
        }
    }

    @Override
    public Map<String, Object> getUserResourceRequestOne(Map<String, Object> param) {
        // Returns the stored row as it is, without flavor enrichment; a missing row yields
        // USER_RETRIEVE_FAIL_07.
        Map<String, Object> requestInfo = desktopApplicationRequestDao.getUserResourceRequestOne(param);
        if (requestInfo == null) {
            LOG.info("================= [desktop-application-request-one] request info is not exist\n");
            return super.getResultMap(null, RESULT_CODE_MAPPING.USER_RETRIEVE_FAIL_07);
        }

        return super.getResultMap(requestInfo, RESULT_CODE_MAPPING.SUCCESS);
    }

    @Override
    public Map<String, Object> updateUserResourceRequest(Map<String, Object> param) {
        // The row is reloaded first so the state check below uses the stored state, not anything
        // the caller sent.
        Map<String, Object> requestInfo = desktopApplicationRequestDao.getUserResourceRequestOne(param);
        if (requestInfo == null) {
            LOG.info("================= [desktop-application-request-update] request info is not exist\n");
            return super.getResultMap(null, RESULT_CODE_MAPPING.USER_RETRIEVE_FAIL_07);
        }

        // 신청 진행 상태 확인 -> '접수' 일때만 진행 가능
        if (!RequestProgressState.REQUEST_RECEIPT.equals((String) requestInfo.get("requestProgressState"))) {
            LOG.info("================= [desktop-application-request-update] request progress state is not 'receipt'\n");
            return super.getResultMap(null, RESULT_CODE_MAPPING.USER_UPDATE_FAIL_09);
        }

        // Reached only when the stored state is "0" (receipt); a request in "3" or any other code,
        // including a null state, was turned away above with USER_UPDATE_FAIL_09, the same code a
        // failed update returns.
        int updateResult = desktopApplicationRequestDao.updateUserResourceRequest(super.withRequestNodeData(param));
        if (updateResult <= 0) {
            LOG.info("================= [desktop-application-request-update] is request update success? = {}\n", false);
            return super.getResultMap(null, RESULT_CODE_MAPPING.USER_UPDATE_FAIL_09);
        }

        LOG.info("================= [desktop-application-request-update] is request update success? = {}\n", true);
        return super.getResultMap(null, RESULT_CODE_MAPPING.SUCCESS);
    }

    @Override
    public Map<String, Object> deleteUserResourceRequest(Map<String, Object> param) {
        // 신청 정보 조회
        Map<String, Object> requestInfo = desktopApplicationRequestDao.getUserResourceRequestOne(param);
        if (requestInfo == null) {
            LOG.info("================= [desktop-application-request-delete] request info is not exist\n");
            return super.getResultMap(null, RESULT_CODE_MAPPING.USER_RETRIEVE_FAIL_07);
        }

        // The state is read once and reused for both the log line and the check.
        String requestProgressState = (String) requestInfo.get("requestProgressState");
        LOG.info("================= [desktop-application-request-delete] is request progress state 'receipt'? = {}", RequestProgressState.REQUEST_RECEIPT.equals(requestProgressState));

        // 신청 진행 상태 확인 -> '접수' 일때만 진행 가능
        if (!RequestProgressState.REQUEST_RECEIPT.equals(requestProgressState)) {
            LOG.info("================= [desktop-application-request-delete] request progress state is not 'receipt'\n");
            return super.getResultMap(null, RESULT_CODE_MAPPING.USER_DELETE_FAIL_01);
        }

        // 신청 정보 삭제 (DB)
        int deleteResult = desktopApplicationRequestDao.deleteUserResourceRequest(param);
        // Deletion is reached only for a receipt-state row; both a wrong state and a row count of
        // zero or less return USER_DELETE_FAIL_01, so callers cannot tell them apart by code.
        if (deleteResult <= 0) {
            LOG.info("================= [desktop-application-request-delete] is request delete success? = {}\n", false);
            return super.getResultMap(null, RESULT_CODE_MAPPING.USER_DELETE_FAIL_01);
        }

        LOG.info("================= [desktop-application-request-delete] is request delete success? = {}\n", deleteResult > 0);
        return super.getResultMap(null, RESULT_CODE_MAPPING.SUCCESS);
    }
}
