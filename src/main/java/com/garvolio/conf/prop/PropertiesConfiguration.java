/*
 * Supplies four named Properties beans, for database, Redis, manager and job-code settings. Each
 * source path can be given from outside through the db, redis, hcvkm and jobcode properties.
 * loadProperty reads that file when it exists on disk, and otherwise falls back to a fixed
 * classpath file under /properties. The stream that fileToInputStream opens is closed by
 * loadProperty once loading ends.
 */
package com.garvolio.conf.prop;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.io.InputStream;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.io.ClassPathResource;

@Configuration
public class PropertiesConfiguration {
	private static final Logger LOG = LoggerFactory.getLogger(PropertiesConfiguration.class);
			
	/**
	 * The colon gives an empty default, so start-up does not fail when db is undefined.
	 */
	@Value("${db:}") 
	private String externalInjectionDatabaseProp;
	private static final String DEFAULT_DATABASE_PROP = "/properties/mariadb.properties";
	
	@Value("${redis:}") 
	private String externalInjectionRedisProp;
	private static final String DEFAULT_REDIS_PROP = "/properties/redis.properties";
	
	@Value("${hcvkm:}") 
	private String externalInjectionManagerProp;
	private static final String DEFAULT_MANAGER_PROP = "/properties/hcvkm.properties";

	@Value("${jobcode:}") 
	private String externalInjectionJobCodeProp;
	private static final String DEFAULT_JOBCODE_PROP = "/properties/jobcode.properties";
		
	/**
	 * Four Properties beans exist, so consumers select one by name; DBConfiguration's field
	 * dbProp matches this one.
	 */
	@Bean(name = "dbProp")
	public Properties dbProp() {
		return loadProperty(externalInjectionDatabaseProp, DEFAULT_DATABASE_PROP);
	}

	@Bean(name = "redisProp")
	public Properties redisProp() {
		return loadProperty(externalInjectionRedisProp, DEFAULT_REDIS_PROP);
	}
	
	@Bean(name = "managerProp")
	public Properties managerProp() {
		return loadProperty(externalInjectionManagerProp, DEFAULT_MANAGER_PROP);
	}

	/**
	 * Audit job codes, keyed "{ControllerSimpleName}.{methodName}"; read by LoggingUtil.
	 */
	@Bean(name = "propJobCode")
	public Properties propJobCode() {
		return loadProperty(externalInjectionJobCodeProp, DEFAULT_JOBCODE_PROP);
	}
	
	private Properties loadProperty(String externalfilePath, String defaultFilePath) {
		Properties prop = new Properties();
		// A read failure stops the start with its cause.
		try (InputStream is = fileToInputStream(externalfilePath, defaultFilePath)) {
			// Properties.load reads ISO 8859-1 key=value text. A later duplicate key replaces an
			// earlier one.
			prop.load(is);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		return prop;
	}
	
	private InputStream fileToInputStream(String externalfilePath, String defaultFilePath) throws IOException {
		// A relative external path resolves against the working directory. A path with no file
		// behind it selects the classpath copy without error, so a mistyped path loads the
		// defaults instead of failing.
		File file = new File(externalfilePath);
		InputStream is = null;
		if(file.exists()) {
			LOG.debug("`e` ========== found external properties... --file = {} " , file.getAbsolutePath());
			is = new FileInputStream(file);
		}else {
			LOG.debug("`e` ========== not found external properties... set to default(=classpath) properties.. ");
			is = new ClassPathResource(defaultFilePath).getInputStream();
		}
		return is;
	}
}
