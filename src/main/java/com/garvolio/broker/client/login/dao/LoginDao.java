/*
 * Marker DAO type for login data; it declares no operations.
 */
package com.garvolio.broker.client.login.dao;

public interface LoginDao {
}
