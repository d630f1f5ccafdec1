/*
 * Exposes a single raw-typed HttpMessageConverter for implementations to supply.
 */
package com.dorvilin.service;

import org.springframework.http.converter.HttpMessageConverter;

public interface HttpMessageConverterService  {

    HttpMessageConverter getMessageConverter();
}
