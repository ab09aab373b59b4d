/*
 * Exposes two REST endpoints for desktop returning: a DELETE that returns a user's desktop from a
 * given pool and a GET that lists the desktops that user can return. Each handler merges the path
 * variables with the body or query parameters into one map and hands it to the injected
 * UserResourceReturningService. The service's map becomes the response.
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
public class DesktopReturningControl {

    private static final Logger LOG = LoggerFactory.getLogger(DesktopReturningControl.class);

    /**
     * The field name matters when several UserResourceReturningService beans exist, since Spring
     * then uses it to pick the bean for this by-type injection.
     */
    @Autowired
    private UserResourceReturningService desktopReturningService;

    @RequestMapping(value="/user/{userId}/desktop/{desktopPoolId}/returning", method = RequestMethod.DELETE)
    public Map<String, Object> returnDesktop(HttpServletRequest request, @PathVariable Map<String, Object> pathParam, @RequestBody Map<String, Object> bodyParam) {
        LOG.info("================= [desktop-return] request = {}", bodyParam);

        // Body entries are added last and overwrite same-named path variables; for example, a body
        // desktopPoolId replaces the one taken from the URI.
        Map<String, Object> merged = new HashMap<>();
        merged.putAll(pathParam);
        merged.putAll(bodyParam);

        LOG.info("================= [desktop-return] start = {}", merged);
        return desktopReturningService.returnUserResource(merged);
    }

    @RequestMapping(value="/user/{userId}/returnableDesktops", method = RequestMethod.GET)
    public Map<String, Object> getReturnableDesktopList(HttpServletRequest request, @PathVariable Map<String, Object> pathParam, @RequestParam Map<String, Object> reqParam) {
        LOG.info("================= [desktop-returnable-list] request = {}", reqParam);

        // The same precedence applies here: a query parameter named userId replaces the path
        // value.
        Map<String, Object> merged = new HashMap<>();
        merged.putAll(pathParam);
        merged.putAll(reqParam);

        LOG.info("================= [desktop-returnable-list] request = {}", reqParam);
        return desktopReturningService.getReturnableUserResourceList(merged);
    }
}
