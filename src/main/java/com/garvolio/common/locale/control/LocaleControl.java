/*
 * Spring REST controller that has a LocaleService injected into a field but declares no request
 * handlers.
 */
package com.garvolio.common.locale.control;

import com.garvolio.common.locale.service.LocaleService;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.RestController;

@RestController
public class LocaleControl {

    @Autowired
    private LocaleService localeService;
}
