package com.garvolio.broker.user.request.service;

import java.util.Map;

public interface UserResourceRequestService {

    // 자원 생성 신청 (VM, DB, 네트워크...)
    Map<String, Object> requestUserResource(Map<String, Object> param);

    // 요청 가능 자원 목록 조회
    Map<String, Object> getRequestableUserResourceList(Map<String, Object> param);

    // 자원 생성 신청 목록 조회 (VM, DB...)
    Map<String, Object> getUserResourceRequestList(Map<String, Object> param);

    // 자원 생성 신청 단일 조회 (VM, DB...)
    Map<String, Object> getUserResourceRequestOne(Map<String, Object> param);

    // 자원 생성 신청 수정
    Map<String, Object> updateUserResourceRequest(Map<String, Object> param);

    // 자원 생성 신청 삭제
    Map<String, Object> deleteUserResourceRequest(Map<String, Object> param);
}
