/*
 * REST endpoints for reading the accesses assigned to a user: one list route and one single-item
 * route. Each handler copies URI template variables and query parameters into one fresh map and
 * hands it to UserAccessService without further checks.
 */
package com.garvolio.broker.user.user.control;

import com.garvolio.broker.user.user.service.UserAccessService;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
public class UserAccessControl {
    private final static Logger LOG = LoggerFactory.getLogger(UserAccessControl.class);
    
    @Autowired
    private UserAccessService userAccessService;
    
    /**
     * The path map holds only userId; the query map carries any filter parameters, one string
     * value per name.
     */
    @RequestMapping(value="/user/{userId}/accesses", method=RequestMethod.GET)
    public Map<String, Object> getUserAssignedAccessList(HttpServletRequest request
                                                       , @PathVariable Map<String, Object> pathParams
                                                       , @RequestParam Map<String, Object> requestParams) {
        LOG.info("================= [user-access-list] request = {}", requestParams);
        
        Map<String, Object> params = new HashMap<>();
        params.putAll(pathParams);
        // Query parameters are copied after path variables, so a same-named query key wins:
        // /user/a/accesses?userId=b passes userId b to the service.
        params.putAll(requestParams);
        
        LOG.info("================= [user-access-list] start = {}", params);
        
        return userAccessService.getUserAssginedAccessList(params);
    }
    
    /**
     * The path map holds both userId and accessId here, merged with the same override order as the
     * list route.
     */
    @RequestMapping(value="/user/{userId}/access/{accessId}", method=RequestMethod.GET)
    public Map<String, Object> getUserAssignedAccess(HttpServletRequest request
                                                   , @PathVariable Map<String, Object> pathParams
                                                   , @RequestParam Map<String, Object> requestParams) {
        LOG.info("================ [user-access-one] request = {}", requestParams);
        
        Map<String, Object> params = new HashMap<>();
        params.putAll(pathParams);
        params.putAll(requestParams);
        
        LOG.info("================ [user-access-one] start = {}", params);
        
        return userAccessService.getUserAssginedAccessOne(params);
    }
}
