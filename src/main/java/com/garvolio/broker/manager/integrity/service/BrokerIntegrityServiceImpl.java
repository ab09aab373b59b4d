/*
 * Checks the broker's running jar against class-file hashes stored in the database. If no rows are
 * stored, the jar's class entries are inserted first and then read back. Each class entry under
 * BOOT-INF gives a short name, a full path and CRC text. Stored rows and jar entries are then
 * compared by position, stopping at the first difference. Any exception is turned into the base
 * class's result map.
 */
package com.garvolio.broker.manager.integrity.service;

import com.garvolio.broker.manager.integrity.dao.BrokerIntegrityDao;
import com.garvolio.common.custom.service.BaseService;
import com.garvolio.common.integrity.service.IntegrityService;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service(value = "brokerIntegrityService")
public class BrokerIntegrityServiceImpl extends BaseService implements IntegrityService {
	private static final Logger LOG = LoggerFactory.getLogger(BrokerIntegrityServiceImpl.class);	

	@Autowired
	private BrokerIntegrityDao integrityDao;
	
	/**
	 * Any exception, including an UncheckedIOException from reading the jar or a string error
	 * while locating it, is logged at debug. It is then passed to getResultMap with the
	 * Broker_Integrity code instead of reaching the controller.
	 */
	public Map<String, Object> checkIntegrity(Map<String, Object> param) {
		try {
			Map<String, Object> result = checkIntegrityForBroker(param);
			return result;
		} 
		catch (Exception e) {
			LOG.debug(">>>>> fail to broker integrity check... e => {}", e);
			return super.getResultMap(null, RESULT_CODE_MAPPING.Broker_Integrity, e);
		}
	}
	
	/**
	 * An empty query result means no baseline exists. The current jar is stored as the baseline
	 * and then compared against a fresh read of the same jar.
	 */
	private Map<String, Object> checkIntegrityForBroker(Map<String, Object> param) {
		List<Map<String, Object>> dbSavedFileHashList = integrityDao.getFileHashForBroker(param);
		if (dbSavedFileHashList.size() == 0) {
			LOG.debug("============== not exist file hash at DB... call regist file hash procedure");
			dbSavedFileHashList = registFileHashForBrokerInDB(param);
		}
		return verifyFileCountAndHash(dbSavedFileHashList);
	}
	
	/**
	 * Pairs stored row n with the n-th class entry of the jar, so the query must return rows in
	 * the same order the jar lists its entries. The first difference ends the walk with resultCode
	 * "1". In that case integrityData holds a passing entry for each earlier pair plus the failing
	 * one.
	 */
	private Map<String, Object> verifyFileCountAndHash(List<Map<String, Object>> dbSavedFileHashList) {
		List<Map<String, Object>> fileListInRootContext = getFileListInContext();
		
		Map<String, Object> result = new HashMap<String, Object>();
		List<Map<String, Object>> verifyResultList = new ArrayList<Map<String, Object>>();
		for (int n = 0; n < dbSavedFileHashList.size(); n++) {
			Map<String, Object> dbSavedFileInfo = dbSavedFileHashList.get(n);
			String dbSavedFileName = (String)dbSavedFileInfo.get("fileName");
			String dbSavedFileHash = (String)dbSavedFileInfo.get("fileHash");
			
			// stored entries are compared positionally against the entries found in the running jar
			Map<String, Object> fileInfoInRootContext = (n < fileListInRootContext.size()) ? fileListInRootContext.get(n) : null;
			// Example: stored [A.class, B.class] against jar [A.class, C.class] passes n=0. At n=1
			// it reports C's full path with B's stored hash and "--". If the jar held only
			// A.class, the stored name B.class is reported instead.
			if (fileInfoInRootContext == null || !dbSavedFileName.equals(fileInfoInRootContext.get("fileName"))) {
				String expectedHash = "--";
				String verifyFileName = (fileInfoInRootContext == null) ? dbSavedFileName : (String)fileInfoInRootContext.get("fileNameFullPath");
				verifyResultList.add(makeVerifyResultInfo(verifyFileName, dbSavedFileHash, expectedHash, false));
				result.put("resultCode", "1");
				result.put("resultData", makeResultData(verifyResultList));
				return result;
			}
			
			String expectedHash = (String)fileInfoInRootContext.get("fileHash");
			if (!dbSavedFileHash.equals(expectedHash)) {
				verifyResultList.add(makeVerifyResultInfo((String)fileInfoInRootContext.get("fileNameFullPath"), dbSavedFileHash, expectedHash, false));
				result.put("resultCode", "1");
				result.put("resultData", makeResultData(verifyResultList));
				return result;
			}
			verifyResultList.add(makeVerifyResultInfo((String)fileInfoInRootContext.get("fileNameFullPath"), dbSavedFileHash, expectedHash, true));
		}
		
		// a class in the jar beyond the stored ones fails the count
		if (fileListInRootContext.size() > dbSavedFileHashList.size()) {
			// Every stored row matched, so the entry at index size() is the first extra class. It
			// is reported with "--" as currentHash and its CRC as expectedHash.
			Map<String, Object> addedFileInfo = fileListInRootContext.get(dbSavedFileHashList.size());
			verifyResultList.add(makeVerifyResultInfo((String)addedFileInfo.get("fileNameFullPath"), "--", (String)addedFileInfo.get("fileHash"), false));
			result.put("resultCode", "1");
			result.put("resultData", makeResultData(verifyResultList));
			return result;
		}
		
		result.put("resultCode", "0");
		result.put("resultData", makeResultData(verifyResultList));
		return result;
	}
	
