/*
 * Exposes two REST endpoints for access returning: a DELETE that returns one access of a user and
 * a GET that lists the accesses that user can return. Each handler merges the URI path variables
 * with the body or query parameters into one map and passes it to the injected
 * UserResourceReturningService. The service's result map is sent back unchanged.
 */
package com.garvolio.broker.user.returning.control;

import com.garvolio.broker.user.returning.service.UserResourceReturningService;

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
public class AccessReturningControl {

    private static final Logger LOG = LoggerFactory.getLogger(AccessReturningControl.class);
    @Autowired
    private UserResourceReturningService userAccessReturningService;

    @RequestMapping(value="/user/{userId}/access/{accessId}/returning", method= RequestMethod.DELETE)
    public Map<String, Object> returnUserAccessSetting(HttpServletRequest request, @PathVariable Map<String, Object> pathParam, @RequestBody Map<String, Object> bodyParam) {
        LOG.info("================= [user-access-return] request = {}", bodyParam);

        // Path values go in first and body values second, so a body key matching a path variable
        // wins; for example, path userId=u1 with body userId=u2 leaves userId=u2.
        Map<String, Object> merged = new HashMap<>();
        merged.putAll(pathParam);
        merged.putAll(bodyParam);

        LOG.info("================= [user-access-return] start = {}", merged);
        return userAccessReturningService.returnUserResource(merged);
    }

    @RequestMapping(value="/user/{userId}/returnableAccesses", method=RequestMethod.GET)
    public Map<String, Object> getReturnableDesktopList(HttpServletRequest request, @PathVariable Map<String, Object> pathParam, @RequestParam Map<String, Object> reqParam) {
        LOG.info("================= [user-access-returnable-list] request = {}", reqParam);

        // Query parameters are put after the path variables, so a query userId overrides the one
        // in the URI.
        Map<String, Object> merged = new HashMap<>();
        merged.putAll(pathParam);
        merged.putAll(reqParam);

        LOG.info("================= [user-access-returnable-list] start = {}", merged);
        return userAccessReturningService.getReturnableUserResourceList(merged);
    }
}
