/*
 * Builds a user's desktop data from the user record returned by UserInfoDao and from
 * ManagerRestRequestService. Listing goes in a fixed order: load the user from the DB, read its
 * desktopList, merge flavor details from the manager's flavor catalogue, then merge live power and
 * agent state. Each step can end early with its own failure code through getResultMap. The desktop
 * maps are changed in place rather than copied. The single-desktop lookup reuses the listing,
 * policy retrieval first checks that the requested desktop belongs to the user, and power control
 * forwards a request to the manager and maps its result code.
 */
package com.garvolio.broker.user.user.service.impl;

import com.garvolio.broker.user.manager.service.ManagerRestRequestService;
import com.garvolio.broker.user.user.dao.UserInfoDao;
import com.garvolio.broker.user.user.service.UserDesktopService;
import com.garvolio.common.custom.service.BaseUserService;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * 사용자 Desktop 관련 Service 구현체
 *
 * @class name : com.garvolio.broker.user.user.service.impl.UserDesktopServiceImpl
 */
@Service
public class UserDesktopServiceImpl extends BaseUserService implements UserDesktopService {
	private static final Logger LOG = LoggerFactory.getLogger(UserDesktopServiceImpl.class);

    @Autowired
    private UserInfoDao userInfoDao;

    @Autowired
    private ManagerRestRequestService managerRestRequestService;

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
    @Override
    @SuppressWarnings("unchecked")
    public Map<String, Object> getAssignedUserDesktopList(Map<String, Object> param) {
        LOG.info("================= [user-desktop-list] userInfo query ID is '{}'", param.get("userId"));

        // A missing user record ends with USER_RETRIEVE_FAIL_01 before any manager call is made.
        Map<String, Object> userInfo = userInfoDao.getUser(param);
        if (userInfo == null) {
            LOG.info("================= [user-desktop-list] is userInfo query success? = {}", false);

            return super.getResultMap(null, RESULT_CODE_MAPPING.USER_RETRIEVE_FAIL_01);
        }

        List<Map<String, Object>> userDesktopInfoList = (List<Map<String, Object>>) userInfo.get("desktopList");
        if (userDesktopInfoList == null) {
            LOG.info("================= [user-desktop-list] is user desktop list query success? = {}", false);

            return super.getResultMap(null, RESULT_CODE_MAPPING.USER_RETRIEVE_FAIL_04);
        }

        Map<String, Object> flavorRequestResult = managerRestRequestService.getFlavorList();
        // Formatting resultCode with %s makes Integer 1 and String "1" both count as failure. Any
        // other code, such as 0 or 2, lets the flavor data through.
        String resultCode = String.format("%s", flavorRequestResult.get("resultCode"));
        if (resultCode.equals("1")) {
            LOG.info("================= [user-desktop-list] is flavor spec retrieving retrieving success? = {}\n", false);

            return super.getResultMap(null, RESULT_CODE_MAPPING.USER_RETRIEVE_FAIL_02);
        }
        // Flavor fields are merged before status is fetched. A later status failure therefore
        // returns no list, even though the maps inside userInfo have already been modified.
        setDesktopFlavorSpec(userDesktopInfoList, (List<Map<String, Object>>) flavorRequestResult.get("resultData"));

        Map<String, Object> desktopStatusRequestResult = managerRestRequestService.getUserDesktopStatusAndInfoList(param);
        LOG.info("==================== desktopStatusRequestResult = {}", desktopStatusRequestResult);
        if (desktopStatusRequestResult == null) {
            LOG.info("================= [user-desktop-list] manager request result = {} ({})\n", false, "fail to manager reuqest for desktop status retrieving");

            return super.getResultMap(null, RESULT_CODE_MAPPING.USER_RETRIEVE_FAIL_13);
        }

        // The cast unboxes the value, so resultCode must be an Integer here, unlike the string
        // comparison used for the flavor result. Any non-zero code maps to USER_RETRIEVE_FAIL_13,
        // the same code a null response gets.
        int desktopStatusResultCode = (int) desktopStatusRequestResult.get("resultCode");
        if (desktopStatusResultCode != 0) {
            LOG.info("==================== resultCode = {}", desktopStatusResultCode);
            LOG.info("================= [user-desktop-list] is desktop status retrieving success? = {}\n", false);

            return super.getResultMap(null, RESULT_CODE_MAPPING.USER_RETRIEVE_FAIL_13);
        }
        setDesktopStatusInfo(userDesktopInfoList, (List<Map<String, Object>>) desktopStatusRequestResult.get("resultData"));

        LOG.info("======================= result userDesktopInfoList = {}", userDesktopInfoList);
        LOG.info("================= [user-desktop-list] is user desktop list query success? = {}\n", true);

        // The returned list is the same object held in userInfo, now carrying the flavor and state
        // keys.
        return super.getResultMap(userDesktopInfoList, RESULT_CODE_MAPPING.SUCCESS);
    }

