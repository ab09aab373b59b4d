/*
 * Serves a user's disks from the user record returned by UserInfoDao and sends attach and detach
 * requests to ManagerRestRequestService. The full list comes straight from diskList with no
 * manager call. The attachable list is that list minus every disk named by some desktop's
 * attachedUserDiskId. Attach and detach forward requestNodeData unchanged and turn a null response
 * or a non-zero resultCode into distinct failure codes through getResultMap.
 */
package com.garvolio.broker.user.user.service.impl;

import com.garvolio.broker.user.manager.service.ManagerRestRequestService;
import com.garvolio.broker.user.user.dao.UserInfoDao;
import com.garvolio.broker.user.user.service.UserDiskService;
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
 * 사용자 Disk 관련 Service 구현체
 *
 * @class name : com.garvolio.broker.user.user.service.impl.UserDiskServiceImpl
 */
@Service
public class UserDiskServiceImpl extends BaseUserService implements UserDiskService {
    private static final Logger LOG = LoggerFactory.getLogger(UserDiskServiceImpl.class);

    @Autowired
    private UserInfoDao userInfoDao;

    @Autowired
    private ManagerRestRequestService managerRestRequestService;

    /**
     * 사용자에게 부여된 모든 Disk 정보를 요청 결과 형태로 반환한다
     *
     * @param param {@link Map} of user ID and token
     * @return {@link Map} of assigned user disk list
     */
    @Override
    @SuppressWarnings("unchecked")
    public Map<String, Object> getAssignedUserDiskList(Map<String, Object> param) {
        // The disk list is returned exactly as stored in the user record, with no manager
        // enrichment, unlike the desktop listing.
        Map<String, Object> userInfo = userInfoDao.getUser(param);

        LOG.info("================= [user-disk-list] userInfo query ID is '{}' ? = {}", param.get("userId"));
        if (userInfo == null) {
            LOG.info("================= [user-disk-list] is userInfo query success? = {}\n", false);

            return super.getResultMap(null, RESULT_CODE_MAPPING.USER_RETRIEVE_FAIL_01);
        }

        List<Map<String, Object>> userDiskInfoList = (List<Map<String, Object>>) userInfo.get("diskList");
        if (userDiskInfoList == null) {
            LOG.info("================= [user-disk-list] is user disk list query success? = {}\n", false);

            return super.getResultMap(null, RESULT_CODE_MAPPING.USER_RETRIEVE_FAIL_05);
        }

        LOG.info("================= [user-disk-list] is user disk list query success? = {}\n", true);

        return super.getResultMap(userDiskInfoList, RESULT_CODE_MAPPING.SUCCESS);
    }

    /**
     * Disk 와 Desktop 을 Attach 한다
     *
     * @param param {@link Map} of Desktop node data
     * @return {@link Map} of disk attach result
     */
    @Override
    public Map<String, Object> attachDiskToDesktop(Map<String, Object> param) {
        // requestNodeData is forwarded as is. A null response maps to USER_UPDATE_FAIL_05 and a
        // non-zero resultCode to USER_UPDATE_FAIL_06, the same codes the desktop power control
        // uses.
        Map<String, Object> requestParam = (Map<String, Object>) param.get("requestNodeData");
        Map<String, Object> requestResult = managerRestRequestService.attachDiskToDesktop(requestParam);

        if (requestResult == null) {
            LOG.info("================= [user-disk-attach] manager request result = {} ({})\n", false, "fail to manager reuqest");

            return super.getResultMap(null, RESULT_CODE_MAPPING.USER_UPDATE_FAIL_05);
        }

        // The cast unboxes resultCode, so the manager must return it as an Integer.
        int resultCode = (int) requestResult.get("resultCode");
        if (resultCode != 0) {
            LOG.info("================= [user-disk-attach] is disk attach success? = {} ({})\n", false, "desktop & disk mapping fail");

            return super.getResultMap(null, RESULT_CODE_MAPPING.USER_UPDATE_FAIL_06);
        }

        LOG.info("================= [user-disk-attach] is disk attach success? = {}\n", true);

        return super.getResultMap(null, RESULT_CODE_MAPPING.SUCCESS);
    }

