/*
 * Manages user requests to move one of their own desktops to a different flavor (vCPU, memory and
 * root-disk spec). It covers registering a request, listing requests and requestable desktops,
 * reading, editing and deleting one request, and applying or cancelling it. User and desktop data
 * come from UserInfoDao, request rows from UserResourceRequestDao, and flavor specs from
 * ManagerRestRequestService.getFlavorList. The flavor list is indexed by id and merged into rows
 * by two private helpers. Each public method ends in super.getResultMap with a payload or null
 * plus a RESULT_CODE_MAPPING code, and edits and deletes go ahead only while a request is in the
 * receipt state.
 */
package com.garvolio.broker.user.request.service.impl;

import com.garvolio.broker.user.manager.service.ManagerRestRequestService;
import com.garvolio.broker.user.request.dao.UserResourceRequestDao;
import com.garvolio.broker.user.request.service.DesktopResourceRequestService;
import com.garvolio.broker.user.request.service.RequestProgressState;
import com.garvolio.broker.user.user.dao.UserInfoDao;
import com.garvolio.broker.user.user.service.UserDesktopService;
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

/**
 * Registered as a Spring bean named desktopResourceRequestService, so it can be injected by that
 * name beside the disk request service bean.
 */
@Service("desktopResourceRequestService")
public class DesktopResourceRequestServiceImpl extends BaseUserService implements DesktopResourceRequestService {
    private static final Logger LOG = LoggerFactory.getLogger(DesktopResourceRequestServiceImpl.class);

    @Autowired
    private UserDesktopService userDesktopService;
    /**
     * Supplies both the flavor list and the call that applies a flavor to a desktop; its results
     * are maps whose resultCode is compared as text.
     */
    @Autowired
    private ManagerRestRequestService managerRestRequestService;

    @Autowired
    private UserResourceRequestDao desktopResourceRequestDao;
    /**
     * getUser is given the caller's param map; the code treats a null result as user not found and
     * reads userId, userTenantId and desktopList from what it returns.
     */
    @Autowired
    private UserInfoDao userInfoDao;

    /**
     * Registers a new flavor-change request after two checks: the user must exist and the
     * requested desktop must be in that user's desktopList. Each failed check returns before
     * anything is written.
     */
    @Override
    public Map<String, Object> requestUserResource(Map<String, Object> param) {
        // The request fields are read from the nested "requestNodeData" map. The user lookup
        // receives the whole outer param, and the request is stored under that user.
        Map<String, Object> requestData = (Map<String, Object>) param.get("requestNodeData");
        Map<String, Object> userInfo = userInfoDao.getUser(param);
        if(userInfo == null) {
            LOG.info("================= [desktop-resource-request] is userInfo retrieve success? = {}\n", false);
            return super.getResultMap(null, RESULT_CODE_MAPPING.USER_RETRIEVE_FAIL_01);
        }

        // the desktop must be one of the user's own
        List<Map<String, Object>> userDesktopList = (List<Map<String, Object>>) userInfo.get("desktopList");
        // requestDesktopId is turned into text with %s before it is compared with each desktopId,
        // so a numeric id still matches a string one; e.g. 42 becomes "42". A missing id becomes
        // "null" and matches nothing. desktopList is expected to be non-null here.
        if (userDesktopList.stream().noneMatch(desktop -> String.format("%s", requestData.get("requestDesktopId")).equals(desktop.get("desktopId")))) {
            LOG.info("================= [desktop-resource-request] is requested desktop the user's? = {}\n", false);
            // A desktop the user does not own returns USER_REGIST_FAIL_02, the same code as a
            // failed insert below, so callers cannot tell the two apart by code.
            return super.getResultMap(null, RESULT_CODE_MAPPING.USER_REGIST_FAIL_02);
        }

        // The DAO gets a new map rather than param: user id and tenant come from the stored user
        // record, and only desktop, flavor and cause come from the request body.
        Map<String, Object> queryParam = new HashMap<>();
        queryParam.put("requestUserId", userInfo.get("userId"));
        queryParam.put("requestDesktopId", requestData.get("requestDesktopId"));
        queryParam.put("requestFlavorId", requestData.get("requestFlavorId"));
        queryParam.put("requestCause", requestData.get("requestCause"));
        queryParam.put("tenantId", userInfo.get("userTenantId"));

        int queryResult = desktopResourceRequestDao.registUserResourceRequest(queryParam);
        // Any result of zero or below counts as a failed insert.
        if (queryResult <= 0) {
            LOG.info("================= [desktop-resource-request] is request insert success? = {}\n", false);
            return super.getResultMap(null, RESULT_CODE_MAPPING.USER_REGIST_FAIL_02);
        }

        LOG.info("================= [desktop-resource-request] is request insert success? = {}\n", true);
        return super.getResultMap(null, RESULT_CODE_MAPPING.SUCCESS);
    }