    /**
     * Adds desktopPowerState and desktopAgentState to each desktop by matching its poolId to a
     * status entry's poolId. The desktop maps are changed in place and nothing is returned.
     */
    private void setDesktopStatusInfo(List<Map<String, Object>> userDesktopInfoList,
                                   List<Map<String, Object>> destopStatusList) {
        Map<String, Object> desktopStatusMap
                = makeDesktopStatusInfoListToDesktopStatusMap(destopStatusList);
        LOG.info("==================== desktopStatusMap = {}", desktopStatusMap);

        if (userDesktopInfoList != null) {
            for (Map<String, Object> desktopInfo : userDesktopInfoList) {
                LOG.info("==================== before desktopInfo = {}", desktopInfo);
                // Both sides format poolId with %s, so a numeric 5 and the string "5" resolve to
                // the same key "5".
                Map<String, Object> desktopStatus
                        = (Map<String, Object>) desktopStatusMap.get(String.format("%s", desktopInfo.get("poolId")));

                desktopInfo.put("desktopPowerState", desktopStatus.get("powerState"));
                desktopInfo.put("desktopAgentState", desktopStatus.get("agentState"));

                LOG.info("==================== after desktopInfo = {}", desktopInfo);
            }
        }

        LOG.info("======================= end = {}", userDesktopInfoList);
    }

    /**
     * Indexes status entries by their poolId as text. When two entries share a poolId, the later
     * one overwrites the earlier.
     */
    private Map<String, Object> makeDesktopStatusInfoListToDesktopStatusMap(List<Map<String, Object>> destopStatusList) {
        Map<String, Object> desktopStatusInfoMap = new HashMap<>();
        destopStatusList.forEach(desktopStatusInfo -> desktopStatusInfoMap.put(String.format("%s", desktopStatusInfo.get("poolId")), desktopStatusInfo));

        return desktopStatusInfoMap;
    }

    /**
     * For each desktop, looks up its flavorId in the catalogue and copies name, vcpus, ram and
     * disk into flavorName, flavorVCpuCount, flavorVMemMb and flavorRootDiskSizeGb.
     */
    private void setDesktopFlavorSpec(List<Map<String, Object>> userDesktopInfoList,
                                      List<Map<String, Object>> flavorList) {
        Map<Object, Object> flavorSpecMap
                = makeFlavorSpecListToFlavorSpecMap(flavorList);

        if (userDesktopInfoList != null) {
            for (Map<String, Object> desktopInfo : userDesktopInfoList) {
                // Unlike the pool lookup, flavor keys are the raw objects, so flavorId must equal
                // the catalogue id in both value and type. For example "f001" matches "f001", but
                // Integer 1 does not match "1".
                Map<String, Object> flavorSpec
                        = (Map<String, Object>) flavorSpecMap.get(desktopInfo.get("flavorId"));

                desktopInfo.put("flavorName", flavorSpec.get("name"));
                desktopInfo.put("flavorVCpuCount", flavorSpec.get("vcpus"));
                desktopInfo.put("flavorVMemMb", flavorSpec.get("ram"));
                desktopInfo.put("flavorRootDiskSizeGb", flavorSpec.get("disk"));
            }
        }
    }

    /**
     * Indexes flavor entries by their id; when an id repeats, the last entry wins.
     */
    private Map<Object, Object> makeFlavorSpecListToFlavorSpecMap(List<Map<String, Object>> flavorSpecList) {
        Map<Object, Object> flavorSpecMap = new HashMap<>();
        flavorSpecList.forEach(flavorSpec -> flavorSpecMap.put(flavorSpec.get("id"), flavorSpec));

        return flavorSpecMap;
    }

