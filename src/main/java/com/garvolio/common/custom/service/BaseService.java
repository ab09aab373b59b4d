package com.garvolio.common.custom.service;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * @desc BaseService 클래스는 처리 결과 데이터를 gw 로 전달하기 위한 데이터 맵 구성시 결과 처리 코드 정보를 관리하기 위한 기본 클래스 입니다.
 */
public class BaseService {
	private static final Logger LOG = LoggerFactory.getLogger(BaseService.class);
	
	/**
	 * @desc RESULT_CODE_MAPPING 은 데이터 처리 결과 코드 관리를 위해 정의된 enum 클래스로 성공 코드 및 에러 처리에
	 *       대한 코드 정보를 관리합니다.
	 * 
	 */
	public static enum RESULT_CODE_MAPPING {
		Client_Log("0", "B0005001"), Client_Instance("0", "B0006001"), Client_Instance_Power("0", "B0007001"), Client_Pool("0", "B0008001"),
		Agent_Initialize("0", "B0009001"), Agent_Log("0", "B0010001"), Agent_Health("0", "B0011001"), Agent_Health_Control("0", "B0012001"), Agent_Session_Clear("0", "B0013001"),
		Agent_Reregistration("0", "B0014001"), Agent_DomainJoin("0", "B0017001"), Client_Integrity("0", "B0015001"), Broker_Integrity("0", "B0016001"), 
		Node_Health("0", "B0017001"),
		Gateway_Log("0", "B0018001");
		
		private final String successCode; 
		
		private final String failCode;
		
		/**
		 * 생성자 메소드로 데이터 저장과 정의를 위한 메소드 입니다.
		 * @param successCode 성공 상태 코드
		 * @param failCode    실패 상태 코드
		 */
		RESULT_CODE_MAPPING(String successCode, String failCode) {
			this.successCode = successCode;
			this.failCode = failCode;
		}
		
		/**
		 * 
		 * @desc getSuccessCode 메소드는 정의된 성공적 결과 코드를 반환하기 위한 메소드 입니다.
		 * @return 성공적 상태 코드를 반환합니다.
		 */
		public String getSuccessCode() {
			return this.successCode;
		}
		
		/**
		 * 
		 * @desc getFailCode 메소드는 정의된 실패적 결과 코드를 반환하기 위한 메소드 입니다.
		 * @return 실패적 상태 코드를 반환합니다.
		 */
		public String getFailCode() {
			return this.failCode;
		}
	};
	
	/**
	 * 
	 * @desc getResultMap 메소드는 정상적인 경우에 대한 데이터 처리 결과 코드와 데이터를 설정하기 위한 메소드 입니다.
	 * @param resultData 결과 데이터 입니다.
	 * @param rcm        데이터 처리 결과 코드로 gw 에 전달될 상태 코드 정보와 연계될 데이터 입니다.
	 * @return resultCode 및 resultData 정보를 가지는 맵 데이터 입니다.
	 */
	public Map<String, Object> getResultMap(Object resultData, RESULT_CODE_MAPPING rcm) {
		Map<String, Object> result = new HashMap<String, Object>();
		switch(rcm) {
			case Client_Log         :
			case Client_Instance    :
			case Client_Instance_Power :
			case Client_Pool        :
			
			case Agent_Initialize   :
			case Agent_Log          :
			case Agent_Health       :
			case Agent_Health_Control:
			case Agent_Session_Clear:
			case Agent_Reregistration:
			case Agent_DomainJoin   : 
			case Client_Integrity   :
			case Broker_Integrity   :
				
			case Node_Health        :
			case Gateway_Log        :
			default:
				result.put("resultCode", rcm.successCode);
				result.put("resultData", resultData);
				break;
		} // switch
		
		return result;
	}
	
	/**
	 * 
	 * @desc getResultMap 메소드는 예외적인 상황에 대한 데이터 처리 결과 코드와 데이터를 설정하기 위한 메소드 입니다. 
	 * @param resultData 결과 데이터 입니다.
	 * @param rcm        데이터 처리 결과 코드로 gw 에 전달될 상태 코드 정보와 연계될 데이터 입니다.
	 * @param e          발생한 예외 객체
	 * @return resultCode 및 resultData 정보를 가지는 맵 데이터 입니다.
	 */
	public Map<String, Object> getResultMap(Object resultData, RESULT_CODE_MAPPING rcm, Exception e) {
		Map<String, Object> result = new HashMap<String, Object>();
		switch(rcm) {
			case Client_Log     :
			case Client_Instance:
			case Client_Instance_Power:
			case Client_Pool    :
			
			case Agent_Initialize   :
			case Agent_Log          :
			case Agent_Health       :
			case Agent_Health_Control:
			case Agent_Session_Clear:
			case Agent_Reregistration:
			case Agent_DomainJoin   : 
			case Client_Integrity   :
			case Broker_Integrity   :
				
			case Node_Health        :
			case Gateway_Log        :
			default:
				result.put("resultCode", rcm.failCode);
				result.put("resultData", resultData);
				this.print(resultData, e);
				break;
		} // switch
		
		return result;
	}

	/**
	 * 
	 * @desc print 메소드는 예외가 있으면 예외 메시지를, 없으면 resultData 를 출력합니다.
	 * @param resultData 출력할 결과 데이터
	 * @param e          예외 발생시 출력을 위한 Exception 객체
	 */
	private void print(Object resultData, Exception e) {
		LOG.debug("============================================================================");
		if(e != null) {
			LOG.debug("EXCEPTION = {}", e.getMessage());
		} else if(resultData != null) {
			this.print(resultData);
		} // if - else
		LOG.debug("============================================================================");
	}
	
	/**
	 * 
	 * @desc print 메소드는 resultData 내부 데이터 구성 객체가 다양함에 따라 각 출력 방식을 지원하기 위한 메소드 입니다.
	 * @param resultData 출력할 결과 데이터
	 */
	private void print(Object resultData) {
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
				Iterator<?> irMap = ((List<?>)resultData).iterator();
				Object row;
				while(irMap.hasNext()) {
					row = irMap.next();
					if(row instanceof Map) {
						this.printMap((Map<String, Object>)row);
					} else {
						LOG.debug("{}", row);
					}
				} // while
				break;
				
			default :
				LOG.debug("{} = {}", resultData.getClass().getTypeName(), resultData);
				break;
		} // switch
	}
	
	/**
	 * @desc map 의 각 key, value 를 출력합니다.
	 * @param map 출력할 맵 데이터
	 */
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
		String[] ids = new String[3];
		
		// split only where "_" starts the next "key:", so an id may hold "_"
		String[] temp = requestNodeName.split("_(?=[^_:]+:)", 3);
		for(int i=0; i<temp.length; i++) {
			ids[i] = temp[i].split(":", 2)[1];
		} // for
		
		return ids;
	}
}
