/*
 * Exposes two REST endpoints for disk returning: a DELETE that returns one disk of a user and a
 * GET that lists the disks that user can return. Each handler merges the path variables with the
 * body or query parameters into a single map for the injected UserResourceReturningService. The
 * handler returns that service's map as the response.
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
public class DiskReturningControl {

    private static final Logger LOG = LoggerFactory.getLogger(DiskReturningControl.class);
    @Autowired
    private UserResourceReturningService diskReturningService;

    @RequestMapping(value="/user/{userId}/disk/{diskId}/returning", method = RequestMethod.DELETE)
    public Map<String, Object> returnDisk(HttpServletRequest request, @PathVariable Map<String, Object> pathParam, @RequestBody Map<String, Object> bodyParam) {
        LOG.info("================= [return-disk] request = {}", bodyParam);

        // Path variables go in first and body entries second, so a body diskId would replace the
        // diskId from the URI.
        Map<String, Object> merged = new HashMap<>();
        merged.putAll(pathParam);
        merged.putAll(bodyParam);

        LOG.info("================= [return-disk] start = {}", merged);
        return diskReturningService.returnUserResource(merged);
    }

    @RequestMapping(value="/user/{userId}/returnableDisks", method = RequestMethod.GET)
    public Map<String, Object> getReturnableDiskList(HttpServletRequest request, @PathVariable Map<String, Object> pathParam, @RequestParam Map<String, Object> reqParam) {
        LOG.info("================= [returnable-disk-list] request = {}", reqParam);

        // Query parameters overwrite same-named path variables; for example, a query userId wins
        // over the one in the path.
        Map<String, Object> merged = new HashMap<>();
        merged.putAll(pathParam);
        merged.putAll(reqParam);

        LOG.info("================= [returnable-disk-list] start = {}", merged);
        return diskReturningService.getReturnableUserResourceList(merged);
    }
}
