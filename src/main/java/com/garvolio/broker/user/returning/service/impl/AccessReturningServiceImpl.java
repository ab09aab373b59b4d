/*
 * Spring bean registered as accessReturningService under the shared returning contract; both
 * methods ignore params and return null, so no result map or list comes back from this bean.
 */
package com.garvolio.broker.user.returning.service.impl;

import com.garvolio.broker.user.returning.service.UserResourceReturningService;

import java.util.Map;

import org.springframework.stereotype.Service;

/**
 * Access 회수 처리(PROVIDER)를 담당한다.
 */
@Service("accessReturningService")
public class AccessReturningServiceImpl implements UserResourceReturningService {

    @Override
    public Map<String, Object> returnUserResource(Map<String, Object> params) {
        return null;
    }

    @Override
    public Map<String, Object> getReturnableUserResourceList(Map<String, Object> params) {
        return null;
    }

}