    /**
     * Disk 를 Desktop 에서 Detach 한다
     *
     * @param param {@link Map} of Desktop node data
     * @return {@link Map} of disk detach result
     */
    @Override
    public Map<String, Object> detachDiskFromDesktop(Map<String, Object> param) {
        // Detach follows the same steps as attach but reports its own codes: USER_UPDATE_FAIL_07
        // for a null response and USER_UPDATE_FAIL_08 for a non-zero resultCode.
        Map<String, Object> requestParam = (Map<String, Object>) param.get("requestNodeData");
        Map<String, Object> requestResult = managerRestRequestService.detachDiskFromDesktop(requestParam);

        if (requestResult == null) {
            LOG.info("================= [user-disk-detach] manager request result = {} ({})\n", false, "fail to manager reuqest");

            return super.getResultMap(null, RESULT_CODE_MAPPING.USER_UPDATE_FAIL_07);
        }

        int resultCode = (int) requestResult.get("resultCode");
        if (resultCode != 0) {
            LOG.info("================= [user-disk-detach] is disk detach success? = {} ({})\n", false, "desktop & disk unmapping fail");

            return super.getResultMap(null, RESULT_CODE_MAPPING.USER_UPDATE_FAIL_08);
        }

        LOG.info("================= [user-disk-detach] is disk detach success? = {}\n", true);

        return super.getResultMap(null, RESULT_CODE_MAPPING.SUCCESS);
    }

    @Override
    public Map<String, Object> getAssginedUserDiskOne(Map<String, Object> param) {
        // Disks are matched on their userDiskId field while the caller supplies the id under
        // diskId. The list result and USER_RETRIEVE_FAIL_05 are passed to getResultOne.
        return super.getResultOne(getAssignedUserDiskList(param), "userDiskId", param.get("diskId"),
                                  RESULT_CODE_MAPPING.USER_RETRIEVE_FAIL_05);
    }

    /**
     * 사용자 Disk 중 Desktop 에 이미 연결된 Disk 를 제외한 목록을 요청 결과 형태로 반환한다
     *
     * @param param {@link Map} of user ID and token
     * @return {@link Map} of attachable disk list
     */
    @Override
    @SuppressWarnings("unchecked")
    public Map<String, Object> getAttachableUserDiskList(Map<String, Object> param) {
        Map<String, Object> userInfo = userInfoDao.getUser(param);

        LOG.info("================= [user-attachableDisk-list] userInfo query ID is '{}'", param.get("userId"));
        if (userInfo == null) {
            LOG.info("================= [user-attachableDisk-list] is userInfo query success? = {}\n", false);

            return super.getResultMap(null, RESULT_CODE_MAPPING.USER_RETRIEVE_FAIL_01);
        }

        // Both lists must be present. A missing diskList or desktopList gives USER_RETRIEVE_FAIL_05.
        List<Map<String, Object>> userDiskInfoList = (List<Map<String, Object>>) userInfo.get("diskList");
        List<Map<String, Object>> userDesktopInfoList = (List<Map<String, Object>>) userInfo.get("desktopList");
        if (userDiskInfoList == null || userDesktopInfoList == null) {
            LOG.info("================= [user-attachableDisk-list] is user disk list query success? = {}\n", false);

            return super.getResultMap(null, RESULT_CODE_MAPPING.USER_RETRIEVE_FAIL_05);
        }

        // Works on a copy so that removals do not shrink the diskList held in the user record.
        List<Map<String, Object>> attachableUserDiskList = new ArrayList<>(userDiskInfoList);
        Map<Object, Object> userDiskInfoListMap = new HashMap<>();
        // Indexes disks by userDiskId so each desktop's attachedUserDiskId resolves to the disk
        // map from the list. When a userDiskId repeats, the last disk wins.
        userDiskInfoList.forEach(userDiskInfo -> userDiskInfoListMap.put(userDiskInfo.get("userDiskId"), userDiskInfo));

        // A disk is dropped for each desktop that names it. For example, disks d1, d2 and d3 with
        // desktops attached to d1 and d3 leave only d2.
        for (Map<String, Object> userDesktopInfo : userDesktopInfoList) {
            String attachedUserDiskId = (String) userDesktopInfo.get("attachedUserDiskId");

            // An empty attachedUserDiskId skips the lookup and removes nothing.
            if (!"".equals(attachedUserDiskId)) {
                Map<String, Object> attachedUserDiskInfo = (Map<String, Object>) userDiskInfoListMap.get(attachedUserDiskId);
                // remove(Object) deletes the first element equal to the looked-up map, so map
                // equality, not identity, decides which entry is removed.
                attachableUserDiskList.remove(attachedUserDiskInfo);
            }
        }

        LOG.info("================= [user-attachableDisk-list] is retrieve attachableDisk list success? = {}\n", true);

        return super.getResultMap(attachableUserDiskList, RESULT_CODE_MAPPING.SUCCESS);
    }
}
