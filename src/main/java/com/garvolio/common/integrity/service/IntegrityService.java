/*
 * Declares one integrity check that maps request parameters to a result map.
 */
package com.garvolio.common.integrity.service;

import java.util.Map;

public interface IntegrityService {
    Map<String, Object> checkIntegrity(Map<String, Object> requestParam);
}
