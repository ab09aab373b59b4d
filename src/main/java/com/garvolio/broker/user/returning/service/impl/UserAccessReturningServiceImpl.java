/*
 * Returns a user's access assignment with a single DB step through the returning DAO and no
 * manager server request. The returnable list comes from the same UserAccessService call that the
 * access list endpoint uses.
 */
package com.garvolio.broker.user.returning.service.impl;

import com.garvolio.broker.user.returning.dao.UserResourceReturningDao;
import com.garvolio.broker.user.returning.service.UserResourceReturningService;
import com.garvolio.broker.user.user.service.UserAccessService;
import com.garvolio.common.custom.service.BaseUserService;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * User Access 회수 처리(PROVIDER)를 담당한다.
 */
@Service("userAccessReturningService")
public class UserAccessReturningServiceImpl extends BaseUserService implements UserResourceReturningService {

    private static final Logger LOG = LoggerFactory.getLogger(UserAccessReturningServiceImpl.class);
    
    @Autowired
    private UserAccessService userAccessService;
    
    @Autowired
    private UserResourceReturningDao accessReturningDao;
    
    
    @Override
    public Map<String, Object> returnUserResource(Map<String, Object> params) {
        
        Map<String, Object> requestData = (Map<String, Object>) params.get("requestNodeData");
        
        // Only the nested requestNodeData map reaches the DAO; other top-level params keys are not
        // read.
        int returnUserAccessResult = accessReturningDao.returnResource(requestData);
        
        if (returnUserAccessResult <= 0) {
            // Zero or less is logged together with the failure code and returned as
            // USER_RETURNING_FAIL_01, the same code the desktop DB step uses.
            LOG.info("================= [user-access-return] is user access returning success? = {}, resultCode = {}", false, RESULT_CODE_MAPPING.USER_RETURNING_FAIL_01.code());
            return super.getResultMap(null, RESULT_CODE_MAPPING.USER_RETURNING_FAIL_01);
        }
        
        LOG.info("================= [user-access-return] is user access returning success? = {}", true);
        return super.getResultMap(null, RESULT_CODE_MAPPING.SUCCESS);
    }
    
    /**
     * 회수 가능한 사용자에게 할당된 접근(access) 목록을 얻어온다.
     */
    @Override
    public Map<String, Object> getReturnableUserResourceList(Map<String, Object> params) {
        // Passes params through unchanged, so the caller's filters apply just as they do in the
        // access list endpoint.
        return userAccessService.getUserAssginedAccessList(params);
    }

}
