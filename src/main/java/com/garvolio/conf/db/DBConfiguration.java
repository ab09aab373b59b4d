/*
 * Builds the MariaDB connection pool, a MyBatis session factory and template on top of it, and a
 * transaction manager over the same pool. Connection settings come from the Properties bean named
 * dbProp, which init copies into fields before the dataSource factory method reads them. Spring
 * passes the pool into sqlSessionFactory and the factory into sqlSession, while transactionManager
 * looks the pool up by bean name, so MyBatis work and transactions share connections.
 */
package com.garvolio.conf.db;

import java.util.Properties;

import javax.annotation.PostConstruct;

import org.apache.ibatis.session.SqlSessionFactory;
import org.apache.tomcat.jdbc.pool.DataSource;
import org.mybatis.spring.SqlSessionFactoryBean;
import org.mybatis.spring.SqlSessionTemplate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.jdbc.datasource.DataSourceTransactionManager;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.annotation.EnableTransactionManagement;

@EnableTransactionManagement
@Configuration
public class DBConfiguration implements InitializingBean {
	private static final Logger LOG = LoggerFactory.getLogger(DBConfiguration.class);
	@Autowired
	public ApplicationContext appContext;
	
	private String driverClassName;
	private String url;
	private String userName;
	private String password;
	
	@Autowired
	private Properties dbProp;
	
	@PostConstruct
	public void init() {
		// A key missing from the properties leaves its field null, and the pool is then built
		// without that setting.
		this.driverClassName = dbProp.getProperty("mariadb.driverClassName");
		this.url = dbProp.getProperty("mariadb.url");
		this.userName = dbProp.getProperty("mariadb.userName");
		this.password = dbProp.getProperty("mariadb.password");
	}

	@Bean
	public org.apache.tomcat.jdbc.pool.DataSource dataSource() {
		org.apache.tomcat.jdbc.pool.DataSource ds = new org.apache.tomcat.jdbc.pool.DataSource();
		ds.setUrl(this.url);
		ds.setDriverClassName(this.driverClassName);
		ds.setUsername(this.userName);
		ds.setPassword(this.password);

		// Each connection is tested with SELECT 1 when borrowed, so a connection the server has
		// dropped is discarded rather than handed out. At most 500 connections may be active at
		// once.
		ds.setTestOnBorrow(true);
		ds.setValidationQuery("SELECT 1");
		ds.setMaxActive(500);
		return ds;
	}
		
	@Bean
	public SqlSessionFactory sqlSessionFactory(DataSource dataSource) throws Exception {
		SqlSessionFactoryBean ssfb = new SqlSessionFactoryBean();
		ssfb.setDataSource(dataSource);

		// One config file, plus every mapper XML under myBatis/mapper at any depth, is loaded from
		// the classpath.
		ssfb.setConfigLocation(appContext.getResource("classpath:myBatis/conf/myBatis-config.xml"));
		ssfb.setMapperLocations(appContext.getResources("classpath:myBatis/mapper/**/*.xml"));
		return ssfb.getObject();
	}

	@Bean
	public SqlSessionTemplate sqlSession(SqlSessionFactory sqlSessionFactory) {
		return new SqlSessionTemplate(sqlSessionFactory);
	}
	
	@Bean
	public PlatformTransactionManager transactionManager() {
		// This looks up the bean named dataSource, produced by the method above, so the manager
		// and MyBatis work on one pool.
		DataSourceTransactionManager dstm = new DataSourceTransactionManager((DataSource)appContext.getBean("dataSource"));
		return dstm;
	}
	
	@Override
	public void afterPropertiesSet() throws Exception {
		LOG.debug("-------------------------------------------------------------------------------------------------------------");
		LOG.debug("[{}] is configurated now. ", this.getClass().getSimpleName());
		LOG.debug("url = {}. ", this.url);
		LOG.debug("-------------------------------------------------------------------------------------------------------------\n");
	}

}
