package com.garvolio.broker.user.request.service;

import java.util.Map;

public interface DesktopResourceRequestService extends UserResourceRequestService {

    // 가상자원(VM) 요청 가능 목록 조회
    Map<String, Object> getRequestableDesktopFlavorList(Map<String, Object> param);

    // 신청 요청
    Map<String, Object> applyUserResource(Map<String, Object> param);

    // 신청 요청 취소
    Map<String, Object> cancelUserResource(Map<String, Object> param);

}