    /**
     * Lists the stored requests for param and adds to each row the name and sizes of both its
     * current and its requested flavor before returning the list.
     */
    @Override
    public Map<String, Object> getUserResourceRequestList(Map<String, Object> param) {
        // Any exception in this block ends in USER_RETRIEVE_FAIL_08, logged with its cause.
        try {
            List<Map<String, Object>> desktopResourceRequestList = desktopResourceRequestDao.getUserResourceRequestList(param);
            LOG.info("================= [desktop-resource-request-list] is request retrieve success? = {}", true);

            // 요청된 데스크탑 런타임 정보 재접재후 전달
            Map<String, Object> flavorRequestResult = managerRestRequestService.getFlavorList();
            // Formatting with %s lets the code compare as text whether the manager sent a number
            // or a string; a missing code becomes "null" and passes the check.
            String resultCode = String.format("%s", flavorRequestResult.get("resultCode"));
            // Only a resultCode of "1" is handled as a flavor fetch failure here; any other value
            // goes on to the merge.
            if(resultCode.equals("1")) {
                LOG.info("================= [desktop-resource-request-list] is desktop flavor spec setting success? = {}\n", false);
                return super.getResultMap(null, RESULT_CODE_MAPPING.USER_RETRIEVE_FAIL_02);
            }
            // A flavor id absent from the flavor list leaves that row's flavor fields null.
            setDesktopFlavorSpec(desktopResourceRequestList, (List<Map<String, Object>>) flavorRequestResult.get("resultData"));
            LOG.info("================= [desktop-resource-request-list] is desktop flavor spec setting success? = {}\n", true);
            return super.getResultMap(desktopResourceRequestList, RESULT_CODE_MAPPING.SUCCESS);
        }catch (Exception e){
            LOG.info("================= [desktop-resource-request-list] is request retrieve success? = {}\n", false, e);
        }
        // Reached only when the try block throws, since each normal path returns inside it.
        return super.getResultMap(null, RESULT_CODE_MAPPING.USER_RETRIEVE_FAIL_08);
    }

