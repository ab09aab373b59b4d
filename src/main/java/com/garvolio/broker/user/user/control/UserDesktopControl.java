/*
 * REST endpoints for desktops assigned to a user: listing them, reading one, listing one desktop's
 * policies, and changing its power state. Every handler builds a new map from the URI template
 * variables, then adds query parameters for GET routes or the JSON body for the PUT route. It
 * passes that map to UserDesktopService unchanged. The list route calls the same service method
 * the desktop returning service uses for its returnable list.
 */
package com.garvolio.broker.user.user.control;

import com.garvolio.broker.user.user.service.UserDesktopService;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
public class UserDesktopControl {
    private final static Logger LOG = LoggerFactory.getLogger(UserDesktopControl.class);
    
    @Autowired
    private UserDesktopService userDesktopService;
    
    /**
     * The path map carries userId; query parameters arrive as one string value per name.
     */
    @RequestMapping(value="/user/{userId}/desktops", method=RequestMethod.GET)
    public Map<String, Object> getUserAssignedDesktopList(HttpServletRequest request
                                                        , @PathVariable Map<String, Object> pathParams
                                                        , @RequestParam Map<String, Object> requestParams) {
        LOG.info("================= [user-desktop-list] request = {}", requestParams);
        
        Map<String, Object> params = new HashMap<>();
        params.putAll(pathParams);
        // Added after the path variables, so a query key named userId replaces the one from the
        // URI.
        params.putAll(requestParams);
        
        LOG.info("================= [user-desktop-list] start = {}", params);
        
        return userDesktopService.getAssignedUserDesktopList(params);
    }
    
    /**
     * Both userId and desktopId come from the path; a query key with either name overrides them.
     */
    @RequestMapping(value="/user/{userId}/desktop/{desktopId}", method=RequestMethod.GET)
    public Map<String, Object> getUserAssignedDesktop(HttpServletRequest request
                                                    , @PathVariable Map<String, Object> pathParams
                                                    , @RequestParam Map<String, Object> requestParams) {
        LOG.info("================ [user-desktop-one] request = {}", requestParams);
        
        Map<String, Object> params = new HashMap<>();
        params.putAll(pathParams);
        params.putAll(requestParams);
        
        LOG.info("================= [user-desktop-one] start = {}", params);
        
        return userDesktopService.getAssignedUserDesktopOne(params);
    }
    
    /**
     * Same merge as the single-desktop route; the desktop is identified by path variables unless a
     * query key overrides them.
     */
    @RequestMapping(value="/user/{userId}/desktop/{desktopId}/policies", method=RequestMethod.GET)
    public Map<String, Object> getDesktopPolicyList(HttpServletRequest request
                                                  , @PathVariable Map<String, Object> pathParams
                                                  , @RequestParam Map<String, Object> requestParams) {
        LOG.info("================= [user-desktop-policy-list] request = {}", requestParams);
        
        Map<String, Object> params = new HashMap<>();
        params.putAll(pathParams);
        params.putAll(requestParams);
        
        LOG.info("================= [user-desktop-policy-list] start = {}", params);
        
        return userDesktopService.getDesktopPolicyList(params);
    }
    
    /**
     * PUT with a JSON body; unlike the user update routes, the whole body is merged here, not a
     * nested requestNodeData map.
     */
    @RequestMapping(value="/user/{userId}/desktop/{desktopId}/powerControl", method=RequestMethod.PUT)
    public Map<String, Object> controlDesktopPower(HttpServletRequest request
                                                 , @PathVariable Map<String, Object> pathParams
                                                 , @RequestBody Map<String, Object> requestBody) {
        LOG.info("================ [user-desktop-power-control] request = {}", requestBody);
        
        Map<String, Object> params = new HashMap<>();
        params.putAll(pathParams);
        // Body keys are copied last, so a body field named desktopId or userId overrides the path
        // value.
        params.putAll(requestBody);
        
        LOG.info("================ [user-desktop-power-control] start = {}", params);
        
        return userDesktopService.controlDesktopPower(params);
    }
    
}
