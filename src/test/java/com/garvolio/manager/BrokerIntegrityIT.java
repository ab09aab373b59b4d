/*
 * Starts the packaged broker jar as a separate java process on port 18080, after emptying the
 * file_hash table. It then polls /integrity until the process answers, and stops the process after
 * each test. The test reads file_hash over plain JDBC to check that the first call records a hash
 * row for each class in the jar. Later calls answer "0" while the stored hashes match, and "1"
 * once a stored hash differs or a class has no row.
 */
package com.garvolio.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * The broker's integrity check, run as it must be: from the repackaged jar, started with java -jar
 * against the tests' database.
 */
public class BrokerIntegrityIT {

	/**
	 * createDatabaseIfNotExist lets the test run against a server that has no test database yet.
	 */
	private static final String DB = "jdbc:mariadb://127.0.0.1:3306/hcvk_test?createDatabaseIfNotExist=true";
	private static final int PORT = 18080;

	private Process broker;

	@Before
	public void startBrokerFromJar() throws Exception {
		// Starting from an empty table makes the first integrity call record hashes rather than
		// compare them.
		sql("DELETE FROM file_hash");
		File jar = new File("target/hcvkb-1.0.0.jar");
		// All process output goes to the log file that the startup failure message names.
		broker = new ProcessBuilder("java", "-jar", jar.getPath(), "--server.port=" + PORT,
				"--db=src/test/resources/properties/mariadb.properties")
				.redirectErrorStream(true).redirectOutput(new File("target/broker-integrity-it.log")).start();
		// Up to 120 attempts one second apart, ending early if the process exits. Only an
		// IOException, such as a refused connection while the broker boots, counts as "not yet";
		// any other exception fails setup at once.
		for (int n = 0; n < 120 && broker.isAlive(); n++) {
			try {
				integrity();
				return;
			} catch (java.io.IOException notYet) {
				Thread.sleep(1000);
			}
		}
		throw new IllegalStateException("the broker did not start, see target/broker-integrity-it.log");
	}

	@After
	public void stopBroker() {
		broker.destroy();
	}

	private static void sql(String statement) throws Exception {
		try (Connection c = DriverManager.getConnection(DB, "root", ""); Statement s = c.createStatement()) {
			s.execute(statement);
		}
	}

	@SuppressWarnings("unchecked")
	private static Map<String, Object> integrity() throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL("http://localhost:" + PORT + "/integrity").openConnection();
		c.setRequestMethod("POST");
		c.setDoOutput(true);
		c.setRequestProperty("Content-Type", "application/json");
		c.getOutputStream().write("{}".getBytes(StandardCharsets.UTF_8));
		return new ObjectMapper().readValue(c.getInputStream(), Map.class);
	}

	@Test
	public void recordsTheJarsClassHashesThenNoticesAChangedOne() throws Exception {
		// the first call records the hashes it then checks against
		assertEquals("0", integrity().get("resultCode"));
		try (Connection c = DriverManager.getConnection(DB, "root", ""); Statement s = c.createStatement();
				ResultSet rs = s.executeQuery("SELECT COUNT(*), SUM(file_hash = '-1') FROM file_hash")) {
			rs.next();
			assertTrue(rs.getInt(1) > 100);
			assertEquals(0, rs.getInt(2));
		}
		assertEquals("0", integrity().get("resultCode"));

		// Overwrites one class's stored hash so it no longer matches the jar.
		sql("UPDATE file_hash SET file_hash = '1' WHERE file_name = 'AgentControl.class'");

		assertEquals("1", integrity().get("resultCode"));

		// recorded anew, then a class in the jar that no stored hash records
		sql("DELETE FROM file_hash");
		assertEquals("0", integrity().get("resultCode"));
		// Removes the row with the highest id, leaving one class in the jar without a stored hash.
		sql("DELETE FROM file_hash ORDER BY file_hash_id DESC LIMIT 1");
		assertEquals("1", integrity().get("resultCode"));
	}
}
