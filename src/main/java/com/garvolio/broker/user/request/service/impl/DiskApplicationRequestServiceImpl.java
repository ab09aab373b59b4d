/*
 * Manages user requests for a disk from a disk pool: registering a request, listing requests,
 * listing pools the user may still request, and reading, editing or deleting one request. Requests
 * are stored through DiskApplicationRequstDao and users come from UserInfoDao, with no remote
 * service call here. Each method ends in super.getResultMap with a payload or null plus a
 * RESULT_CODE_MAPPING code. Edits and deletes proceed only while the stored request is in the
 * receipt state.
 */
package com.garvolio.broker.user.request.service.impl;

import com.garvolio.broker.user.request.dao.DiskApplicationRequstDao;
import com.garvolio.broker.user.request.service.RequestProgressState;
import com.garvolio.broker.user.request.service.UserResourceRequestService;
import com.garvolio.broker.user.user.dao.UserInfoDao;
import com.garvolio.common.custom.request.ProgressState;
import com.garvolio.common.custom.service.BaseUserService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Registered as diskApplicationRequestService and exposed through UserResourceRequestService,
 * whereas the desktop service uses its own interface.
 */
@Service("diskApplicationRequestService")
public class DiskApplicationRequestServiceImpl extends BaseUserService implements UserResourceRequestService{
    private static final Logger LOG = LoggerFactory.getLogger(DiskApplicationRequestServiceImpl.class);

    @Autowired
    private UserInfoDao userInfoDao;
    @Autowired
    private DiskApplicationRequstDao diskApplicationRequestDao;


    /**
     * Registers a disk pool request from the user's stored id and tenant plus requestDiskPoolId
     * and requestCause from the nested requestNodeData map; the only check before the insert is
     * that the user exists.
     */
    @Override
    public Map<String, Object> requestUserResource(Map<String, Object> param) {
        Map<String, Object> requestData = (Map<String, Object>) param.get("requestNodeData");
        Map<String, Object> userInfo = userInfoDao.getUser(param);
        if(userInfo == null) {
            LOG.info("================= [disk-application-request] is userInfo retrieve success? = {}\n", false);
            return super.getResultMap(null, RESULT_CODE_MAPPING.USER_RETRIEVE_FAIL_01);
        }

        Map<String, Object> queryParam = new HashMap<>();
        queryParam.put("requestUserId", userInfo.get("userId"));
        queryParam.put("requestDiskPoolId", requestData.get("requestDiskPoolId"));
        queryParam.put("requestCause", requestData.get("requestCause"));
        queryParam.put("tenantId", userInfo.get("userTenantId"));

        int queryResult = diskApplicationRequestDao.registUserResourceRequest(queryParam);
        // Zero or fewer rows counts as failure and returns USER_REGIST_FAIL_01, while the desktop
        // service uses USER_REGIST_FAIL_02.
        if (queryResult <= 0) {
            LOG.info("================= [disk-application-request] is request insert success? = {}\n", false);
            return super.getResultMap(null, RESULT_CODE_MAPPING.USER_REGIST_FAIL_01);
        }
        LOG.info("================= [disk-application-request] is request insert success? = {}\n", true);
        return super.getResultMap(null, RESULT_CODE_MAPPING.SUCCESS);
    }

    /**
     * Returns the stored requests unchanged; any exception from the DAO becomes
     * USER_RETRIEVE_FAIL_09, and the exception itself is not logged.
     */
    @Override
    public Map<String, Object> getUserResourceRequestList(Map<String, Object> param) {
        try {
            List<Map<String, Object>> diskApplicationRequestList = diskApplicationRequestDao.getUserResourceRequestList(param);
            LOG.info("================= [disk-application-request-list] is request retrieve success? = {}", true);
            return super.getResultMap(diskApplicationRequestList, RESULT_CODE_MAPPING.SUCCESS);
        }catch (Exception e){
            LOG.info("================= [disk-application-request-list] is request retrieve success? = {}", false);
            return super.getResultMap(null, RESULT_CODE_MAPPING.USER_RETRIEVE_FAIL_09);
        }
    }