    /**
     * flavor API 로 부터 data를 취득해서 데스크탑 신청 flavor 정보를 셋팅
     */
    private void setDesktopFlavorSpec(List<Map<String, Object>> desktopApplicationRequestList, List<Map<String, Object>> flavorList) {
        // Builds the id-keyed lookup once, so each row needs two map reads instead of a scan of
        // the flavor list.
        Map<String, Object> flavorSpecMap = makeFlavorSpecListToFlavorSpecMap(flavorList);

        // A null request list leaves nothing to enrich. Rows are changed in place, so the caller's
        // list carries the new fields.
        if(desktopApplicationRequestList != null){
            for(Map<String, Object> requestInfo : desktopApplicationRequestList){
                // The empty-map fallback turns an unknown or null flavor id into null fields; e.g.
                // requestDesktopCurrentFlavorId "f9" with no flavor "f9" in the list sets all four
                // current-flavor fields to null.
                Map<String, Object> flavorSpec = (Map<String, Object>) flavorSpecMap.getOrDefault(requestInfo.get("requestDesktopCurrentFlavorId"), Collections.emptyMap());
                requestInfo.put("requestDesktopCurrentFlavorName", flavorSpec.get("name"));
                requestInfo.put("requestDesktopCurrentFlavorVCpuCount", flavorSpec.get("vcpus"));
                requestInfo.put("requestDesktopCurrentFlavorVMemMb", flavorSpec.get("ram"));
                requestInfo.put("requestDesktopCurrentFlavorRootDiskSizeGb", flavorSpec.get("disk"));
                // The same lookup is repeated for the requested flavor to fill the requestFlavor
                // fields.
                flavorSpec = (Map<String, Object>) flavorSpecMap.getOrDefault(requestInfo.get("requestFlavorId"), Collections.emptyMap());
                requestInfo.put("requestFlavorName", flavorSpec.get("name"));
                requestInfo.put("requestFlavorVCpuCount", flavorSpec.get("vcpus"));
                requestInfo.put("requestFlavorVMemMb", flavorSpec.get("ram"));
                requestInfo.put("requestFlavorRootDiskSizeGb", flavorSpec.get("disk"));
            }
        }
    }

    /**
     * Indexes flavors by their "id" value for both enrichment helpers; an entry with a duplicate
     * id replaces the earlier one. The list must be non-null, and each id is cast to String.
     */
    private Map<String, Object> makeFlavorSpecListToFlavorSpecMap(List<Map<String, Object>> flavorSpecList){
        Map<String, Object> flavorSpecMap = new HashMap<>();
        flavorSpecList.forEach(flavorSpec->{
            flavorSpecMap.put((String)flavorSpec.get("id"), flavorSpec);
        });
        return flavorSpecMap;
    }

