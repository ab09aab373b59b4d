/*
 * Turns on AspectJ auto-proxying so that @Aspect beans are applied to other beans through proxies.
 */
package com.garvolio.conf.servlet;

import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.EnableAspectJAutoProxy;

@EnableAspectJAutoProxy
@Configuration
public class ServletConfiguration {
    
}
