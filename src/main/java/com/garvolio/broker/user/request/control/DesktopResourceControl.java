/*
 * Exposes REST endpoints under /user/{userId} for a user's desktop resource requests. It lists
 * requestable desktops and flavors, reads, updates and deletes submitted requests, and offers
 * three POST actions on a desktop and flavor pair that submit, apply or cancel. Each handler
 * copies the path variables into a new map, adds query or body values on top, and forwards the map
 * to one DesktopResourceRequestService method, whose result becomes the response body. Since the
 * second putAll wins, a query or body key named like a path variable replaces the value from the
 * URL.
 */
package com.garvolio.broker.user.request.control;

import com.garvolio.broker.user.request.service.DesktopResourceRequestService;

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
public class DesktopResourceControl {

    private static final Logger LOG = LoggerFactory.getLogger(DesktopResourceControl.class);

    /**
     * Only collaborator of this controller; handlers do no checks of their own and rely on this
     * service to interpret the merged keys.
     */
    @Autowired
    private DesktopResourceRequestService desktopResourceRequestService;

    /**
     * 获取可请求的桌面列表
     * @param request 请求
     * @param pathParam 路径参数(用户ID)
     * @param reqParam 查询条件
     * @return 可请求的桌面列表
     */
    @RequestMapping(value = {"/user/{userId}/requestableDesktops"}, method = {RequestMethod.GET})
    public Map<String, Object> getRequestableDesktopList(HttpServletRequest request,
                                          @PathVariable Map<String, Object> pathParam,
                                          @RequestParam Map<String, Object> reqParam) {

        LOG.info("================= [desktop-resource-requestable-list] request = {}", reqParam);
        // For /user/u1/requestableDesktops?type=x the service receives userId u1 and type x; path
        // variables arrive as strings.
        Map<String, Object> allParams = new HashMap<>();
        allParams.putAll(pathParam);
        allParams.putAll(reqParam);
        LOG.info("================= [desktop-resource-requestable-list] start = {}", allParams);

        return desktopResourceRequestService.getRequestableUserResourceList(allParams);
    }

    /**
     * 获取可请求的桌面规格列表
     * @param request 请求
     * @param pathParam 路径参数(用户ID)
     * @param reqParam 查询条件
     * @return 可请求的桌面规格列表
     */
    @RequestMapping(value = {"/user/{userId}/requestableFlavors"}, method = {RequestMethod.GET})
    public Map<String, Object> getRequestableDesktopFlavorList(HttpServletRequest request,
                                                        @PathVariable Map<String, Object> pathParam,
                                                        @RequestParam Map<String, Object> reqParam) {

        LOG.info("================= [desktop-flavor-requestable-list] request = {}", reqParam);
        Map<String, Object> allParams = new HashMap<>();
        // Same merge as the desktop list, routed to the flavor lookup instead.
        allParams.putAll(pathParam);
        allParams.putAll(reqParam);
        LOG.info("================= [desktop-flavor-requestable-list] start = {}", allParams);

        return desktopResourceRequestService.getRequestableDesktopFlavorList(allParams);
    }

    /**
     * 查询出用户申请的桌面请求
     * @param request 请求
     * @param pathParam 路径参数(用户ID)
     * @param reqParam 查询条件
     * @return 桌面请求列表
     */
    @RequestMapping(value = {"/user/{userId}/desktop/resourceRequests"}, method = {RequestMethod.GET})
    public Map<String, Object> getDesktopResourceRequestList(HttpServletRequest request,
                                                                @PathVariable Map<String, Object> pathParam,
                                                                @RequestParam Map<String, Object> reqParam) {

        LOG.info("================= [desktop-resource-request-list] request = {}", reqParam);
        Map<String, Object> allParams = new HashMap<>();
        // List filters come only from the query string; a repeated query parameter keeps just its
        // first value when bound to a plain Map.
        allParams.putAll(pathParam);
        allParams.putAll(reqParam);
        LOG.info("================= [desktop-resource-request-list] start = {}", allParams);

        return desktopResourceRequestService.getUserResourceRequestList(allParams);
    }

    /**
     * 查询单个桌面请求
     * @param request 请求
     * @param pathParam 路径参数(用户ID、请求ID)
     * @param bodyParam 请求体参数
     * @return 桌面请求
     */
    @RequestMapping(value = {"/user/{userId}/desktop/resourceRequests/{requestId}"}, method = {RequestMethod.GET})
    public Map<String, Object> getDesktopResourceRequest(HttpServletRequest request,
                                                             @PathVariable Map<String, Object> pathParam,
                                                             @RequestBody(required = false) Map<String, Object> bodyParam) {
        Map<String, Object> allParams = new HashMap<>();
        allParams.putAll(pathParam);
        // The body is optional on this GET, and HashMap.putAll(null) would throw
        // NullPointerException, so it is merged only when present; without it the service sees
        // just userId and requestId.
        if (bodyParam != null) allParams.putAll(bodyParam);

        return desktopResourceRequestService.getUserResourceRequestOne(allParams);
    }

