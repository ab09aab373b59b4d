/*
 * Repository bean for login data; it receives a MyBatis SqlSession by injection and declares no
 * methods.
 */
package com.garvolio.broker.client.login.dao;

import org.apache.ibatis.session.SqlSession;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;

@Repository
public class LoginDaoImpl implements LoginDao {

	@Autowired
	private SqlSession sqlSession;
}