    /**
     * Returns the user's desktops that can still take a flavor-change request. Shared-pool
     * desktops are dropped first, then any desktop with a request in the RECEIPT or PROCESSIONG
     * state, and the rest get their current flavor spec. The user's desktopList itself is trimmed
     * and returned.
     */
    @Override
    public Map<String, Object> getRequestableUserResourceList(Map<String, Object> param) {
        LOG.info("================= [user-desktop-resource-requestable-list] userInfo query ID is '{}' ? = {}", param.get("userId"));
        Map<String, Object> userInfo = userInfoDao.getUser(param);
        if(userInfo == null) {
            LOG.info("================= [user-desktop-resource-requestable-list] is userInfo query success? = {}", false);
            return super.getResultMap(null, RESULT_CODE_MAPPING.USER_RETRIEVE_FAIL_01);
        }

        // 획득한 사용자 유저 정보의 데스크탑 리스트를 획득
        List<Map<String, Object>> userDesktopInfoList = (List<Map<String, Object>>) userInfo.get("desktopList");
        // A user record with no desktopList stops here with USER_RETRIEVE_FAIL_04, while an empty
        // list goes on and yields an empty result.
        if(userDesktopInfoList == null) {
            LOG.info("================= [user-desktop-resource-requestable-list] is user desktop list query success? = {}", false);
            return super.getResultMap(null, RESULT_CODE_MAPPING.USER_RETRIEVE_FAIL_04);
        }
        // 리스트에서 공유 형태의 풀 데스크탑은 삭제
        List<Map<String, Object>> userDesktopInfoInterator = new ArrayList<>(userDesktopInfoList);
        for(Map<String, Object> userDesktopInfo : userDesktopInfoInterator){
            String desktopPoolAccessDiv = (String) userDesktopInfo.get("poolAccessDiv");
            // 데스크탑이 공유 형태인 경우 리스트에서 삭제
            if("SHARED".equals(desktopPoolAccessDiv)){
                // remove(Object) matches by equals, which for maps compares contents, so the first
                // desktop map equal to this one is removed.
                userDesktopInfoList.remove(userDesktopInfo);
            }
        }

        // 데스크탑 별 사용자 신청 내역의 처리 진행 사항을 비교하는 반복문
        List<Map<String, Object>> desktopResourceRequestList = desktopResourceRequestDao.getUserResourceRequestList(param);
        Map<String, Object> requestedDesktopIdMap = new HashMap<>();
        for(Map<String, Object> requestedInfo : desktopResourceRequestList){
            String requestProgressState = (String) requestedInfo.get("requestProgressState");
            // Only requests still in RECEIPT or PROCESSIONG block a desktop; e.g. a desktop whose
            // only request is in any other state stays requestable.
            if(!requestProgressState.equals(ProgressState.RECEIPT.code()) && !requestProgressState.equals(ProgressState.PROCESSIONG.code()) )
                continue;
            String requestDesktopId = String.format("%s", requestedInfo.get("requestDesktopId"));
            // If one desktop has several open requests, the later one replaces the earlier in the
            // map; only the key is used later.
            requestedDesktopIdMap.put(requestDesktopId, requestedInfo);
        }

        // 데스크탑 별 사용자 신청 내역이 있는 경우 해당 내역을 정제
        List<Map<String, Object>> userDesktopInfoIterator = new ArrayList<>(userDesktopInfoList);
        for(Map<String, Object> userDesktopInfo : userDesktopInfoIterator){
            // desktopId is cast to String, so the match relies on the %s-formatted key built
            // above; e.g. an open request for desktop 7 gives key "7" and removes desktop "7".
            String userDesktopId = (String) userDesktopInfo.get("desktopId");
            if(requestedDesktopIdMap.containsKey(userDesktopId))
                userDesktopInfoList.remove(userDesktopInfo);
        }

        // Flavor 정보를 표준 API들을 통해 취득
        Map<String, Object> flavorRequestResult = managerRestRequestService.getFlavorList();
        String resultCode = String.format("%s", flavorRequestResult.get("resultCode"));
        // A resultCode of "1" ends here with USER_RETRIEVE_FAIL_02 before any flavor data is
        // merged, and the filtered desktops are not returned.
        if(resultCode.equals("1"))
            return super.getResultMap(null, RESULT_CODE_MAPPING.USER_RETRIEVE_FAIL_02);
        // 데스크탑 정보 중 flavor의 상세 정보를 설정
        setDesktopFlavorSpecForDesktop(userDesktopInfoList, (List<Map<String, Object>>) flavorRequestResult.get("resultData"));

        LOG.info("================= [user-desktop-resource-requestable-list] is user desktop list query success? = {}\n", true);
        return super.getResultMap(userDesktopInfoList, RESULT_CODE_MAPPING.SUCCESS);
    }

    /**
     * Adds flavorName and the vCPU, memory and root-disk values of each desktop's own flavorId in
     * place. This helper has no empty-map fallback, so every flavorId is expected to be in the
     * flavor list.
     */
    private void setDesktopFlavorSpecForDesktop(List<Map<String, Object>> userDesktopInfoList, List<Map<String, Object>> flavorList) {
        Map<String, Object> flavorSpecMap = makeFlavorSpecListToFlavorSpecMap(flavorList);

        if(userDesktopInfoList != null){
            for( Map<String, Object> requestInfo : userDesktopInfoList ){
                Map<String, Object> flavorSpec = (Map<String, Object>) flavorSpecMap.get(requestInfo.get("flavorId"));
                requestInfo.put("flavorName", flavorSpec.get("name"));
                requestInfo.put("flavorVCpuCount", flavorSpec.get("vcpus"));
                requestInfo.put("flavorVMemMb", flavorSpec.get("ram"));
                requestInfo.put("flavorRootDiskSizeGb", flavorSpec.get("disk"));
            }
        }
    }

