/*
 * Returns a desktop assigned to a user in two steps: the assignment is first removed through the
 * returning DAO, then the manager server is asked to handle the desktop, but only for desktops
 * taken from a request desktop pool. Input arrives as params with a nested requestNodeData map;
 * the DAO gets that nested map while the manager call receives the whole params. Each outcome is
 * wrapped with a result code by the inherited getResultMap. The returnable list simply reuses the
 * user's assigned desktop list.
 */
package com.garvolio.broker.user.returning.service.impl;

import com.garvolio.broker.user.manager.service.ManagerRestRequestService;
import com.garvolio.broker.user.returning.dao.UserResourceReturningDao;
import com.garvolio.broker.user.returning.service.UserResourceReturningService;
import com.garvolio.broker.user.user.service.UserDesktopService;
import com.garvolio.common.custom.service.BaseUserService;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Desktop 회수 처리(PROVIDER)를 담당한다.
 */
@Service("desktopReturningService")
public class DesktopReturningServiceImpl extends BaseUserService implements UserResourceReturningService {

    private static final Logger LOG = LoggerFactory.getLogger(DesktopReturningServiceImpl.class);
    
    @Autowired
    private UserDesktopService userDesktopService;
    
    @Autowired
    private UserResourceReturningDao desktopReturningDao;

    @Autowired
    private ManagerRestRequestService managerRestRequestService;
    
    @Override
    public Map<String, Object> returnUserResource(Map<String, Object> params) {
        
        // DB 정보 제거 후 send manager server
        Map<String, Object> requestData = (Map<String, Object>) params.get("requestNodeData");
        
        // Zero or less from the DAO ends the call with USER_RETURNING_FAIL_01, before any manager
        // request.
        int desktopReturningResult = desktopReturningDao.returnResource(requestData);
        
        if (desktopReturningResult <= 0) {
            LOG.info("================= [return-desktop] is desktop returning success? (remove db assign) = {}\n", 
                false);
            return super.getResultMap(null, RESULT_CODE_MAPPING.USER_RETURNING_FAIL_01);
        }
        
        // A null or empty requestDesktopId selects the shared-pool branch below.
        String requestDesktopId = (String) requestData.get("requestDesktopId");
        
        if (requestDesktopId != null && !"".equals(requestDesktopId)) {
            // request desktop pool에서 데스크톱 받은 데스크톱 회수 요청 일 때만 재생성 작업한다.
            
            Map<String, Object> returnRequestResult = managerRestRequestService.returnDesktop(params);
            
            // Failure means no reply, or a resultCode equal to the string "0"; any other value,
            // even a missing resultCode, counts as success.
            if (returnRequestResult == null || "0".equals(returnRequestResult.get("resultCode"))) {
                LOG.info("================= [return-desktop] is desktop returning success? (request manager server) = {}\n", 
                    false);
                return super.getResultMap(null, RESULT_CODE_MAPPING.USER_RETURNING_FAIL_04);
            }
        } else {
            // 가상자원을 manager 에 재생성 요청하지 않아도 된다.
            LOG.info("================= [return-desktop] request is 'shared desktop pool'... desktop rebuild skip...\n");
            
            // Shared-pool desktops succeed on the DB step alone.
            return super.getResultMap(null, RESULT_CODE_MAPPING.SUCCESS);
        }
        
        LOG.info("================= [return-desktop] is desktop returning success? = {}\n", true);
        return super.getResultMap(null, RESULT_CODE_MAPPING.SUCCESS);
    }

    @Override
    public Map<String, Object> getReturnableUserResourceList(Map<String, Object> params) {
        return userDesktopService.getAssignedUserDesktopList(params);
    }

}
