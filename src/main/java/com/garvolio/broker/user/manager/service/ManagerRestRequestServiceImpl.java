/*
 * Calls the management node over HTTP on behalf of the broker. Each method builds a URL from a
 * ManagerServiceUrl constant and the configured manager address, fills its {placeholder} segments
 * from the caller's param map, and sends the request through the shared HttpClient. The response
 * map is handed back unchanged. The flavor and both policy queries use the two-argument request
 * call, while the others pass the HttpMethod held by the same constant to requestForEntity. Calls
 * are independent of one another, and the bean keeps no state besides its injected address and
 * client. An exception thrown inside a try block is logged only as a false success flag and turned
 * into a null return, so null is the failure signal callers must check.
 */
package com.garvolio.broker.user.manager.service;

import com.garvolio.common.custom.service.BaseUserService;
import com.garvolio.common.custom.service.ManagerServiceUrl;
import com.garvolio.common.http.HttpClient;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.HttpMethod;
import org.springframework.stereotype.Service;

/**
 * Spring registers this as a singleton bean, so the two injected fields below are shared by all
 * concurrent calls and must stay read-only.
 */
@Service
public class ManagerRestRequestServiceImpl extends BaseUserService implements ManagerRestRequestService {

    private static final Logger LOG = LoggerFactory.getLogger(ManagerRestRequestServiceImpl.class);

    /**
     * Base address of the management node, read from the hcvkm.address property and passed to
     * every ManagerServiceUrl.url call; changing it redirects every request in this class at once.
     */
    @Value("${hcvkm.address}")
    private String propManagerIp;

    /**
     * Shared transport for every call; this class never opens connections itself.
     */
    @Autowired
    private HttpClient httpClient;

    @Override
    public Map<String, Object> getFlavorList() {

        // Flavor listing needs no caller input, so the URL has no placeholders and an empty map is
        // sent as the request parameters.
        String requestUrl = ManagerServiceUrl.HCVK_M_FLAVOR_01.url(propManagerIp);
        // Set to true only after the request returns, so the catch block normally logs false; the
        // flag exists only for these two log lines.
        Boolean isSuccess = false;
        try {
            Map<String, Object> requestResult = null;

            LOG.info("================= [flavor-info] flavor query url = {}", requestUrl);
            // request is called without an HttpMethod, unlike the release, disk and desktop
            // methods below, which take theirs from the URL constant.
            requestResult = httpClient.request(requestUrl, new HashMap<>());
            isSuccess = true;
            LOG.info("================= [flavor-info] is flavor retrieve query success? = {}", isSuccess);
            return requestResult;
        } catch (Exception e) {
            // Any failure, including one raised inside HttpClient, ends here; the exception itself
            // is not logged, and the caller only receives null.
            LOG.info("================= [flavor-info] is flavor retrieve query success? = {}", isSuccess);
            return null;
        }
    }

    @Override
    public Map<String, Object> getUserPolicyList(Map<String, Object> param) {

        // Both placeholders go through String.format("%s", ...), which turns any value type into
        // text and an absent key into the literal text null. For example, tenantId 7 and userId
        // "u1" put 7 and u1 in the path. This runs before the try, so a null param map throws to
        // the caller instead of yielding null.
        String requestUrl = ManagerServiceUrl.HCVK_M_USER_01.url(propManagerIp)
                .replace("{tenantId}",  String.format("%s", param.get("tenantId")))
                .replace("{userId}", String.format("%s", param.get("userId")));
        Boolean isSuccess = false;
        try {
            Map<String, Object> requestResult = null;

            LOG.info("================= [user-policy] ldap(policy) query url = {}, param = {}", requestUrl, param);
            // The whole param map is sent as well, so keys already placed in the URL also travel
            // in the request parameters.
            requestResult = httpClient.request(requestUrl, param);
            isSuccess = true;
            LOG.info("================= [user-policy] is ldap(policy) query success? = {}", isSuccess);
            return requestResult;
        } catch (Exception e) {
            LOG.info("================= [user-policy] is ldap(policy) query success? = {}", isSuccess);
            return null;
        }
    }

    @Override
    public Map<String, Object> getDesktopPolicyList(Map<String, Object> param) {

        // Same placeholder filling and null rules as getUserPolicyList, against the computer
        // policy URL.
        String requestUrl = ManagerServiceUrl.HCVK_M_COMPUTER_01.url(propManagerIp)
                .replace("{tenantId}",  String.format("%s", param.get("tenantId")))
                .replace("{userId}", String.format("%s", param.get("userId")));

        Boolean isSuccess = false;
        try {
            Map<String, Object> requestResult;

            LOG.info("================= [compter-policy] ldap(policy) query url = {}, param = {}", requestUrl, param);
            requestResult = httpClient.request(requestUrl, param);
            isSuccess = true;
            LOG.info("================= [compter-policy] is ldap(policy) query success? = {}", isSuccess);
            return requestResult;
        } catch (Exception e) {
            LOG.info("================= [compter-policy] is ldap(policy) query success? = {}", isSuccess);
            return null;
        }
    }