    /**
     * Builds the disk pools the user could still request: all pools of the user's tenant, minus
     * pools the user already has a disk in, minus pools with a request in RECEIPT or PROCESSIONG.
     * The list returned by the DAO is trimmed in place and returned.
     */
    @Override
    public Map<String, Object> getRequestableUserResourceList(Map<String, Object> param) {
        Map<String, Object> userInfo = userInfoDao.getUser(param);
        if(userInfo == null){
            LOG.info("================= [disk-application-requestable-pool] is db(getUserInfo) query success? = {}\n", false);
            return super.getResultMap(null, RESULT_CODE_MAPPING.USER_RETRIEVE_FAIL_01);
        }
        LOG.info("================= [disk-application-requestable-pool] is db(getUserInfo) query success? = {}\n", true);

        // 테넌트(사용자가 속한 조직) 정보를 사용하여 신청 가능한 사용자 디스크 풀 리스트 정보를 조회
        List<Map<String, Object>> requestableDiskPoolList;
        try {
            // Only the tenant id goes to the pool query, so the list covers the whole tenant
            // before the two filters.
            Map<String, Object> dbQueryParam = new HashMap<>();
            dbQueryParam.put("tenantId", userInfo.get("userTenantId"));
            requestableDiskPoolList = diskApplicationRequestDao.getRequestableDiskPoolList(dbQueryParam);
        } catch (Exception e) {
            LOG.info("================= [disk-application-requestable-pool] is db(getDiskPoolList) query success? = {}\n", false);
            return super.getResultMap(null, RESULT_CODE_MAPPING.USER_RETRIEVE_FAIL_12);
        }

        // 디스크 풀 중 사용자가 이미 등록 한 경우 삭제 처리
        List<Map<String, Object>> userDiskList = (List<Map<String, Object>>) userInfo.get("diskList");
        Map<String, Object> userDiskPoolIdMap = new HashMap<>();
        // Pool ids are turned into text with %s on both sides so numeric and string ids compare
        // equal; e.g. userDiskPoolId 3 and diskPoolId "3" both key as "3". The user record is
        // expected to carry a non-null diskList.
        userDiskList.forEach(diskInfo -> userDiskPoolIdMap.put(String.format("%s", diskInfo.get("userDiskPoolId")), diskInfo) );
        // Iterating over a copy lets matches be removed from the original list without a
        // ConcurrentModificationException.
        List<Map<String, Object>> requestableDiskPoolListIterator = new ArrayList<>(requestableDiskPoolList);
        for(Map<String, Object> requestableDiskPoolInfo : requestableDiskPoolListIterator){
            String requestableDiskPoolId = String.format("%s", requestableDiskPoolInfo.get("diskPoolId"));
            if(userDiskPoolIdMap.containsKey(requestableDiskPoolId))
                requestableDiskPoolList.remove(requestableDiskPoolInfo);
        }

        // 디스크 풀 신청 가능 리스트 중 이미 요청한 작업을 삭제
        // 디스크 풀 별 사용자 신청 내역의 처리 진행 사항을 비교하는 반복문
        List<Map<String, Object>> diskApplicationRequestList = diskApplicationRequestDao.getUserResourceRequestList(param);
        Map<String, Object> requestedDiskPoolIdMap = new HashMap<>();
        for(Map<String, Object> requestedInfo : diskApplicationRequestList){
            String requestProgressState = (String) requestedInfo.get("requestProgressState");
            // Only open requests block a pool; e.g. a pool whose only request is in any other
            // state stays in the list.
            if(!requestProgressState.equals(ProgressState.RECEIPT.code()) && !requestProgressState.equals(ProgressState.PROCESSIONG.code()) )
                continue;
            String requestDiskPoolId = String.format("%s", requestedInfo.get("requestDiskPoolId"));
            // Several open requests for one pool collapse to one key, since only the key's
            // presence is checked.
            requestedDiskPoolIdMap.put(requestDiskPoolId, requestedInfo);
        }
        // A fresh copy is taken because the first pass has already shrunk requestableDiskPoolList.
        List<Map<String, Object>> requestableDiskPoolListIterator1 = new ArrayList<>(requestableDiskPoolList);
        for(Map<String, Object> requestableDiskPoolInfo : requestableDiskPoolListIterator1){
            String requestableDiskPoolId = String.format("%s", requestableDiskPoolInfo.get("diskPoolId"));
            if(requestedDiskPoolIdMap.containsKey(requestableDiskPoolId))
                requestableDiskPoolList.remove(requestableDiskPoolInfo);
        }

        LOG.info("================= [disk-application-requestable-pool] is db(getDiskPoolList) query success? = {}\n", true);
        return super.getResultMap(requestableDiskPoolList, RESULT_CODE_MAPPING.SUCCESS);
    }

