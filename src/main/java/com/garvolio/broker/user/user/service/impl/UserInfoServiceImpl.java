/*
 * Handles user account operations: reading the logged-in user from the HTTP session, loading a
 * user record through the DAO and adding policy data and desktop flavor specs from the manager
 * REST service, updating profile fields, changing the password, and saving portal settings. Each
 * public method returns a map built by the inherited getResultMap with a RESULT_CODE_MAPPING
 * value, so callers read a result code rather than catch errors. A password change runs in a fixed
 * order: check the current password against the DB in encoded form, then request the LDAP change,
 * then write the new encoded password through updateUserInfoAtDB. Manager service replies are maps
 * whose "resultCode" is compared as text with "1" to detect failure and whose "resultData" holds
 * the payload.
 */
package com.garvolio.broker.user.user.service.impl;

import com.garvolio.broker.user.manager.service.ManagerRestRequestService;
import com.garvolio.broker.user.user.dao.UserInfoDao;
import com.garvolio.broker.user.user.service.UserInfoService;
import com.garvolio.common.custom.encoding.encoder.EncoderType;
import com.garvolio.common.custom.service.BaseUserService;
import com.garvolio.common.encoding.service.EncodingService;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpSession;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

@Service
public class UserInfoServiceImpl extends BaseUserService implements UserInfoService {

    private static final Logger LOG = LoggerFactory.getLogger(UserInfoServiceImpl.class);

    @Autowired
    private UserInfoDao userInfoDao;

    @Autowired
    private EncodingService encodingService;

    @Autowired
    private ManagerRestRequestService managerRestRequestService;

    @Value("${hcvkm.address}")
    private String propManagerIp;

    @Override
    public Map<String, Object> getUserInfoAtSession(HttpSession session) {
        // The session attribute must hold a Map; a value of any other type makes this unchecked
        // cast throw ClassCastException.
        Map<String, Object> userInfo = (Map<String, Object>)
                session.getAttribute("loginUserInfo");
        RESULT_CODE_MAPPING resultCodeMapping = RESULT_CODE_MAPPING.SUCCESS;
        // No attribute means no logged-in user, so the three-argument getResultMap returns
        // USER_SESSION_FAIL_01 with no data.
        if (userInfo == null) {
            resultCodeMapping = RESULT_CODE_MAPPING.USER_SESSION_FAIL_01;
            return super.getResultMap(null, resultCodeMapping, null);
        }

        return super.getResultMap(userInfo, resultCodeMapping);
    }

    @Override
    public Map<String, Object> getUserInfoAtDB(Map<String, Object> param) {
        // The lookup uses only userId, because makeUserQueryParam drops every other key the caller
        // sent.
        Map<String, Object> userInfo = userInfoDao.getUser(
                makeUserQueryParam(param));
        LOG.info("================= [user-info] is db query success? = {}",
                 userInfo != null);

        if (userInfo == null) {
            return super.getResultMap(null, RESULT_CODE_MAPPING.USER_RETRIEVE_FAIL_01, null);
        }

        // user-policy
        Map<String, Object> getPolicyRequestParam = new HashMap<>();
        // DB column names are mapped to the request keys the manager policy call takes:
        // userTenantId becomes tenantId, userDomainId becomes domainId, and so on.
        getPolicyRequestParam.put("tenantId", userInfo.get("userTenantId"));
        getPolicyRequestParam.put("userId", userInfo.get("userId"));
        getPolicyRequestParam.put("domainId", userInfo.get("userDomainId"));
        getPolicyRequestParam.put("ouName", userInfo.get("userOuName"));

        Map<String, Object> userPolicyRequestResult = managerRestRequestService.getUserPolicyList(getPolicyRequestParam);

        // Formatting with %s turns any type into text, so an Integer 1 and a String "1" both count
        // as failure, while a missing code becomes "null" and passes as success.
        String resultCode = String.format("%s", userPolicyRequestResult.get("resultCode"));
        if (resultCode.equals("1")) {
            return super.getResultMap(null, RESULT_CODE_MAPPING.USER_RETRIEVE_FAIL_03);
        }

        // The policy list is stored on the DB record before the flavor call, but if that call then
        // fails the record is not returned.
        userInfo.put("userPolicyList", userPolicyRequestResult.get("resultData"));

        Map<String, Object> flavorRequestResult = managerRestRequestService.getFlavorList();
        String flavorResultCode = String.format("%s", flavorRequestResult.get("resultCode"));
        if (flavorResultCode.equals("1")) {
            return super.getResultMap(null, RESULT_CODE_MAPPING.USER_RETRIEVE_FAIL_02);
        }

        // The desktop list comes from the DB record and the flavor list from the manager reply;
        // both casts are unchecked, and the desktop maps are filled in place.
        setDesktopFlavorSpec((List<Map<String, Object>>) userInfo.get("desktopList"),
                             (List<Map<String, Object>>) flavorRequestResult.get("resultData"));

        LOG.info("================= [user-info] desktop flavor spec setting success\n");
        return super.getResultMap(userInfo, RESULT_CODE_MAPPING.SUCCESS);
    }