    /**
     * 释放桌面
     * @param param 用户Id
     * @return 释放状态
     */
    @Override
    public Map<String, Object> returnDesktop(Map<String, Object> param) {

        // Only userId is substituted; every other key in param is still passed along as request
        // parameters.
        String requestUrl = ManagerServiceUrl.HCVK_M_RETURNING_01.url(propManagerIp)
                .replace("{userId}", String.format("%s", param.get("userId")));
        // The verb comes from the same constant as the URL, so the pair stays consistent if the
        // endpoint definition changes.
        HttpMethod requestMethod = ManagerServiceUrl.HCVK_M_RETURNING_01.method();

        Boolean isSuccess = false;
        try {
            Map<String, Object> requestResult = null;

            LOG.info("================= [return-desktop] request url = {}, param = {}", requestUrl, param);
            requestResult = httpClient.requestForEntity(requestUrl, param, requestMethod);
            isSuccess = true;
            LOG.info("================= [return-desktop] is returning request success? = {}", isSuccess);
            return requestResult;
        } catch (Exception e) {
            LOG.info("================= [return-desktop] is returning request success? = {}", isSuccess);
            return null;
        }

    }

    @Override
    public Map<String, Object> returnDisk(Map<String, Object> param) {

        // Mirrors returnDesktop against the disk release endpoint; the two are separate calls, and
        // neither triggers the other.
        String requestUrl = ManagerServiceUrl.HCVK_M_RETURNING_02.url(propManagerIp)
                .replace("{userId}", String.format("%s", param.get("userId")));
        HttpMethod requestMethod = ManagerServiceUrl.HCVK_M_RETURNING_02.method();

        Boolean isSuccess = false;
        try {
            Map<String, Object> requestResult = null;

            LOG.info("================= [return-disk] request url = {}, param = {}", requestUrl, param);
            requestResult = httpClient.requestForEntity(requestUrl, param, requestMethod);
            isSuccess = true;
            LOG.info("================= [return-disk] is returning request success? = {}", isSuccess);
            return requestResult;
        } catch (Exception e) {
            LOG.info("================= [return-disk] is returning request success? = {}", isSuccess);
            return null;
        }
    }

    @Override
    public Map<String, Object> updateUserPasswordAtLdap(Map<String, Object> param) {

        // tenantId is cast to String rather than formatted, so it must arrive as a String. A
        // non-String value raises ClassCastException, and a missing one makes replace throw
        // NullPointerException. Because this runs before the try, both reach the caller instead of
        // becoming a null return.
        String requestUrl = ManagerServiceUrl.HCVK_M_USER_02.url(propManagerIp)
                .replace("{userId}", String.format("%s", param.get("userId")))
                .replace("{tenantId}", (String)param.get("tenantId"));
        HttpMethod requestMethod = ManagerServiceUrl.HCVK_M_USER_02.method();

        Boolean isSuccess = false;
        try {
            Map<String, Object> requestResult = null;

            LOG.info("================= [user-update-ldap] request url = {}", requestUrl);
            requestResult = httpClient.requestForEntity(requestUrl, param, requestMethod);
            isSuccess = true;
            LOG.info("================= [user-update-ldap] is update password request success? = {}", isSuccess);
            return requestResult;
        } catch (Exception e) {
            // Unlike the other methods, the exception is passed as the trailing argument with no
            // placeholder for it, which SLF4J prints as a stack trace after the message.
            LOG.info("================= [user-update-ldap] is update password request success? = {}", isSuccess, e);
            return null;
        }

    }

    @Override
    public Map<String, Object> attachDiskToDesktop(Map<String, Object> param) {
        // userId is cast while diskId is formatted, so userId must arrive as a String; for
        // example, userId "u1" and diskId 42 put u1 and 42 in the path. The URL is built outside
        // the try, so a missing or non-String userId throws to the caller.
        String requestUrl = ManagerServiceUrl.HCVK_M_DISK_01.url(propManagerIp)
                .replace("{userId}", (String)param.get("userId"))
                .replace("{diskId}", String.format("%s", param.get("diskId")));
        HttpMethod requestMethod = ManagerServiceUrl.HCVK_M_DISK_01.method();

        Boolean isSuccess = false;
        try {
            LOG.info("================ [user-disk-attach] request url = {}, param = {}", requestUrl, param);
            Map<String, Object> requestResult = httpClient.requestForEntity(requestUrl, param, requestMethod);
            isSuccess = true;
            LOG.info("================ [user-disk-attach] is disk attach request success? = {}", isSuccess);
            return requestResult;
        } catch (Exception e) {
            LOG.info("================ [user-disk-attach] is disk attach request success? = {}", isSuccess);
            return null;
        }
    }

