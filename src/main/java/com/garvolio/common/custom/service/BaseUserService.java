/*
 * Builds the result maps that user services return, each holding a "resultCode" and a "resultData"
 * entry, and logs every map it builds at debug level. Result codes come from RESULT_CODE_MAPPING,
 * where "0" means success. getResultOne and withRequestNodeData help subclasses read a list result
 * or flatten a request, and extractIdsFromRequestNodeName splits a node name into its three ids.
 */
package com.garvolio.common.custom.service;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BaseUserService {

	private static final Logger LOG = LoggerFactory.getLogger(BaseUserService.class);
	
	/**
	 * SUCCESS holds "0" and every other constant holds a distinct message key, which is stored as
	 * the resultCode itself; callers tell success only by comparing with "0".
	 */
	public static enum RESULT_CODE_MAPPING {
		
		//성공 코드
		SUCCESS("0"),
		
		/** user exception code **/
		//User login
		USER_LOGIN_FAIL_01("broker.message.U0001001"),
		USER_LOGIN_FAIL_02("broker.message.U0001002"),
		USER_LOGIN_FAIL_03("broker.message.U0001003"),
		USER_LOGIN_FAIL_04("broker.message.U0001004"),
		USER_LOGIN_FAIL_05("broker.message.U0001005"),
		USER_LOGIN_FAIL_06("broker.message.U0001006"),
		
		//User Session Clear
		USER_SESSION_FAIL_01("broker.message.U0002001"),
		
		//User Retrieve
		USER_RETRIEVE_FAIL_01("broker.message.U0003001"),
		USER_RETRIEVE_FAIL_02("broker.message.U0003002"),
		USER_RETRIEVE_FAIL_03("broker.message.U0003003"),
		USER_RETRIEVE_FAIL_04("broker.message.U0003004"),
		USER_RETRIEVE_FAIL_05("broker.message.U0003005"),
		USER_RETRIEVE_FAIL_06("broker.message.U0003006"),
		USER_RETRIEVE_FAIL_07("broker.message.U0003007"),
		USER_RETRIEVE_FAIL_08("broker.message.U0003008"),
		USER_RETRIEVE_FAIL_09("broker.message.U0003009"),
		USER_RETRIEVE_FAIL_10("broker.message.U0003010"),
		USER_RETRIEVE_FAIL_11("broker.message.U0003011"),
		USER_RETRIEVE_FAIL_12("broker.message.U0003012"),
		USER_RETRIEVE_FAIL_13("broker.message.U0003013"),
		
		//User Update(change)
		USER_UPDATE_FAIL_01("broker.message.U0004001"),
		USER_UPDATE_FAIL_02("broker.message.U0004002"),
		USER_UPDATE_FAIL_03("broker.message.U0004003"),
		USER_UPDATE_FAIL_04("broker.message.U0004004"),
		USER_UPDATE_FAIL_05("broker.message.U0004005"),
		USER_UPDATE_FAIL_06("broker.message.U0004006"),
		USER_UPDATE_FAIL_07("broker.message.U0004007"),
		USER_UPDATE_FAIL_08("broker.message.U0004008"),
		USER_UPDATE_FAIL_09("broker.message.U0004009"),
		USER_UPDATE_FAIL_10("broker.message.U0004010"),
		USER_UPDATE_FAIL_11("broker.message.U0004011"),
		USER_UPDATE_FAIL_12("broker.message.U0004012"),
		
		//User Delete
		USER_DELETE_FAIL_01("broker.message.U0005001"),
		USER_DELETE_FAIL_02("broker.message.U0005002"),
		USER_DELETE_FAIL_03("broker.message.U0005003"),
		USER_DELETE_FAIL_04("broker.message.U0005004"),
		
		//User Regist
		USER_REGIST_FAIL_01("broker.message.U0006001"),
		USER_REGIST_FAIL_02("broker.message.U0006002"),
		USER_REGIST_FAIL_03("broker.message.U0006003"),
		USER_REGIST_FAIL_04("broker.message.U0006004"),
		
		//User Returning
		USER_RETURNING_FAIL_01("broker.message.U0007001"),
		USER_RETURNING_FAIL_02("broker.message.U0007002"),
		USER_RETURNING_FAIL_03("broker.message.U0007003"),
		USER_RETURNING_FAIL_04("broker.message.U0007004");
		
		private final String serviceResultCode;
		
		RESULT_CODE_MAPPING(String code) {
			serviceResultCode = code;
		}
		
		public String code() {
			return serviceResultCode;
		}
	};
	
	public Map<String, Object> getResultMap(Object resultData, RESULT_CODE_MAPPING rcm) {
		Map<String, Object> result = new HashMap<String, Object>();
		// The switch has only a default branch, so every constant takes the same path; a null rcm
		// throws NullPointerException here.
		switch(rcm) {
			default:
				/**
				 * 수행 결과 정보
				 */
				result.put("resultCode", rcm.code() );
				result.put("resultData", resultData);
				
				// The logged object is always this HashMap, so each of its two entries goes on its
				// own log line.
				this.print(result);
				break;
		} 
		
		return result;
	}
	
	/**
	 * Picks from a successful list result the entry whose idKey equals id, both compared as text;
	 * notFound when there is none. A failed list result is returned as it is.
	 */
	protected Map<String, Object> getResultOne(Map<String, Object> listResult, String idKey, Object id, RESULT_CODE_MAPPING notFound) {
		// A missing or null resultCode also counts as failure, and the given map is returned
		// unchanged.
		if (!RESULT_CODE_MAPPING.SUCCESS.code().equals(listResult.get("resultCode"))) {
			return listResult;
		}
		// On success, resultData must be a List of Maps; a null or differently typed value throws
		// instead of returning notFound.
		for (Map<String, Object> entry : (List<Map<String, Object>>) listResult.get("resultData")) {
			// Both sides are compared as text, so an Integer 7 matches the String "7". A null id
			// matches an entry whose idKey is missing or null, since both format as "null". The
			// first match wins.
			if (String.format("%s", entry.get(idKey)).equals(String.format("%s", id))) {
				return getResultMap(entry, RESULT_CODE_MAPPING.SUCCESS);
			}
		}
		// No entry matched, so the result is a fresh map with notFound's code and null data.
		return getResultMap(null, notFound);
	}

	/**
	 * The request's own values (requestNodeData, if any) with the path and query values over them.
	 */
	protected Map<String, Object> withRequestNodeData(Map<String, Object> param) {
		Map<String, Object> merged = new HashMap<String, Object>();
		// The instanceof check skips a null or non-map requestNodeData without error.
		if (param.get("requestNodeData") instanceof Map) {
			merged.putAll((Map<String, Object>) param.get("requestNodeData"));
		}
		// Copying param last lets its values win: requestNodeData {userId:"a", name:"n"} with a
		// param userId of "b" gives userId "b" and name "n", and the requestNodeData entry itself
		// stays in the merged map.
		merged.putAll(param);
		return merged;
	}

	/**
	 * Builds the same map as the two-argument form, but when e is given the log shows only its
	 * message instead of the map.
	 */
	public Map<String, Object> getResultMap(Object resultData, RESULT_CODE_MAPPING rcm, Exception e) {
		Map<String, Object> result = new HashMap<String, Object>();
		switch(rcm) {

			default:
				/**
				 * 수행 오류 결과 정보
				 */
				result.put("resultCode", rcm.code());
				result.put("resultData", resultData);
				
				this.print(result, e);
				break;
		} // switch
		
		return result;
	}

	private void print(Object resultData, Exception e) {
		LOG.debug("============================================================================");
		if(e != null) {
			LOG.debug("EXCEPTION = {}", e.getMessage());
		} else {
			this.print(resultData);
		} // if - else
		LOG.debug("============================================================================");
	}
	
	private void print(Object resultData) {
		// Reduces the full type name to its last segment, e.g. "java.util.HashMap" becomes
		// "HashMap"; a LinkedHashMap or a TreeMap falls to default and is logged on one line
		// through toString.
		String objTypeName = resultData.getClass().getTypeName();
		objTypeName = objTypeName.substring(objTypeName.lastIndexOf(".")+1, objTypeName.length());
		
		switch(objTypeName) {
			case "Map":
			case "HashMap": 
				this.printMap((Map<String, Object>)resultData);
				break;
				
			case "List":
			case "ArrayList":
			case "LinkedList":
				// Each list element is cast to a Map, so any other element type throws
				// ClassCastException.
				Iterator<Map<String, Object>> irMap = ((List<Map<String, Object>>)resultData).iterator();
				Map<String, Object> row;
				while(irMap.hasNext()) {
					row = irMap.next();
					this.printMap(row);
				} // while
				break;
				
			default :
				LOG.debug("{} = {}", resultData.getClass().getTypeName(), resultData);
				break;
		} // switch
	}
	
	private void printMap(Map<String, Object> map) {
		Set<Map.Entry<String, Object>> entrySet = map.entrySet();
		Iterator<Map.Entry<String, Object>> irEntrySet = entrySet.iterator();
		Map.Entry<String, Object> entry;
		while(irEntrySet.hasNext()) {
			entry = irEntrySet.next();
			LOG.debug("{} = {}", entry.getKey(), entry.getValue());
		} // while
	}
	
	/**
	 * 
	 * @desc extractIdsFromRequestNodeName 메소드는 Node 이름으로부터 tenantId, userId, clientId 정보를 각각 추출하기 위한 메소드 입니다.
	 * @param requestNodeName "t:{tenantId}_u:{userId}_c:{clientId}" 형태의 Node 이름 입니다.
	 * @return                "_" 로 구분된 각 항목의 ":" 뒤 값을 순서대로 담은 String Array 입니다.
	 */
	public String[] extractIdsFromRequestNodeName(String requestNodeName) {
		// Slots the name does not supply stay null; a name with only "t:" and "u:" parts gives a
		// null third id.
		String[] ids = new String[3];
		
		// split only where "_" starts the next "key:", so an id may hold "_"
		String[] temp = requestNodeName.split("_(?=[^_:]+:)", 3);
		// "t:10_u:ab_cd_c:pc_1" splits into "t:10", "u:ab_cd" and "c:pc_1", which gives the ids
		// "10", "ab_cd" and "pc_1".
		for(int i=0; i<temp.length; i++) {
			// The limit of 2 keeps any further ":" inside the value; a part with no ":" throws
			// ArrayIndexOutOfBoundsException.
			ids[i] = temp[i].split(":", 2)[1];
		} // for
		
		return ids;
	}
}