    private void setDesktopFlavorSpec(List<Map<String, Object>> desktopList,
                                      List<Map<String, Object>> flavorList) {
        Map<String, Object> flavorSpecMap = makeFlavorSpecListToFlavorSpecMap(flavorList);

        if (desktopList != null) {
            for (Map<String, Object> desktopInfo : desktopList) {
                // An unknown or null flavorId falls back to an empty map, so all four fields are
                // still put, with null values. Example: flavorId "f1" with flavor {id:"f1",
                // name:"small", vcpus:2, ram:4096, disk:40} sets flavorName "small",
                // flavorVCpuCount 2, flavorVMemMb 4096 and flavorRootDiskSizeGb 40.
                Map<String, Object> flavorSpec = (Map<String, Object>)
                        flavorSpecMap.getOrDefault(desktopInfo.get("flavorId"), Collections.emptyMap());
                desktopInfo.put("flavorName", flavorSpec.get("name"));
                desktopInfo.put("flavorVCpuCount", flavorSpec.get("vcpus"));
                desktopInfo.put("flavorVMemMb", flavorSpec.get("ram"));
                desktopInfo.put("flavorRootDiskSizeGb", flavorSpec.get("disk"));
            }
        }
    }

    /**
     * A lookup hits only when the desktop's flavorId equals the flavor's id under equals, so
     * Integer 1 does not match Long 1 or "1". If two flavors share an id, the later one in the
     * list wins.
     */
    private Map<String, Object> makeFlavorSpecListToFlavorSpecMap(
            List<Map<String, Object>> flavorSpecList
    ) {
        // keyed by the flavor id as delivered, whatever its type
        Map flavorSpecMap = new HashMap<>();
        flavorSpecList.forEach(flavorSpec -> {
            flavorSpecMap.put(flavorSpec.get("id"), flavorSpec);
        });
        return flavorSpecMap;
    }

    /**
     * Builds a query map that holds only userId, so user reads are always by id alone.
     */
    private Map<String, Object> makeUserQueryParam(Map<String, Object> param) {
        Map<String, Object> queryParam = new HashMap<>();
        queryParam.put("userId", param.get("userId"));
        return queryParam;
    }

    @Override
    public Map<String, Object> updateUserInfoAtDB(Map<String, Object> param) {
        RESULT_CODE_MAPPING resultCodeMapping = RESULT_CODE_MAPPING.SUCCESS;

        Map<String, Object> queryParam = new HashMap<>();
        // Copies every entry, so the DAO gets its own map rather than the caller's.
        queryParam.putAll(param);

        int updateResult = userInfoDao.updateUser(queryParam);
        LOG.info("================ [user-update] update user info record count = {}", updateResult);

        // A row count of zero or less sets USER_UPDATE_FAIL_01, yet the record is still read and
        // returned below.
        if (updateResult <= 0) {
            resultCodeMapping = RESULT_CODE_MAPPING.USER_UPDATE_FAIL_01;
        } else {
            resultCodeMapping = RESULT_CODE_MAPPING.SUCCESS;
        }

        // Reads the record again by userId, so the returned data shows the DB state after the
        // update. It is null if no user has that id.
        Map<String, Object> userInfo = userInfoDao.getUser(makeUserQueryParam(param));
        LOG.info("================ [user-update] success");
        return super.getResultMap(userInfo, resultCodeMapping);
    }