    /**
     * 사용자에게 부여된 Desktop 의 전원을 제어(시작/중지)하고 그 결과를 요청 결과 형태로 반환한다.
     *
     * @param param {@link Map} containing the manager request node data ({@code requestNodeData})
     * @return      {@link Map} of desktop power control result
     */
    @Override
    public Map<String, Object> controlDesktopPower(Map<String, Object> param) {
        // The requestNodeData map is forwarded to the manager with no checks or changes in this
        // method.
        Map<String, Object> requestParam = (Map<String, Object>) param.get("requestNodeData");
        Map<String, Object> requestResult = managerRestRequestService.controlDesktopPower(requestParam);

        // A null response maps to USER_UPDATE_FAIL_05, and a non-zero Integer resultCode maps to
        // USER_UPDATE_FAIL_06. Success carries no data.
        if (requestResult == null) {
            LOG.info("================= [user-desktop-power-control] manager request result = {} ({})\n", false, "fail to manager reuqest");

            return super.getResultMap(null, RESULT_CODE_MAPPING.USER_UPDATE_FAIL_05);
        }

        int resultCode = (int) requestResult.get("resultCode");
        if (resultCode != 0) {
            LOG.info("================= [user-desktop-power-control] is desktop power control success? = {}\n", false);

            return super.getResultMap(null, RESULT_CODE_MAPPING.USER_UPDATE_FAIL_06);
        }

        LOG.info("================= [user-desktop-power-control] is desktop power control success? = {}\n", true);

        return super.getResultMap(null, RESULT_CODE_MAPPING.SUCCESS);
    }

    @Override
    public Map<String, Object> getAssignedUserDesktopOne(Map<String, Object> param) {
        // Reuses the full listing, including its manager calls, and passes its result, the field
        // name desktopId, the requested id and USER_RETRIEVE_FAIL_04 to getResultOne.
        return super.getResultOne(getAssignedUserDesktopList(param), "desktopId", param.get("desktopId"),
                                  RESULT_CODE_MAPPING.USER_RETRIEVE_FAIL_04);
    }

    @Override
    @SuppressWarnings("unchecked")
    public Map<String, Object> getDesktopPolicyList(Map<String, Object> param) {
        LOG.info("================== param = {}", param);

        Map<String, Object> userInfo = userInfoDao.getUser(param);
        if (userInfo == null) {
            return super.getResultMap(null, RESULT_CODE_MAPPING.USER_RETRIEVE_FAIL_01);
        }

        // The loop ORs every comparison without stopping early, so the flag ends up true when any
        // desktop in desktopList matches.
        boolean isUserDesktop = false;
        for (Map<String, Object> desktopInfo : (List<Map<String, Object>>) userInfo.get("desktopList")) {
            // Only the list side is formatted, and the param value is compared with String.equals.
            // A listed desktopId 7 therefore matches the param "7" but not Integer 7.
            isUserDesktop |= String.format("%s", desktopInfo.get("desktopId")).equals(param.get("desktopId"));
        }
        if (!isUserDesktop) {
            return super.getResultMap(null, RESULT_CODE_MAPPING.USER_RETRIEVE_FAIL_04);
        }

        // tenantId and userId come from the DB record, not from the caller. Only desktopId comes
        // from param, after the ownership check above.
        Map<String, Object> requestParam = new HashMap<>();
        requestParam.put("tenantId", userInfo.get("userTenantId"));
        requestParam.put("userId", userInfo.get("userId"));
        requestParam.put("desktopId", param.get("desktopId"));

        Map<String, Object> desktopPolicyRequestResult = managerRestRequestService.getDesktopPolicyList(requestParam);
        // The short-circuit keeps the null check ahead of get. As with flavors, only a resultCode
        // that formats as "1" is treated as failure.
        if (desktopPolicyRequestResult == null || "1".equals(String.format("%s", desktopPolicyRequestResult.get("resultCode")))) {
            LOG.info("================= [user-desktop-policy-list] is desktop policy retrieve request success? = {}\n", false);

            return super.getResultMap(null, RESULT_CODE_MAPPING.USER_RETRIEVE_FAIL_03);
        }

        return super.getResultMap(desktopPolicyRequestResult.get("resultData"), RESULT_CODE_MAPPING.SUCCESS);
    }
}