    /**
     * Returns one request row as the DAO gives it, with no flavor fields added; a missing row
     * gives USER_RETRIEVE_FAIL_08.
     */
    @Override
    public Map<String, Object> getUserResourceRequestOne(Map<String, Object> param) {
        Map<String, Object> requestInfo = desktopResourceRequestDao.getUserResourceRequestOne(param);
        if (requestInfo == null) {
            LOG.info("================= [desktop-resource-request-one] request info is not exist\n");
            return super.getResultMap(null, RESULT_CODE_MAPPING.USER_RETRIEVE_FAIL_08);
        }

        return super.getResultMap(requestInfo, RESULT_CODE_MAPPING.SUCCESS);
    }

    /**
     * Reads the row first to check its state, then updates it only if it is still in the receipt
     * state.
     */
    @Override
    public Map<String, Object> updateUserResourceRequest(Map<String, Object> param) {
        Map<String, Object> requestInfo = desktopResourceRequestDao.getUserResourceRequestOne(param);
        if (requestInfo == null) {
            LOG.info("================= [desktop-resource-request-update] request info is not exist\n");
            return super.getResultMap(null, RESULT_CODE_MAPPING.USER_RETRIEVE_FAIL_08);
        }

        // 신청 진행 상태 확인 -> '접수' 일때만 진행 가능
        if (!RequestProgressState.REQUEST_RECEIPT.equals((String) requestInfo.get("requestProgressState"))) {
            LOG.info("================= [desktop-resource-request-update] request progress state is not 'receipt'\n");
            // A wrong state and a failed update share USER_UPDATE_FAIL_10.
            return super.getResultMap(null, RESULT_CODE_MAPPING.USER_UPDATE_FAIL_10);
        }

        // The update receives the param returned by the inherited withRequestNodeData, not the raw
        // param; the state check and the update are two separate DAO calls.
        int updateResult = desktopResourceRequestDao.updateUserResourceRequest(super.withRequestNodeData(param));
        if (updateResult <= 0) {
            LOG.info("================= [desktop-resource-request-update] is request update success? = {}\n", false);
            return super.getResultMap(null, RESULT_CODE_MAPPING.USER_UPDATE_FAIL_10);
        }

        LOG.info("================= [desktop-resource-request-update] is request update success? = {}\n", true);
        return super.getResultMap(null, RESULT_CODE_MAPPING.SUCCESS);
    }

    /**
     * Deletes a request under the same receipt-only rule as an update; a wrong state and a failed
     * delete both return USER_DELETE_FAIL_02.
     */
    @Override
    public Map<String, Object> deleteUserResourceRequest(Map<String, Object> param) {
        // 삭제할 신청 내역의 정보를 취득
        Map<String, Object> requestInfo = desktopResourceRequestDao.getUserResourceRequestOne(param);
        if(requestInfo == null){
            LOG.info("================= [desktop-resource-request-delete] request info is not exist\n");
            return super.getResultMap(null, RESULT_CODE_MAPPING.USER_RETRIEVE_FAIL_08);
        }
        // 취득한 신청 정보 중 진행 상태가 'receipt' 인지 아닌지를 체크
        String requestProgressState = (String) requestInfo.get("requestProgressState");
        LOG.info("================= [desktop-resource-request-delete] is request progress state 'receipt'? = {}", RequestProgressState.REQUEST_RECEIPT.equals(requestProgressState));
        if(!RequestProgressState.REQUEST_RECEIPT.equals(requestProgressState)){
            LOG.info("================= [desktop-resource-request-delete] request progress state is not 'receipt'\n");
            return super.getResultMap(null, RESULT_CODE_MAPPING.USER_DELETE_FAIL_02);
        }

        int deleteResult = desktopResourceRequestDao.deleteUserResourceRequest(param);
        if (deleteResult <= 0) {
            LOG.info("================= [desktop-resource-request-delete] is request delete success? = {}\n", false);
            return super.getResultMap(null, RESULT_CODE_MAPPING.USER_DELETE_FAIL_02);
        }

        LOG.info("================= [desktop-resource-request-delete] is request delete success? = {}\n", true);
        return super.getResultMap(null, RESULT_CODE_MAPPING.SUCCESS);
    }

