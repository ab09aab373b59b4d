/*
 * Checks the auth token header on every request whose URI is not on a fixed exclusion list, before
 * the handler runs. TokenService decides validity. A failed check writes its result map as a JSON
 * response and stops the request. A passing check has TokenRepository expire the token from its
 * white list and lets the request continue.
 */
package com.garvolio.common.interceptor;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.garvolio.common.token.repository.TokenRepository;
import com.garvolio.common.token.service.TokenService;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.web.servlet.ModelAndView;
import org.springframework.web.servlet.handler.HandlerInterceptorAdapter;

@Component
public class VerifyingTokenInterceptor extends HandlerInterceptorAdapter {

    // 1) Logger 초기화
    private static final Logger LOG = LoggerFactory.getLogger(VerifyingTokenInterceptor.class);

    /**
     * Request header carrying the token; a missing header passes null to verifyToken.
     */
    public static final String AUTH_TOKEN_KEY = "HCVK-Auth-Token";

    @Autowired
    private TokenService tokenService;

    @Autowired
    private ObjectMapper objectMapper;

    @Autowired
    private TokenRepository tokenRepository;


    @Override
    public boolean preHandle(HttpServletRequest request, HttpServletResponse response, Object handler) throws Exception {
        String uri = request.getRequestURI();
        String token = request.getHeader(AUTH_TOKEN_KEY);

        LOG.debug("= REQUEST URI = {}, REMOTE HOST = {}, REMOTE ADDRESS = {}\n", uri, request.getRemoteHost(), request.getRemoteAddr());
        if (!isExcludeUri(uri)) {
            Map<String, Object> verifyResult = tokenService.verifyToken(token);

            // Only the String "0" counts as success. A missing code, an Integer 0 or any other
            // value is treated as failure, because equals compares with the String "0".
            if (!"0".equals(verifyResult.get("resultCode"))) {
                LOG.debug("{}============================== [FAIL] token verify Result = {}, URI = {}, REMOTE HOST = {}, REMOTE ADDRESS = {}\n", System.lineSeparator(), verifyResult, uri, request.getRemoteHost(), request.getRemoteAddr());
                response.setContentType("application/json");
                response.getWriter().write(objectMapper.writeValueAsString(verifyResult));

                // Returning false keeps the controller from running, so the JSON written above is
                // the whole response body.
                return false;
            }
            // Runs only after a passing check and before the controller.
            tokenRepository.expireTokenFromWhiteList(token); // expire the verified token in the white list
        }

        // The adapter's default returns true, letting the request proceed.
        return super.preHandle(request, response, handler);
    }

    @Override
    public void postHandle(HttpServletRequest request, HttpServletResponse response, Object handler, ModelAndView modelAndView) throws Exception {

    }

    private boolean isExcludeUri(String uri) {
        boolean isExcluded = false;
        // getRequestURI leaves out the query string but includes any context path. Matching is
        // exact, so "/user/login/" or a prefixed path is still checked.
        switch (uri) {
            case "/logs/type/client":
            case "/logs/type/agent":
            case "/logs/type/gateway":
            case "/user/login":
            case "/client/login":
            case "/agent/control/clearSession":
            case "/agent/reregistration":
            case "/broker/health":
            case "/health/report":
            case "/health/getNodeHealthList":
            case "/integrity":
            case "/client/integrity":
            case "/agent/control/initialize":
            case "/agent/control/health":
            case "/agent/control/domainJoin":
            case "/agent/integrity":
                isExcluded = true;
                break;
            default:
                isExcluded = false;
        }
        return isExcluded;
    }

}
