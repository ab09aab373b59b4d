/*
 * Empty Spring service bean that fills LocaleService wherever it is injected.
 */
package com.garvolio.common.locale.service;

import org.springframework.stereotype.Service;

@Service
public class LocaleServiceImpl implements LocaleService {
}