    /**
     * Returns the manager's flavor list without filtering; param is not read.
     */
    @Override
    public Map<String, Object> getRequestableDesktopFlavorList(Map<String, Object> param) {
        Map<String, Object> flavorRequestResult = managerRestRequestService.getFlavorList();
        String resultCode = String.format("%s", flavorRequestResult.get("resultCode"));
        if (resultCode.equals("1")) {
            LOG.info("================= [desktop-flavor-requestable-list] is flavor retrieve success? = {}", false);
            return super.getResultMap(null, RESULT_CODE_MAPPING.USER_RETRIEVE_FAIL_02);
        }

        LOG.info("================= [desktop-flavor-requestable-list] is flavor retrieve success? = {}", true);
        // resultData is passed through as the payload without checking its type.
        return super.getResultMap(flavorRequestResult.get("resultData"), RESULT_CODE_MAPPING.SUCCESS);
    }

    /**
     * Applies the flavor to the desktop through the manager service first and only then marks the
     * stored request as applied, so the row is written only after the remote call reports "0".
     */
    @Override
    public Map<String, Object> applyUserResource(Map<String, Object> param) {
        // 데스크탑 플레이버 변경 작업을 위한 표준 API 호출
        Map<String, Object> applyFlavorToDesktopResult = managerRestRequestService.applyFlavorToDesktop(param);
        String resultCode = String.format("%s", applyFlavorToDesktopResult.get("resultCode"));
        // Here only "0" counts as success, a stricter test than the flavor-list checks, which
        // reject only "1"; a missing code also fails.
        if (!resultCode.equals("0")) {
            LOG.info("================= [desktop-resource-apply] dose it process success? = {}", false);
            return super.getResultMap(null, RESULT_CODE_MAPPING.USER_UPDATE_FAIL_11);
        }

        LOG.info("================= [desktop-resource-apply] dose it process success? = {}", true);
        // 사용자 데스크탑 변경 신청 내역을 갱신과 정상적인 처리가 이루어 졌는지를 체크
        Map<String, Object> requestData = (Map<String, Object>) param.get("requestNodeData");
        // requestId is copied from requestNodeData to the top level of param so the DAO finds it
        // there; this changes the caller's map.
        param.put("requestId", requestData.get("requestId"));
        int queryResult = desktopResourceRequestDao.applyUserResourceRequest(param);
        // If this step fails, the flavor has already been applied by the manager call above, yet
        // the method returns USER_UPDATE_FAIL_11.
        if (queryResult <= 0) {
            LOG.info("================= [desktop-resource-apply] is request insert success? = {}\n", false);
            return super.getResultMap(null, RESULT_CODE_MAPPING.USER_UPDATE_FAIL_11);
        }
        // On success the manager's whole response map is the payload.
        return super.getResultMap(applyFlavorToDesktopResult, RESULT_CODE_MAPPING.SUCCESS);
    }

    /**
     * Marks a request as cancelled with no remote call and no state check in this method;
     * requestId is lifted from requestNodeData into param as in applyUserResource.
     */
    @Override
    public Map<String, Object> cancelUserResource(Map<String, Object> param) {
        Map<String, Object> requestData = (Map<String, Object>) param.get("requestNodeData");
        param.put("requestId", requestData.get("requestId"));
        // 사용자 데스크탑 변경 신청 내역을 갱신과 정상적인 처리가 이루어 졌는지를 체크
        int queryResult = desktopResourceRequestDao.cancelUserResourceRequest(param);
        if (queryResult <= 0) {
            LOG.info("================= [desktop-resource-cancel] is request insert success? = {}\n", false);
            return super.getResultMap(null, RESULT_CODE_MAPPING.USER_UPDATE_FAIL_12);
        }
        LOG.info("================= [desktop-resource-cancel] dose it process success? = {}", true);
        return super.getResultMap(null, RESULT_CODE_MAPPING.SUCCESS);
    }
}
