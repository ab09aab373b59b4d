/*
 * Exposes REST endpoints under /user/{userId} for listing requestable desktop pools and for
 * submitting, reading, updating and deleting a user's pool application requests. Each handler
 * merges path variables and then query or body values into one new map, passes it to the matching
 * UserResourceRequestService method, and returns that method's map as the response body. Because
 * query or body values are put second, a key with the same name, such as userId, replaces the
 * value taken from the path.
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
public class DesktopApplicationControl {

    private static final Logger LOG = LoggerFactory.getLogger(DesktopApplicationControl.class);

    /**
     * Single service behind every endpoint here; no handler in this class validates input, it only
     * reshapes it and delegates.
     */
    @Autowired
    private UserResourceRequestService desktopApplicationRequestService;

    /**
     * 查询可申请的桌面池列表
     * @param   request 请求
     * @param   pathParam 路径参数(用户ID)
     * @param   reqParam 查询条件(桌面池)
     * @return  可申请的桌面池列表
     */
    @RequestMapping(value = {"/user/{userId}/requestableDesktopPools"}, method = {RequestMethod.GET})
    public Map<String, Object> getRequestableDesktopPoolList(HttpServletRequest request,
                                          @PathVariable Map<String, Object> pathParam,
                                          @RequestParam Map<String, Object> reqParam) {
        LOG.info("================= [desktop-application-requestable-pool] request = {}", reqParam);
        // Path values go in first and query values second, so ?userId=u2 on
        // /user/u1/requestableDesktopPools hands the service userId u2. With a plain Map, Spring
        // keeps only the first value of a repeated query parameter.
        Map<String, Object> allParams = new HashMap<>();
        allParams.putAll(pathParam);
        allParams.putAll(reqParam);
        LOG.info("================= [desktop-application-requestable-pool] start = {}", allParams);

        // The service result is returned as-is and serialized by the RestController as the
        // response body.
        return desktopApplicationRequestService.getRequestableUserResourceList(allParams);
    }

    /**
     * 查询用户提交的申请请求
     * @param   request 请求
     * @param   pathParam 路径参数(用户ID)
     * @param   reqParam 查询条件
     * @return  用户提交的申请请求
     */
    @RequestMapping(value = {"/user/{userId}/desktop/applicationRequests"}, method = {RequestMethod.GET})
    public Map<String, Object> getDesktopApplicationRequestList(HttpServletRequest request,
                                                                @PathVariable Map<String, Object> pathParam,
                                                                @RequestParam Map<String, Object> reqParam) {

        LOG.info("================= [desktop-application-request-list] request = {}", reqParam);
        Map<String, Object> allParams = new HashMap<>();
        allParams.putAll(pathParam);
        allParams.putAll(reqParam);
        LOG.info("================= [desktop-application-request-list] start = {}", allParams);

        return desktopApplicationRequestService.getUserResourceRequestList(allParams);
    }

    /**
     * 查询单个申请请求
     * @param   request 请求
     * @param   pathParam 路径参数(用户ID、请求ID)
     * @param   reqParam 查询条件
     * @return  申请请求
     */
    @RequestMapping(value = {"/user/{userId}/desktop/applicationRequest/{requestId}"}, method = {RequestMethod.GET})
    public Map<String, Object> getDesktopApplicationRequest(HttpServletRequest request,
                                                            @PathVariable Map<String, Object> pathParam,
                                                            @RequestParam Map<String, Object> reqParam) {

        // This is a plain read and nothing is logged; the map carries userId and requestId from
        // the path plus any query filters.
        Map<String, Object> allParams = new HashMap<>();
        allParams.putAll(pathParam);
        allParams.putAll(reqParam);

        return desktopApplicationRequestService.getUserResourceRequestOne(allParams);
    }

    /**
     * 用户申请请求更新
     * @param   request 请求
     * @param   pathParam 路径参数(用户ID、请求ID)
     * @param   bodyParam 请求体参数
     * @return  申请信息更新结果
     */
    @RequestMapping(value = {"/user/{userId}/desktop/applicationRequest/{requestId}"}, method = {RequestMethod.PUT})
    public Map<String, Object> updateDesktopApplicationRequest(HttpServletRequest request,
                                                               @PathVariable Map<String, Object> pathParam,
                                                               @RequestBody Map<String, Object> bodyParam) {

        // Body keys overwrite path keys of the same name, so a requestId in the JSON body replaces
        // the one in the URL.
        Map<String, Object> allParams = new HashMap<>();
        allParams.putAll(pathParam);
        allParams.putAll(bodyParam);

        return desktopApplicationRequestService.updateUserResourceRequest(allParams);
    }

    /**
     * 删除用户申请请求
     * @param   request 请求
     * @param   pathParam 路径参数(用户ID、请求ID)
     * @param   bodyParam 请求体参数
     * @return  删除结果
     */
    @RequestMapping(value = {"/user/{userId}/desktop/applicationRequest/{requestId}"}, method = {RequestMethod.DELETE})
    public Map<String, Object> deleteDesktopApplicationRequest(HttpServletRequest request,
                                                               @PathVariable Map<String, Object> pathParam,
                                                               @RequestBody Map<String, Object> bodyParam) {

        // The body is required by default, so Spring rejects a DELETE without a JSON body before
        // this method runs.
        LOG.info("================= [desktop-application-request-delete] request = {}", bodyParam);
        Map<String, Object> allParams = new HashMap<>();
        allParams.putAll(pathParam);
        allParams.putAll(bodyParam);
        LOG.info("================= [desktop-application-request-delete] start = {}", allParams);

        return desktopApplicationRequestService.deleteUserResourceRequest(allParams);
    }

    /**
     * 提交申请桌面池
     * @param   request 请求
     * @param   pathParam 路径参数(用户ID、桌面池ID)
     * @param   bodyParam 请求体参数
     * @return  申请结果
     */
    @RequestMapping(value = {"/user/{userId}/desktopPool/{desktopPoolId}/request"}, method = {RequestMethod.POST})
    public Map<String, Object> requestDesktopApplication(HttpServletRequest request,
                                                           @PathVariable Map<String, Object> pathParam,
                                                           @RequestBody Map<String, Object> bodyParam) {

        LOG.info("================= [desktop-application-request] request = {}", bodyParam);
        // The merged map carries userId and desktopPoolId from the path, plus the application
        // details from the body, which win on any clash.
        Map<String, Object> allParams = new HashMap<>();
        allParams.putAll(pathParam);
        allParams.putAll(bodyParam);
        LOG.info("================= [desktop-application-request] start = {}", allParams);

        return desktopApplicationRequestService.requestUserResource(allParams);
    }
}
