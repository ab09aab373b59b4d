/*
 * Contract for resource-specific returning services: return one assigned resource, and list a
 * user's returnable resources.
 */
package com.garvolio.broker.user.returning.service;

import java.util.Map;

/**
 * 회수 처리(PROVIDER)를 담당하는 메소드를 정의한다.
 */
public interface UserResourceReturningService {
    
    public Map<String, Object> returnUserResource(Map<String, Object> params);
    
    public Map<String, Object> getReturnableUserResourceList(Map<String, Object> params);
    
}
