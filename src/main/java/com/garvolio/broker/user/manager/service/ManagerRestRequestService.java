package com.garvolio.broker.user.manager.service;

import java.util.Map;

/**
 * 获取资源列表、桌面控制等调用管理节点方式
 */
public interface ManagerRestRequestService {

    /**
     * 获取规格列表
     * @return 规格列表
     */
    Map<String, Object> getFlavorList();

    /**
     * 获取用户策略列表(用户资源)
     * @param param 用户Id、租户Id
     * @return 用户策略(用户资源)
     */
    Map<String, Object> getUserPolicyList(Map<String, Object> param);

    /**
     * 获取用户桌面状态及信息列表
     * @param param 用户Id
     * @return 桌面状态及信息列表
     */
    Map<String, Object> getUserDesktopStatusAndInfoList(Map<String, Object> param);

    /**
     * 获取桌面策略
     * @param param 用户Id、租户Id
     * @return 桌面策略
     */
    Map<String, Object> getDesktopPolicyList(Map<String, Object> param);

    /**
     * 桌面资源释放
     * @param param 用户Id
     * @return 释放状态
     */
    Map<String, Object> returnDesktop(Map<String, Object> param);

    /**
     * 存储释放
     * @param param 用户Id
     * @return 释放状态
     */
    Map<String, Object> returnDisk(Map<String, Object> param);

    /**
     * ldap(用户密码)
     * @param param 用户Id(用户信息)
     * @return 修改成功与否
     */
    Map<String, Object> updateUserPasswordAtLdap(Map<String, Object> param);

    /**
     * 桌面外挂卷
     * @param param 用户Id、磁盘id(用户信息)
     * @return 成功与否
     */
    Map<String, Object> attachDiskToDesktop(Map<String, Object> param);

    /**
     * 桌面脱卸卷
     * @param param 用户Id、磁盘id(用户信息)
     * @return 成功与否
     */
    Map<String, Object> detachDiskFromDesktop(Map<String, Object> param);

    /**
     * 桌面电源管理
     * @param param 用户Id、桌面id(用户信息)
     * @return 成功与否
     */
    Map<String, Object> controlDesktopPower(Map<String, Object> param);

    /**
     * 桌面规格变更
     * @param param 用户Id、桌面id、规格id(用户信息)
     * @return 成功与否
     */
    Map<String, Object> applyFlavorToDesktop(Map<String, Object> param);
}