	private Map<String, Object> makeResultData(List<Map<String, Object>> verifyResultList) {
		Map<String, Object> resultData = new HashMap<String, Object>();
		resultData.put("integrityData", verifyResultList);
		return resultData;
	}
	
	private Map<String, Object> makeVerifyResultInfo(String targetName, String currentHash, String expectedHash, boolean isHomogeneous) {
		Map<String, Object> verifyResultInfo = new HashMap<String, Object>();
		verifyResultInfo.put("targetName", targetName);
		verifyResultInfo.put("currentHash", currentHash);
		verifyResultInfo.put("expectedHash", expectedHash);
		verifyResultInfo.put("isHomogeneous", String.format("%s", isHomogeneous));
		return verifyResultInfo;
	}
	
	/**
	 * Reads the jar as a zip stream in entry order and returns one map per class entry. Both
	 * seeding and verifyFileCountAndHash depend on this order.
	 */
	private List<Map<String, Object>> getFileListInContext() {
		List<Map<String, Object>> classFileInfoList = new ArrayList<Map<String, Object>>();
		
		String rootDirPath = getContextRootPath();
		LOG.info("================ rootDirPath = {}", rootDirPath);
		try {
			File runnableRootJar = new File(rootDirPath);
			// A missing jar yields an empty list rather than an error.
			if (runnableRootJar.exists() == false) {
				return classFileInfoList;
			}
			
			try (InputStream is = FileUtils.openInputStream(runnableRootJar);
					ZipInputStream zis = new ZipInputStream(is)) {
				ZipEntry entry = zis.getNextEntry();
				while (entry != null) {
					String fileNamefullPath = entry.getName();
					LOG.info("================ fileNamefullPath = {}", fileNamefullPath);
					if (fileNamefullPath.startsWith("BOOT-INF") && fileNamefullPath.endsWith(".class")) {
						int fileNameStartIndex = entry.getName().lastIndexOf("/");
						// Keeps only the part after the last slash, so
						// BOOT-INF/classes/com/x/A.class gives A.class. This short name is what
						// gets stored and compared.
						String fileName = fileNamefullPath.substring(fileNameStartIndex + 1, fileNamefullPath.length());
						Map<String, Object> classFileInfo = new HashMap<String, Object>();
						classFileInfo.put("fileNameFullPath", fileNamefullPath);
						classFileInfo.put("fileName", fileName);
						// the entry CRC serves as the file hash; it is known once the entry is read
						zis.closeEntry();
						// After closeEntry, ZipInputStream knows a CRC written after the entry
						// data. The long value is stored as decimal text.
						classFileInfo.put("fileHash", String.format("%s", entry.getCrc()));
						classFileInfoList.add(classFileInfo);
					}
					entry = zis.getNextEntry();
				}
			}
		}
		catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		return classFileInfoList;
	}
	
	/**
	 * Takes the file part of this class's own resource URL, removes "file:" and cuts at the first
	 * "!". For example, file:/app/broker.jar!/BOOT-INF/classes!/... gives /app/broker.jar.
	 */
	private String getContextRootPath() {
		String className = getClass().getName().replace('.', '/');
		String classPath = getClass().getResource("/" + className + ".class").getFile();
		String filePath = classPath.replace("file:", "");
		// With no "!" in the path, indexOf returns -1 and substring throws; checkIntegrity catches
		// this.
		String runnableJarPath = filePath.substring(0, filePath.indexOf("!"));
		return runnableJarPath;
	}
	
	/**
	 * Inserts one row per class entry, then re-reads with the caller's param, so the returned rows
	 * come from the database in its order.
	 */
	private List<Map<String, Object>> registFileHashForBrokerInDB(Map<String, Object> param) {
		List<Map<String, Object>> fileListInContext = getFileListInContext();
		for (int n = 0; n < fileListInContext.size(); n++) {
			Map<String, Object> queryParam = makeFileHashQueryParam(fileListInContext.get(n));
			integrityDao.registFileHashForBroker(queryParam);
		}
		
		return integrityDao.getFileHashForBroker(param);
	}
	
	private Map<String, Object> makeFileHashQueryParam(Map<String, Object> file) {
		Map<String, Object> queryParam = new HashMap<String, Object>();
		// Each row is tagged with the fixed target name "broker" and keeps only the short name and
		// CRC text.
		queryParam.put("toeName", "broker");
		queryParam.put("fileName", file.get("fileName"));
		queryParam.put("fileHash", file.get("fileHash"));
		return queryParam;
	}
}