    @Override
    public Map<String, Object> updateUserPassword(Map<String, Object> param) {
        // 1. DB 기존 비밀번호 확인
        Map<String, Object> dbQueryParam = new HashMap<>();
        String plainCurrentPassword = (String) param.get("inputedCurrentPassword");
        // The DB holds passwords in encoded form, so the lookup matches only if encoding the same
        // plaintext gives the stored value.
        String encodedCurrentPassword = encodingService.encode(EncoderType.AES256, plainCurrentPassword);

        dbQueryParam.put("userId", param.get("userId"));
        dbQueryParam.put("password", encodedCurrentPassword);

        // The query uses both userId and the encoded password, so an unknown user and a wrong
        // password both give null and USER_UPDATE_FAIL_02.
        Map<String, Object> userInfo = userInfoDao.getUser(dbQueryParam);
        LOG.info("================ [user-passowrd-update] before user password update, " +
                "user auth success? = {}",
                 userInfo != null);
        if (userInfo == null) {
            return super.getResultMap(null, RESULT_CODE_MAPPING.USER_UPDATE_FAIL_02, null);
        }

        // 2. LDAP manager 비밀번호 변경 시도
        Map<String, Object> requestParam = new HashMap<>();
        requestParam.put("userId", userInfo.get("userId"));
        requestParam.put("domainId", userInfo.get("userDomainId"));
        requestParam.put("tenantId", userInfo.get("userTenantId"));
        // The LDAP login comes from userDomainUserId, and the new password is sent in plain form;
        // only the DB copy is encoded.
        requestParam.put("user", userInfo.get("userDomainUserId"));
        requestParam.put("password", param.get("inputedNewPassword"));

        Map<String, Object> ldapUpdateResult = managerRestRequestService.updateUserPasswordAtLdap(requestParam);

        // 2-a. LDAP manager 응답 실패하면 return
        if (ldapUpdateResult == null) {
            LOG.info("================ [user-passowrd-update] is ldap update request success? = {}",
                     false);
            return super.getResultMap(null, RESULT_CODE_MAPPING.USER_UPDATE_FAIL_03, null);
        }

        // Uses the same %s comparison as the policy calls, so a missing code is not treated as
        // failure.
        String resultCode = String.format("%s", ldapUpdateResult.get("resultCode"));

        if ("1".equals(resultCode))
        {
            LOG.info("================ [user-passowrd-update] is ldap update success? = {}", false);
            return super.getResultMap(null, RESULT_CODE_MAPPING.USER_UPDATE_FAIL_04, null);
        }

        String plainNewPassword = (String) param.get("inputedNewPassword");
        String encodedNewPassword = encodingService.encode(EncoderType.AES256, plainNewPassword);

        // Reuses the verified query map: the encoded new password replaces the encoded current one
        // and the first-login flag is cleared. userId stays, so updateUserInfoAtDB reads the same
        // user back.
        dbQueryParam.put("password", encodedNewPassword);
        dbQueryParam.put("isFirstLogin", false);
        return updateUserInfoAtDB(dbQueryParam);
    }

