/*
 * Exposes the disk-application REST endpoints under /user/{userId}. Each handler copies every URI
 * template variable and then every query parameter or JSON body field into one fresh map. It
 * passes that map unchanged to the injected UserResourceRequestService and returns the service's
 * map as the response body. Because path values are copied first, a query or body key that repeats
 * a path name such as userId or requestId replaces the path value. No state is kept between calls
 * apart from the injected service.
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
public class DiskApplicationControl {

    /**
     * Static logger shared by all handlers; the bracketed tag in each message names the endpoint,
     * so log entries can be filtered per operation.
     */
    private static final Logger LOG = LoggerFactory.getLogger(DiskApplicationControl.class);

    /**
     * Injected by type; if several UserResourceRequestService beans exist, Spring falls back to
     * matching this field name against bean names, so renaming the field can change which
     * implementation serves these endpoints.
     */
    @Autowired
    private UserResourceRequestService diskApplicationRequestService;

    /**
     * 申请的磁盘列表
     * */
    @RequestMapping(value = "/user/{userId}/requestableDiskPools", method = RequestMethod.GET)
    public Map<String, Object> getRequestableDiskPoolList(HttpServletRequest request, @PathVariable Map<String,Object> pathParam, @RequestParam Map<String,Object> reqParam){

        LOG.info("================= [disk-application-requestable-pool] request = {}", reqParam);
        // Merge into a new map so the service gets a single lookup; with path {userId: 7} and
        // query {userId: 9, page: 1} the result is {userId: 9, page: 1}, because reqParam is
        // copied last.
        Map<String, Object> start = new HashMap<>();
        start.putAll(pathParam);
        start.putAll(reqParam);
        LOG.info("================= [disk-application-requestable-pool] start = {}", start);
        // The service's map is returned as is, and Spring serialises it as the response body
        // because the class is a @RestController.
        return diskApplicationRequestService.getRequestableUserResourceList(start);

    }

    /**
     * 获取磁盘申请列表
     * */
    @RequestMapping(value = "/user/{userId}/disk/applicationRequests" , method = RequestMethod.GET)
    public Map<String,Object> getDiskApplicationRequestList(HttpServletRequest request, @PathVariable Map<String,Object> pathParam, @RequestParam Map<String,Object> reqParam){

        LOG.info("================= [disk-application-request-list] request = {}", reqParam);
        // Same merge as above: the list lookup receives userId from the path plus whatever query
        // keys the client sends.
        Map<String,Object> start = new HashMap<>();
        start.putAll(pathParam);
        start.putAll(reqParam);
        LOG.info("================= [disk-application-request-list] start = {}",start);
        return diskApplicationRequestService.getUserResourceRequestList(start);

    }

    /**
     * 获取某一个磁盘申请
     * */
    @RequestMapping(value = "/user/{userId}/disk/applicationRequest/{requestId}",method = RequestMethod.GET)
    public Map<String,Object> getDiskApplicationRequest(HttpServletRequest request, @PathVariable Map<String,Object> pathParam, @RequestParam Map<String,Object> reqParam){

        // requestId comes from the path, so the single-record lookup sees both userId and
        // requestId unless the query string overrides them.
        Map<String,Object> start = new HashMap<>();
        start.putAll(pathParam);
        start.putAll(reqParam);
        return diskApplicationRequestService.getUserResourceRequestOne(start);

    }
    
    /**
     * 更新磁盘申请
     * */
    @RequestMapping(value = "/user/{userId}/disk/applicationRequest/{requestId}",method = RequestMethod.PUT)
    public Map<String,Object> updateDiskApplicationRequest(HttpServletRequest request, @PathVariable Map<String,Object> pathParam, @RequestParam Map<String,Object> reqParam){

        // This PUT takes its fields from the query string (@RequestParam), so only query values
        // reach the update; any JSON body is not read.
        Map<String,Object> start = new HashMap<>();
        start.putAll(pathParam);
        start.putAll(reqParam);
        return diskApplicationRequestService.updateUserResourceRequest(start);

    }

    /**
     * 删除磁盘申请
     * */
    @RequestMapping(value = "/user/{userId}/disk/applicationRequest/{requestId}",method = RequestMethod.DELETE)
    public Map<String,Object> deleteDiskApplicationRequest(HttpServletRequest request, @PathVariable Map<String,Object> pathParam,@RequestBody Map<String,Object> bodyParam){

        // The JSON body is required by @RequestBody, so a DELETE sent without one is rejected
        // before this line runs; the two log lines show which body keys replaced path values.
        LOG.info("================= [disk-application-request-delete] request = {}", bodyParam);
        Map<String,Object> start = new HashMap<>();
        start.putAll(pathParam);
        start.putAll(bodyParam);
        LOG.info("================= [disk-application-request-delete] start = {}", start);
        return diskApplicationRequestService.deleteUserResourceRequest(start);

    }

    /**
     * 申请磁盘
     * */
    @RequestMapping(value = "/user/{userId}/diskPool/{diskPoolId}/request",method = RequestMethod.POST)
    public Map<String,Object> requestDiskApplication(HttpServletRequest request, @PathVariable Map<String,Object> pathParam, @RequestBody Map<String,Object> bodyParam){

        LOG.info("================= [disk-application-request] request = {}", bodyParam);
        // The merged map carries userId and diskPoolId from the path plus every top-level field of
        // the JSON body; a body field with either name takes precedence.
        Map<String,Object> start = new HashMap<>();
        start.putAll(pathParam);
        start.putAll(bodyParam);
        LOG.info("================= [disk-application-request] start = {}", start);
        // Nothing here catches exceptions, so any failure in the service propagates to Spring's
        // error handling instead of producing a map response.
        return diskApplicationRequestService.requestUserResource(start);

    }


}
