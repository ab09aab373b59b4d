/*
 * Exposes the user-access request REST endpoints under /user/{userId}. Each handler merges path
 * variables with query parameters or the JSON body into a fresh map and hands it to the injected
 * UserResourceRequestService, returning the service's map as the response. Path values are copied
 * first, so a query or body key of the same name wins. The PUT and DELETE patterns lack a leading
 * slash, which Spring adds, so they match the same /user/... URLs as the GET.
 */
package com.garvolio.broker.user.request.control;

import com.garvolio.broker.user.request.service.UserResourceRequestService;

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
public class UserAccessApplicationControl {

    private static final Logger LOG = LoggerFactory.getLogger(UserAccessApplicationControl.class);

    /**
     * Injected by type; with more than one UserResourceRequestService bean, Spring resolves the
     * choice by this field name, so the name decides which implementation handles access requests.
     */
    @Autowired
    private UserResourceRequestService userAccessRequestService;

    /**
     * 获取用户的申请列表
     * */
    @RequestMapping(value = "/user/{userId}/access/applicationRequests", method = RequestMethod.GET)
    public Map<String,Object> getUserAccessRequestList(HttpServletRequest request, @PathVariable Map<String,Object> pathParam, @RequestParam Map<String,Object> reqParam){

        LOG.info("================= [user-access-request-list] request = {}", reqParam);
        // With path {userId: 7} and query {status: x}, the service receives {userId: 7, status:
        // x}; a query userId would replace the path one.
        Map<String, Object> start = new HashMap<>();
        start.putAll(pathParam);
        start.putAll(reqParam);
        LOG.info("================= [user-access-request-list] start = {}", reqParam);
        return userAccessRequestService.getUserResourceRequestList(start);

    }

    /**
     * 获取用户的某一个申请
     * */
    @RequestMapping(value = "/user/{userId}/access/request/{requestId}", method = RequestMethod.GET)
    public Map<String,Object> getUserAccessRequest(HttpServletRequest request, @PathVariable Map<String,Object> pathParam,@RequestParam Map<String,Object> reqParam){

        // The map carries userId and requestId from the path, which the single-record lookup
        // relies on unless the query string overrides them.
        Map<String, Object> start = new HashMap<>();
        start.putAll(pathParam);
        start.putAll(reqParam);
        return userAccessRequestService.getUserResourceRequestOne(start);

    }

    /**
     * 更新用户申请
     * */
    @RequestMapping(value = "user/{userId}/access/request/{requestId}", method = RequestMethod.PUT)
    public Map<String,Object> updateUserAccessRequest(HttpServletRequest request, @PathVariable Map<String,Object> pathParam,@RequestBody Map<String,Object> bodyParam){

        // Unlike the disk PUT, this update reads a required JSON body, so body fields reach the
        // update and can override path ids.
        Map<String, Object> start = new HashMap<>();
        start.putAll(pathParam);
        start.putAll(bodyParam);
        return userAccessRequestService.updateUserResourceRequest(start);

    }

    /**
     * 删除某一个用户的当前申请
     * */
    @RequestMapping(value = "user/{userId}/access/request/{requestId}", method = RequestMethod.DELETE)
    public Map<String,Object> deleteUserAccessRequest(HttpServletRequest request, @PathVariable Map<String,Object> pathParam,@RequestParam Map<String,Object> bodyParam){

        // Going by the @RequestParam annotation, these values come from the query string despite
        // the parameter's name, so a DELETE needs no body.
        LOG.info("================= [user-access-request-delete] request = {}", bodyParam);
        Map<String, Object> start = new HashMap<>();
        start.putAll(pathParam);
        start.putAll(bodyParam);
        LOG.info("================= [user-access-request-delete] start = {}", start);
        return userAccessRequestService.deleteUserResourceRequest(start);

    }

    /**
     * 申请接入
     * */
    @RequestMapping(value = "/user/{userId}/access/request", method = RequestMethod.POST)
    public Map<String,Object> requestUserAccessApplication(HttpServletRequest request, @PathVariable Map<String,Object> pathParam,@RequestBody Map<String,Object> bodyParam){

        LOG.info("================= [user-access-request] request = {}", bodyParam);
        // Only userId comes from the path here, so the JSON body supplies every other field of the
        // new access request.
        Map<String, Object> start = new HashMap<>();
        start.putAll(pathParam);
        start.putAll(bodyParam);
        LOG.info("================= [user-access-request] start = {}", start);
        return userAccessRequestService.requestUserResource(start);

    }


}