    @Override
    public Map<String, Object> detachDiskFromDesktop(Map<String, Object> param) {

        // Same preconditions as attachDiskToDesktop, against the detach endpoint.
        String requestUrl = ManagerServiceUrl.HCVK_M_DISK_02.url(propManagerIp)
                .replace("{userId}", (String)param.get("userId"))
                .replace("{diskId}", String.format("%s", param.get("diskId")));
        HttpMethod requestMethod = ManagerServiceUrl.HCVK_M_DISK_02.method();

        Boolean isSuccess = false;
        try {
            LOG.info("================ [user-disk-detach] request url = {}, param = {}", requestUrl, param);
            Map<String, Object> requestResult = httpClient.requestForEntity(requestUrl, param, requestMethod);
            isSuccess = true;
            LOG.info("================ [user-disk-detach] is disk detach request success? = {}", isSuccess);
            return requestResult;
        } catch (Exception e) {
            LOG.info("================ [user-disk-detach] is disk detach request success? = {}", isSuccess);
            return null;
        }
    }

    @Override
    public Map<String, Object> controlDesktopPower(Map<String, Object> param) {

        Boolean isSuccess = false;
        try {

            // Here the URL is built inside the try, so a missing or non-String userId is caught
            // and reported as a null return rather than thrown.
            String requestUrl = ManagerServiceUrl.HCVK_M_DESKTOP_01.url(propManagerIp)
                    .replace("{userId}", (String)param.get("userId"))
                    .replace("{desktopId}", String.format("%s", param.get("desktopId")));
            HttpMethod requestMethod = ManagerServiceUrl.HCVK_M_DESKTOP_01.method();

            LOG.info("================ [user-desktop-power-control] request url = {}, param = {}", requestUrl, param);
            Map<String, Object> requestResult = httpClient.requestForEntity(requestUrl, param, requestMethod);
            isSuccess = true;
            LOG.info("================ [user-desktop-power-control] is desktop power control request success? = {}", isSuccess);
            return requestResult;
        } catch (Exception e) {
            LOG.info("================ [user-desktop-power-control] is desktop power control request success? = {}", isSuccess);
            return null;
        }
    }

    @Override
    public Map<String, Object> getUserDesktopStatusAndInfoList(Map<String, Object> param) {

        Boolean isSuccess = false;
        try {

            // Built inside the try, as in controlDesktopPower; only {userId} is filled, and the
            // full param map goes out with the request.
            String reuqestUrl = ManagerServiceUrl.HCVK_M_DESKTOP_02.url(propManagerIp)
                    .replace("{userId}", (String) param.get("userId"));
            HttpMethod requestMethod = ManagerServiceUrl.HCVK_M_DESKTOP_02.method();

            LOG.info("================ [user-desktop-status] request url = {}, param = {}", reuqestUrl, param);
            Map<String, Object> requestResult = httpClient.requestForEntity(reuqestUrl, param, requestMethod);
            isSuccess = true;
            LOG.info("================ [user-desktop-status] is desktop status retrieve request success? = {}", isSuccess);

            return requestResult;
        } catch (Exception e) {
            LOG.info("================ [user-desktop-status] is desktop status retrieve request success? = {}", isSuccess);
            return null;
        }
    }

    @Override
    public Map<String, Object> applyFlavorToDesktop(Map<String, Object> param) {

        Boolean isSuccess = false;
        try {

            // Three placeholders are filled: userId by cast, and desktopId and flavorId by
            // String.format. So userId "u1", desktopId 5 and flavorId 2 put u1, 5 and 2 in the
            // path, while a missing desktopId or flavorId becomes the text null rather than an
            // error.
            String reuqestUrl = ManagerServiceUrl.HCVK_M_DESKTOP_03.url(propManagerIp)
                    .replace("{userId}", (String) param.get("userId"))
                    .replace("{desktopId}", String.format("%s", param.get("desktopId")))
                    .replace("{flavorId}", String.format("%s", param.get("flavorId")));
            HttpMethod requestMethod = ManagerServiceUrl.HCVK_M_DESKTOP_03.method();

            LOG.info("================ [user-desktop-change-falvor] request url = {}, param = {}", reuqestUrl, param);
            Map<String, Object> requestResult = httpClient.requestForEntity(reuqestUrl, param, requestMethod);
            isSuccess = true;
            LOG.info("================ [user-desktop-change-falvor] dose desktop change falvor request success? = {}", isSuccess);

            return requestResult;
        } catch (Exception e) {
            LOG.info("================ [user-desktop-change-falvor] dose desktop change falvor request success? = {}", isSuccess);
            return null;
        }
    }

}
