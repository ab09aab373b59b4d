/*
 * Implements DesktopDao on a MyBatis SqlSession, mapping each method to a desktopMapper statement
 * with either a single id or a parameter map as input. Reads return the mapper's result directly,
 * and the two status updates turn an affected-row count into a boolean. Allocate and release each
 * run two writes in one Spring transaction. On a DataAccessException they mark the transaction
 * rollback-only and return false rather than rethrowing, so both writes are undone together.
 */
package com.garvolio.broker.client.desktop.dao;

import com.garvolio.broker.common.entity.DesktopPool;
import com.garvolio.broker.common.entity.DesktopPoolSearchOption;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.ibatis.session.SqlSession;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.dao.DataAccessException;
import org.springframework.dao.RecoverableDataAccessException;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Isolation;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.transaction.interceptor.TransactionAspectSupport;

@Repository("desktopDao")
public class DesktopDaoImpl implements DesktopDao {
	
	private static final Logger LOG = LoggerFactory.getLogger(DesktopDaoImpl.class);

	@Autowired
	private SqlSession sqlSession;
	
	/**
	 * 사용자에게 할당된 풀 목록 받아옴 
	 */
	@Override
	public List<Map<String, Object>> getAssignedPoolListForUser(String userId) throws SQLException {
		return sqlSession.selectList("desktopMapper.getAssignedPoolListForUser", userId);
	}
	
	/**
	 * 할당된 풀의 가용 Desktop 리스트 받아옴
	 */
	@Override
	public List<Map<String, Object>> getEnableDesktopList(int poolId) throws SQLException {
		return sqlSession.selectList("desktopMapper.getEnabledDesktopList", poolId);
	}
	
	/**
	 * 할당된 가용 데스크탑 정보 가져옴
	 */
	@Override
	public Map<String, Object> getDesktop(String tenantId, int poolId, String instanceId, String userId) throws SQLException {
		Map<String, Object> filter = new HashMap<>();
		// A null or empty tenantId is left out of the filter entirely, so the mapper sees no
		// tenantId key rather than a blank value.
		if (tenantId != null && !"".equals(tenantId)) {
			filter.put("tenantId", tenantId);
		}
		filter.put("poolId", poolId);
		filter.put("instanceId", instanceId);
		// userId is always put in the filter, with null becoming an empty string. For example,
		// getDesktop(null, 3, "i-1", null) builds {poolId=3, instanceId="i-1", userId=""}.
		if (userId != null && !"".equals(userId)) {
			filter.put("userId", userId);
		} else {
			filter.put("userId", "");
		}
		// selectOne returns null when no row matches and throws when more than one row matches.
		return sqlSession.selectOne("desktopMapper.getDesktop", filter);
	}
	
	/**
	 * 데스크탑 상태 CONNECTED 로 갱신
	 */
	@Override
	public boolean updateDesktopToConnected(int desktopId) throws SQLException {
		boolean isUpdated = false;
		
		int updatedCnt = this.sqlSession.update("desktopMapper.updateDesktopToConnected", desktopId);
		
		// Any positive count counts as success; zero means the statement changed no row.
		if (updatedCnt > 0) {
			isUpdated = true;
		}
		
		return isUpdated;
	}
	
	/**
	 * 데스크탑 상태 READY 로 갱신
	 */
	@Override
	public boolean updateDesktopToReady(int desktopId) throws SQLException {
		boolean isUpdated = false;
		
		int updatedCnt = this.sqlSession.update("desktopMapper.updateDesktopToReady", desktopId);
		
		if (updatedCnt > 0) {
			isUpdated = true;
		}
		
		return isUpdated;
	}
	
	/**
	 * 풀의 프로토콜 조회.
	 */
	@Override
	public String getProtocolFromPool(int poolId) throws SQLException {
		return sqlSession.selectOne("desktopMapper.getProtocolFromPool", poolId);
	}

	@Override
	public Map<String, Object> getDesktopByDesktopId(Map<String, Object> param) {
		return sqlSession.selectOne("desktopMapper.getDesktopByDesktopId", param);
	}

	@Override
	public List<DesktopPool> getDesktopPoolList(DesktopPoolSearchOption option) {
		return sqlSession.selectList("desktopMapper.getDesktopPoolList", option);
	}
	
	/**
	 * 원자적으로 공유 데스크탑을 할당. 할당에 실패하면 false 반환.
	 */
	@Override
	@Transactional(isolation = Isolation.READ_COMMITTED, propagation = Propagation.REQUIRED)
	public boolean allocateSharedDesktop(String userId, Integer poolId, Integer desktopId, String instanceId) {
		
		int ret = 0;
		
		try {
			Map<String, Object> assign = new HashMap<>();
			assign.put("userId", userId);
			assign.put("poolId", poolId);
			assign.put("instanceId", instanceId);
			// The allocation row is inserted first. Only if exactly one row was inserted is the
			// desktop marked connected, using the same statement as updateDesktopToConnected.
			ret = sqlSession.insert("desktopMapper.insertDesktopUserAllocation", assign);
			
			if (ret == 1) {
				ret = sqlSession.update("desktopMapper.updateDesktopToConnected", desktopId);
			}
			
			// ret is 0 when the insert added nothing or the status update changed no row. Throwing
			// here sends control to the catch, so an insert that did happen is rolled back with
			// the rest.
			if (ret == 0) {
				throw new RecoverableDataAccessException("desktop already allocated");
			}
		} catch(DataAccessException e) {
			// currentTransactionStatus needs the transaction that the @Transactional proxy opened,
			// and it throws NoTransactionException if the method is called without one. Swallowing
			// the exception lets the caller get false while the rollback still occurs.
			TransactionAspectSupport.currentTransactionStatus().setRollbackOnly();
			return false;
		}
		
		return true;
	}
	
	/**
	 * 원자적으로 공유 데스크탑을 해제. 해제에 실패하면 false 반환
	 */
	@Override
	@Transactional(isolation = Isolation.READ_COMMITTED, propagation = Propagation.REQUIRED)
	public boolean releaseSharedDesktop(String userId, Integer poolId, Integer desktopId, String instanceId) {
		
		int ret = 0;
		
		try {
			Map<String, Object> assign = new HashMap<>();
			assign.put("userId", userId);
			assign.put("desktopId", desktopId);
			// The delete runs through update(), and its row count is only logged, so a release
			// with no allocation row still continues to the status update.
			ret = sqlSession.update("desktopMapper.deleteDesktopUserAllocationByUserDesktop", assign);
			
			LOG.debug("deleteDesktopUserAllocationByUserDesktop [{}] ret [{}]", assign, ret);
			
			// ret is overwritten here, so success depends only on whether the desktop row was set
			// back to ready.
			ret = this.sqlSession.update("desktopMapper.updateDesktopToReady", desktopId);
			
			LOG.debug("updateDesktopToReady [{}] ret [{}]", desktopId, ret);
			
			if (ret == 0) {
				LOG.error("releaseSharedDesktop finished but no desktop updated");
				throw new RecoverableDataAccessException("desktop not found");
			}
		} catch (DataAccessException e) {
			TransactionAspectSupport.currentTransactionStatus().setRollbackOnly();
			return false;
		}
		
		return true;
	}
}
