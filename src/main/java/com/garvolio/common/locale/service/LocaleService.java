/*
 * Interface for locale operations that declares no methods; LocaleServiceImpl implements it.
 */
package com.garvolio.common.locale.service;

public interface LocaleService {

}
