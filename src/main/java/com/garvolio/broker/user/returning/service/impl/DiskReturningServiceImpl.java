/*
 * Returns a disk assigned to a user: the assignment is removed through the returning DAO using the
 * nested requestNodeData map, then the manager server is always asked to return the disk with the
 * full params. A failure in either step yields its own result code. The returnable list reuses the
 * user's assigned disk list.
 */
package com.garvolio.broker.user.returning.service.impl;

import com.garvolio.broker.user.manager.service.ManagerRestRequestService;
import com.garvolio.broker.user.returning.dao.UserResourceReturningDao;
import com.garvolio.broker.user.returning.service.UserResourceReturningService;
import com.garvolio.broker.user.user.service.UserDiskService;
import com.garvolio.common.custom.service.BaseUserService;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Disk 회수 처리(PROVIDER)를 담당한다.
 */
@Service("diskReturningService")
public class DiskReturningServiceImpl extends BaseUserService implements UserResourceReturningService {

    private static final Logger LOG = LoggerFactory.getLogger(DiskReturningServiceImpl.class);
    
    @Autowired
    private UserDiskService userDiskService;
    
    @Autowired
    private UserResourceReturningDao diskReturningDao;

    @Autowired
    private ManagerRestRequestService managerRestRequestService;
    
    @Override
    public Map<String, Object> returnUserResource(Map<String, Object> params) {
        
        Map<String, Object> requestData = (Map<String, Object>) params.get("requestNodeData");
        
        // Zero or less ends the call with USER_RETURNING_FAIL_02, and the manager is never
        // contacted.
        int returnResult = diskReturningDao.returnResource(requestData);
                
        if (returnResult <= 0) {
            LOG.info("================= [return-disk] is disk returning success?(remove db assign) = {}\n", 
                false);
            return super.getResultMap(null, RESULT_CODE_MAPPING.USER_RETURNING_FAIL_02);
        }
             
        // Unlike desktop returning, there is no requestDesktopId check here; every disk that
        // passes the DB step goes to the manager.
        Map<String, Object> returnRequestResult = managerRestRequestService.returnDisk(params);
        
        // No reply, or a resultCode of "0", maps to USER_RETURNING_FAIL_04; any other resultCode,
        // including none, continues to SUCCESS.
        if (returnRequestResult == null || "0".equals(returnRequestResult.get("resultCode"))) {
            LOG.info("================= [return-disk] is disk returning success?(request manager server) = {}\n", 
                false);
            return super.getResultMap(null, RESULT_CODE_MAPPING.USER_RETURNING_FAIL_04);
        }
        
        LOG.info("================= [return-disk] is disk returning success? = {}\n", 
            true);
        return super.getResultMap(null, RESULT_CODE_MAPPING.SUCCESS);
    }

    @Override
    public Map<String, Object> getReturnableUserResourceList(Map<String, Object> params) {
        return userDiskService.getAssignedUserDiskList(params);
    }

}
