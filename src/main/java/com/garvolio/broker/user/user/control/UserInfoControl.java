/*
 * REST endpoints for a user's own profile: a session-based lookup, reading and updating the stored
 * user record, changing the password, listing policies, and reading and updating portal settings.
 * GET handlers merge URI template variables with query parameters. PUT handlers merge path
 * variables with the contents of the body's nested requestNodeData map, the same wrapper key the
 * returning services read. The merged map goes to UserInfoService unchanged.
 */
package com.garvolio.broker.user.user.control;

import com.garvolio.broker.user.user.service.UserInfoService;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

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
public class UserInfoControl {
    private final static Logger LOG = LoggerFactory.getLogger(UserInfoControl.class);
    
    @Autowired
    private UserInfoService userInfoService;
    
    
    /**
     * Takes no path or query input. The literal /user/session pattern is more specific than
     * /user/{userId}, so Spring routes this request here rather than to the DB lookup.
     */
    @RequestMapping(value="/user/session", method=RequestMethod.GET)
    public Map<String, Object> getUserInfoAtSession(HttpServletRequest request, HttpSession httpSession) {
        return userInfoService.getUserInfoAtSession(httpSession);
    }
    
    
    @RequestMapping(value="/user/{userId}", method=RequestMethod.GET)
    public Map<String, Object> getUserInfoAtDB(HttpServletRequest request
                                             , @PathVariable Map<String, Object> pathParams
                                             , @RequestParam Map<String, Object> requestParams) {
        LOG.info("================ [user-info] request = {}", requestParams);
        
        Map<String, Object> params = new HashMap<>();
        params.putAll(pathParams);
        // Query keys are copied after path variables, so ?userId=b on /user/a sends userId b.
        params.putAll(requestParams);
        
        LOG.info("================= [user-info] start = {}", params);
        
        return userInfoService.getUserInfoAtDB(params);
    }

    /**
     * Same path as the GET lookup, told apart by HTTP method.
     */
    @RequestMapping(value="/user/{userId}", method=RequestMethod.PUT)
    public Map<String, Object> updateUserInfo(HttpServletRequest request
                                             , @PathVariable Map<String, Object> pathParams
                                             , @RequestBody Map<String, Object> requestBody)  {
        LOG.info("================ [user-update] request = {}", requestBody);
        
        Map<String, Object> params = new HashMap<>();
        params.putAll(pathParams);
        // Only the contents of requestNodeData are merged; other top-level body keys are dropped.
        // If requestNodeData is missing, HashMap.putAll receives null and throws
        // NullPointerException; if it is not a map, the cast throws ClassCastException. Its keys
        // override path variables, so a userId inside it replaces the URI value.
        params.putAll((Map<String, Object>) requestBody.get("requestNodeData"));
        
        LOG.info("================ [user-update] request = {}", params);
        
        return userInfoService.updateUserInfoAtDB(params);
    }
    
    @RequestMapping(value="/user/{userId}/password", method=RequestMethod.PUT)
    public Map<String, Object> updateUserPassword(HttpServletRequest request
                                                , @PathVariable Map<String, Object> pathParams
                                                , @RequestBody Map<String, Object> requestBody) {
        // 비밀번호가 로그에 남지 않도록 경로 파라미터만 기록한다.
        LOG.info("================ [user-passowrd-update] request = {}", pathParams);
        
        Map<String, Object> params = new HashMap<>();
        params.putAll(pathParams);
        // Same requestNodeData merge as the user update, with the same null and override behavior.
        params.putAll((Map<String, Object>) requestBody.get("requestNodeData"));
        
        
        // Logs pathParams rather than params, because params now also holds every requestNodeData
        // value.
        LOG.info("================= [user-passowrd-update] start = {}", pathParams);
        
        return userInfoService.updateUserPassword(params);
    }
    
    /**
     * The path map carries userId; query parameters are merged after it with the same override
     * rule.
     */
    @RequestMapping(value="/user/{userId}/policies", method=RequestMethod.GET)
    public Map<String, Object> getUserPolicyList(HttpServletRequest request
                                               , @PathVariable Map<String, Object> pathParams
                                               , @RequestParam Map<String, Object> requestParams) {
        LOG.info("================ [user-policy-list] request = {}", requestParams);
        
        Map<String, Object> params = new HashMap<>();
        params.putAll(pathParams);
        params.putAll(requestParams);
        
        LOG.info("================= [user-policy-list] start = {}", params);
        
        return userInfoService.getUserPolicyList(params);
    }
      
    @RequestMapping(value="/user/{userId}/portalSetting", method=RequestMethod.GET)
    public Map<String, Object> getUserPortalSettingInfo(HttpServletRequest request
                                                      , @PathVariable Map<String, Object> pathParams
                                                      , @RequestParam Map<String, Object> requestParams) {
        LOG.info("================ [user-portal-setting] request = {}", requestParams);
        
        Map<String, Object> params = new HashMap<String, Object>();
        params.putAll(pathParams);
        params.putAll(requestParams);
        
        LOG.info("================ [user-portal-setting] start = {}", params);
        
        return userInfoService.getUserPortalSettingInfo(params);
    }

    /**
     * Shares the portalSetting path with the GET route, told apart by HTTP method.
     */
    @RequestMapping(value="/user/{userId}/portalSetting", method=RequestMethod.PUT)
    public Map<String, Object> updateUserPortalSettingInfo(HttpServletRequest request
                                                         , @PathVariable Map<String, Object> pathParams
                                                         , @RequestBody Map<String, Object> requestBody) {
        LOG.info("================ [user-portal-setting-update] request = {}", requestBody);
        
        Map<String, Object> params = new HashMap<>();
        params.putAll(pathParams);
        // Body data must sit under requestNodeData, as in the other user info updates; top-level
        // body keys are ignored.
        params.putAll((Map<String, Object>) requestBody.get("requestNodeData"));
        
        LOG.info("================= [user-portal-setting-update] start = {}", params);
        
        return userInfoService.updateUserPortalSettingInfo(params);
    }
    
}