    /**
     * Returns one request row unchanged, or USER_RETRIEVE_FAIL_08 when none matches.
     */
    @Override
    public Map<String, Object> getUserResourceRequestOne(Map<String, Object> param) {
        Map<String, Object> requestInfo = diskApplicationRequestDao.getUserResourceRequestOne(param);
        if (requestInfo == null) {
            LOG.info("================= [disk-application-request-one] request info is not exist\n");
            return super.getResultMap(null, RESULT_CODE_MAPPING.USER_RETRIEVE_FAIL_08);
        }

        return super.getResultMap(requestInfo, RESULT_CODE_MAPPING.SUCCESS);
    }

    /**
     * Follows the same receipt-only rule as the desktop update, but both refusals here return
     * USER_UPDATE_FAIL_09.
     */
    @Override
    public Map<String, Object> updateUserResourceRequest(Map<String, Object> param) {
        Map<String, Object> requestInfo = diskApplicationRequestDao.getUserResourceRequestOne(param);
        if (requestInfo == null) {
            LOG.info("================= [disk-application-request-update] request info is not exist\n");
            return super.getResultMap(null, RESULT_CODE_MAPPING.USER_RETRIEVE_FAIL_08);
        }

        // 신청 진행 상태 확인 -> '접수' 일때만 진행 가능
        if (!RequestProgressState.REQUEST_RECEIPT.equals((String) requestInfo.get("requestProgressState"))) {
            LOG.info("================= [disk-application-request-update] request progress state is not 'receipt'\n");
            return super.getResultMap(null, RESULT_CODE_MAPPING.USER_UPDATE_FAIL_09);
        }

        // The DAO updates with the param returned by the inherited withRequestNodeData, not the
        // raw param.
        int updateResult = diskApplicationRequestDao.updateUserResourceRequest(super.withRequestNodeData(param));
        if (updateResult <= 0) {
            LOG.info("================= [disk-application-request-update] is request update success? = {}\n", false);
            return super.getResultMap(null, RESULT_CODE_MAPPING.USER_UPDATE_FAIL_09);
        }

        LOG.info("================= [disk-application-request-update] is request update success? = {}\n", true);
        return super.getResultMap(null, RESULT_CODE_MAPPING.SUCCESS);
    }

    /**
     * Reads the row first so a request past the receipt state is refused with USER_DELETE_FAIL_03
     * before any delete runs; a failed delete returns the same code.
     */
    @Override
    public Map<String, Object> deleteUserResourceRequest(Map<String, Object> param) {
        // 삭제할 신청 내역의 정보를 취득
        Map<String, Object> requestInfo = diskApplicationRequestDao.getUserResourceRequestOne(param);
        if(requestInfo == null){
            LOG.info("================= [disk-application-request-delete] request info is not exist\n");
            return super.getResultMap(null, RESULT_CODE_MAPPING.USER_RETRIEVE_FAIL_08);
        }
        // 취득한 신청 정보 중 진행 상태가 'receipt' 인지 아닌지를 체크
        String requestProgressState = (String) requestInfo.get("requestProgressState");
        LOG.info("================= [disk-application-request-delete] is request progress state 'receipt'? = {}", RequestProgressState.REQUEST_RECEIPT.equals(requestProgressState));
        // With the constant as the receiver, a row with no state fails the check rather than
        // throwing.
        if(!RequestProgressState.REQUEST_RECEIPT.equals(requestProgressState)){
            LOG.info("================= [disk-application-request-delete] request progress state is not 'receipt'\n");
            return super.getResultMap(null, RESULT_CODE_MAPPING.USER_DELETE_FAIL_03);
        }

        // 디스크 신청 내역을 삭제 및 삭제 처리 성공 여부를 체크
        int deleteResult = diskApplicationRequestDao.deleteUserResourceRequest(param);
        if (deleteResult <= 0) {
            LOG.info("================= [disk-application-request-delete] is request delete success? = {}\n", false);
            return super.getResultMap(null, RESULT_CODE_MAPPING.USER_DELETE_FAIL_03);
        }
        LOG.info("================= [disk-application-request-delete] is request delete success? = {}\n", true);
        return super.getResultMap(null, RESULT_CODE_MAPPING.SUCCESS);
    }
}