    /**
     * 用户申请桌面请求更新
     * @param request 请求
     * @param pathParam 路径参数(用户ID、请求ID)
     * @param bodyParam 请求体参数
     * @return 更新结果
     */
    @RequestMapping(value = {"/user/{userId}/desktop/resourceRequests/{requestId}"}, method = {RequestMethod.PUT})
    public Map<String, Object> updateDesktopResourceRequest(HttpServletRequest request,
                                                       @PathVariable Map<String, Object> pathParam,
                                                       @RequestBody Map<String, Object> bodyParam) {
        // The PUT body is required, and its keys override userId or requestId from the path if
        // they repeat them.
        Map<String, Object> allParams = new HashMap<>();
        allParams.putAll(pathParam);
        allParams.putAll(bodyParam);

        return desktopResourceRequestService.updateUserResourceRequest(allParams);
    }

    /**
     * 用户对桌面的申请删除
     * @param request 请求
     * @param pathParam 路径参数(用户ID、请求ID)
     * @param bodyParam 请求体参数
     * @return 删除结果
     */
    @RequestMapping(value = {"/user/{userId}/desktop/resourceRequests/{requestId}"}, method = {RequestMethod.DELETE})
    public Map<String, Object> deleteDesktopResourceRequest(HttpServletRequest request,
                                                       @PathVariable Map<String, Object> pathParam,
                                                       @RequestBody Map<String, Object> bodyParam) {

        // Unlike the single-request GET, the body is required here, so Spring refuses a DELETE
        // without a JSON body before this method runs.
        LOG.info("================= [desktop-resource-request-delete] request = {}", bodyParam);
        Map<String, Object> allParams = new HashMap<>();
        allParams.putAll(pathParam);
        allParams.putAll(bodyParam);
        LOG.info("================= [desktop-resource-request-delete] start = {}", allParams);

        return desktopResourceRequestService.deleteUserResourceRequest(allParams);
    }

    /**
     * 桌面请求提交
     * @param request 请求
     * @param pathParam 路径参数(用户ID、桌面ID、规格ID)
     * @param bodyParam 请求体参数
     * @return 提交结果
     */
    @RequestMapping(value = {"/user/{userId}/desktop/{desktopId}/resource/{flavorId}/request"}, method = {RequestMethod.POST})
    public Map<String, Object> requestDesktopResource(HttpServletRequest request,
                                                         @PathVariable Map<String, Object> pathParam,
                                                         @RequestBody Map<String, Object> bodyParam) {

        LOG.info("================= [desktop-resource-request] request = {}", bodyParam);
        Map<String, Object> allParams = new HashMap<>();
        // userId, desktopId and flavorId come from the path, so
        // /user/u1/desktop/9/resource/3/request yields u1, 9 and 3 as strings, merged with the
        // body.
        allParams.putAll(pathParam);
        allParams.putAll(bodyParam);
        LOG.info("================= [desktop-resource-request] start = {}", allParams);

        // request, apply and cancel share the same path shape and the same merged map; only the
        // last path segment decides which service method runs.
        return desktopResourceRequestService.requestUserResource(allParams);
    }

    /**
     * 桌面资源应用
     * @param request 请求
     * @param pathParam 路径参数(用户ID、桌面ID、规格ID)
     * @param bodyParam 请求体参数
     * @return 应用结果
     */
    @RequestMapping(value = {"/user/{userId}/desktop/{desktopId}/resource/{flavorId}/apply"}, method = {RequestMethod.POST})
    public Map<String, Object> applyDesktopResource(HttpServletRequest request,
                                                      @PathVariable Map<String, Object> pathParam,
                                                      @RequestBody Map<String, Object> bodyParam) {

        LOG.info("================= [desktop-resource-apply] request = {}", bodyParam);
        Map<String, Object> allParams = new HashMap<>();
        allParams.putAll(pathParam);
        allParams.putAll(bodyParam);
        LOG.info("================= [desktop-resource-apply] start = {}", allParams);

        // applyUserResource receives the same keys as requestUserResource, so the service alone
        // tells the two actions apart.
        return desktopResourceRequestService.applyUserResource(allParams);
    }

    /**
     * 桌面对规格的申请取消
     * @param request 请求
     * @param pathParam 路径参数(用户ID、桌面ID、规格ID)
     * @param bodyParam 请求体参数
     * @return 取消结果
     */
    @RequestMapping(value = {"/user/{userId}/desktop/{desktopId}/resource/{flavorId}/cancel"}, method = {RequestMethod.POST})
    public Map<String, Object> cancelDesktopResource(HttpServletRequest request,
                                                        @PathVariable Map<String, Object> pathParam,
                                                        @RequestBody Map<String, Object> bodyParam) {

        LOG.info("================= [desktop-resource-cancel] request = {}", bodyParam);
        Map<String, Object> allParams = new HashMap<>();
        allParams.putAll(pathParam);
        allParams.putAll(bodyParam);
        LOG.info("================= [desktop-resource-cancel] start = {}", allParams);

        // Cancellation also goes through POST with a required body rather than DELETE, on the same
        // desktop and flavor pair.
        return desktopResourceRequestService.cancelUserResource(allParams);
    }
}
