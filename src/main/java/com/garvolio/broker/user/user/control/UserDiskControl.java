/*
 * REST endpoints for disks assigned to a user: listing them, reading one, attaching one to a
 * desktop, detaching it, and listing disks that can be attached. GET handlers merge URI template
 * variables with query parameters, and PUT handlers merge them with the whole JSON body. Each
 * handler passes the resulting map to UserDiskService unchanged. The list route uses the same
 * service call the disk returning service uses for its returnable list.
 */
package com.garvolio.broker.user.user.control;

import com.garvolio.broker.user.user.service.UserDiskService;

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
public class UserDiskControl {
    private final static Logger LOG = LoggerFactory.getLogger(UserDiskControl.class);
    
    @Autowired
    private UserDiskService userDiskService;
    
    /**
     * The path map carries userId; query parameters arrive with one string value per name.
     */
    @RequestMapping(value="/user/{userId}/disks", method=RequestMethod.GET)
    public Map<String, Object> getUserAssignedDiskList(HttpServletRequest request
                                                     , @PathVariable Map<String, Object> pathParams
                                                     , @RequestParam Map<String, Object> requestParams) {
    
        LOG.info("================= [user-disk-list] request = {}", requestParams);
        
        Map<String, Object> params = new HashMap<>();
        params.putAll(pathParams);
        // Query keys are copied after path variables, so ?userId=b on /user/a/disks sends userId b
        // to the service.
        params.putAll(requestParams);
        
        LOG.info("================= [user-disk-list] start = {}", params);
        
        return userDiskService.getAssignedUserDiskList(params);
    }
    
    
    /**
     * The path map holds userId and diskId, merged with query parameters in the same override
     * order.
     */
    @RequestMapping(value="/user/{userId}/disk/{diskId}", method=RequestMethod.GET)
    public Map<String, Object> getUserAssignedDisk(HttpServletRequest request
                                                 , @PathVariable Map<String, Object> pathParams
                                                 , @RequestParam Map<String, Object> requestParams) {
        LOG.info("================ [user-disk-one] request = {}", requestParams);
        
        Map<String, Object> params = new HashMap<>();
        params.putAll(pathParams);
        params.putAll(requestParams);
        
        LOG.info("================ [user-disk-one] start = {}", params);
         
        return userDiskService.getAssginedUserDiskOne(params);
    }

    
    /**
     * PUT with a JSON body; the whole body is merged, not a nested requestNodeData map as in the
     * user info updates.
     */
    @RequestMapping(value="/user/{userId}/disk/{diskId}/attach", method=RequestMethod.PUT)
    public Map<String, Object> attachDiskToDesktop(HttpServletRequest request
                                                 , @PathVariable Map<String, Object> pathParams
                                                 , @RequestBody Map<String, Object> requestBody) {
        LOG.info("================ [user-disk-attach] request = {}", requestBody);
        
        Map<String, Object> params = new HashMap<>();
        params.putAll(pathParams);
        // Body keys are copied last, so a body diskId or userId replaces the path value.
        params.putAll(requestBody);
        
        LOG.info("================ [user-disk-attach] start = {}", params);
        
        return userDiskService.attachDiskToDesktop(params);
    }
    

    /**
     * Same path-then-body merge as attach, with the same override rule, routed to the detach
     * service call.
     */
    @RequestMapping(value="/user/{userId}/disk/{diskId}/detach", method=RequestMethod.PUT)
    public Map<String, Object> detachDiskFromDesktop(HttpServletRequest request
                                                   , @PathVariable Map<String, Object> pathParams
                                                   , @RequestBody Map<String, Object> requestBody) {
        LOG.info("================ [user-disk-detach] request = {}", requestBody);
        
        Map<String, Object> params = new HashMap<>();
        params.putAll(pathParams);
        params.putAll(requestBody);
        
        LOG.info("================ [user-disk-detach] start = {}", params);
        
        return userDiskService.detachDiskFromDesktop(params);
    }


    /**
     * Only userId comes from the path; this route has no diskId template variable.
     */
    @RequestMapping(value="/user/{userId}/attachableDisks", method=RequestMethod.GET)
    public Map<String, Object> getAttachableDiskList(HttpServletRequest request
                                                   , @PathVariable Map<String, Object> pathParams
                                                   , @RequestParam Map<String, Object> requestParams) {
        LOG.info("================ [user-attachableDisk-list] request = {}", requestParams);
        
        Map<String, Object> params = new HashMap<>();
        params.putAll(pathParams);
        // Query parameters override path variables of the same name, as in the other GET routes.
        params.putAll(requestParams);
        
        LOG.info("================ [user-attachableDisk-list] start = {}", params);
        
        return userDiskService.getAttachableUserDiskList(params);
    }
}