    @Override
    public Map<String, Object> getUserPolicyList(Map<String, Object> param) {
        Map<String, Object> userInfo = userInfoDao.getUser(
                makeUserQueryParam(param));
        LOG.info("================= [user-policy-list] is db query success? = {}",
                 userInfo != null);

        if (userInfo == null) {
            LOG.info("================= [user-policy-list] is db query success? = {}\n",
                     userInfo != null);
            return super.getResultMap(null, RESULT_CODE_MAPPING.USER_RETRIEVE_FAIL_01, null);
        }

        // user-policy
        Map<String, Object> getPolicyRequestParam = new HashMap<>();
        getPolicyRequestParam.put("tenantId", userInfo.get("userTenantId"));
        getPolicyRequestParam.put("userId", userInfo.get("userId"));
        getPolicyRequestParam.put("domainId", userInfo.get("userDomainId"));
        getPolicyRequestParam.put("ouName", userInfo.get("userOuName"));

        Map<String, Object> userPolicyRequestResult = managerRestRequestService.getUserPolicyList(getPolicyRequestParam);

        String resultCode = String.format("%s", userPolicyRequestResult.get("resultCode"));

        if (resultCode.equals("1")) {
            LOG.info("================= [user-policy-list] is policy retrieve request success? = {}\n",
                     false);
            return super.getResultMap(null, RESULT_CODE_MAPPING.USER_RETRIEVE_FAIL_03);
        }

        // 데이터 만들기
        List<Map<String, Object>> userPolicyList =
                (List<Map<String, Object>>) userPolicyRequestResult.get("resultData");
        Map<String, Object> result = new HashMap<>();
        result.put("userPolicyList", userPolicyList);
        result.put("userOuName", userInfo.get("userOuName"));
        result.put("userOuDesc", userInfo.get("userOuDesc"));

        LOG.info("================= [user-policy-list] is policy retrieve request success? = {}\n",
                 true);
        return super.getResultMap(result, RESULT_CODE_MAPPING.SUCCESS);
    }

    @Override
    public Map<String, Object> getUserPortalSettingInfo(Map<String, Object> param) {
        // Passes the caller's map straight to getUser, so every key it holds becomes a query
        // criterion, unlike the id-only reads elsewhere.
        Map<String, Object> userInfo = userInfoDao.getUser(param);
        if (userInfo == null) {
            LOG.info("================= [user-portal-setting] userInfo query ID is '{}' ? = {}",
                    param.get("userId"));
            return super.getResultMap(null, RESULT_CODE_MAPPING.USER_RETRIEVE_FAIL_01);
        }

        return super.getResultMap(userInfo, RESULT_CODE_MAPPING.SUCCESS);
    }

    @Override
    public Map<String, Object> updateUserPortalSettingInfo(Map<String, Object> param) {
        // 유저 포털 설정 정보 업데이트
        Map<String, Object> queryParam = new HashMap<>();

        queryParam.put("userId", param.get("userId"));
        queryParam.put("locale", param.get("language"));
        // The three flags depend only on whether a key is present, so a key sent with any value,
        // even false, counts as enabled.
        queryParam.put("isSessionOutEnabled", param.containsKey("autoSessionOut"));
        queryParam.put("isDashboardSessionOutEnabled", param.containsKey("excludeDashboard"));
        queryParam.put("isMultiSessionEnabled", param.containsKey("multiSession"));
        // sessionOutTime is written only together with autoSessionOut; otherwise the key is left
        // out of the query map.
        if (param.containsKey("autoSessionOut")) {
            queryParam.put("sessionOutTime", param.get("sessionOutTime"));
        }
        // Success means at least one row was updated; zero rows maps to USER_UPDATE_FAIL_01 with
        // no data.
        boolean updateResult = userInfoDao.updateUserPortalSettingInfo(queryParam) > 0;

        LOG.info("================= [user-portal-setting] is success user setting? = {}\n",
                 updateResult);
        return super.getResultMap(null, updateResult ? RESULT_CODE_MAPPING.SUCCESS : RESULT_CODE_MAPPING.USER_UPDATE_FAIL_01);
    }

    @Override
    public Map<String, Object> updateUserPortalLocaleSettingInfo(Map<String, Object> param) {
        Map<String, Object> queryParam = new HashMap<>();
        // The user id is read from "inputedUserId" rather than "userId", and only locale goes into
        // the query map, so the other setting keys are absent.
        queryParam.put("userId", param.get("inputedUserId"));
        queryParam.put("locale", param.get("locale"));
        boolean updateResult = userInfoDao.updateUserPortalSettingInfo(queryParam) > 0;

        LOG.info("================= [user-portal-locale-setting] is success user setting? = {}\n",
                updateResult);
        return super.getResultMap(null, updateResult ? RESULT_CODE_MAPPING.SUCCESS : RESULT_CODE_MAPPING.USER_UPDATE_FAIL_01);
    }
}
