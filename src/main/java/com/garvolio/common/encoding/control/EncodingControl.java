/*
 * Exposes two POST endpoints that pass the path's type name and the JSON body's "message" field to
 * EncodingService for encoding or decoding. The result is written only to the debug log. The
 * handlers return nothing, so the response has no body.
 */
package com.garvolio.common.encoding.control;

import com.garvolio.common.encoding.service.EncodingService;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RestController;

@RestController
public class EncodingControl {

    // 1) logger 초기화
    private static final Logger LOG = LoggerFactory.getLogger(EncodingControl.class);

    @Autowired
    private EncodingService encodingService;

    @RequestMapping(value = "/type/{type}/encoding", method = RequestMethod.POST)
    public void encode(HttpServletRequest request, @PathVariable(name = "type") String type, @RequestBody Map<String, Object> requestParam ){
        // A missing "message" key gives null, which the service treats as an empty string. A
        // non-string value throws ClassCastException at the cast. An unknown type logs a null
        // result.
        LOG.debug("---------- encode result = {}", encodingService.encode(type, (String) requestParam.get("message")));
    }

    @RequestMapping(value = "/type/{type}/decoding", method = RequestMethod.POST)
    public void decode(HttpServletRequest request, @PathVariable(name = "type") String type, @RequestBody Map<String, Object> requestParam ){
        LOG.debug("---------- decode result = {}", encodingService.decode(type, (String) requestParam.get("message")));
    }
}
