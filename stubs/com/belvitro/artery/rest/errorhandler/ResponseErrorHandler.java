package com.belvitro.artery.rest.errorhandler;

import org.springframework.stereotype.Component;
import org.springframework.web.client.DefaultResponseErrorHandler;

/**
 * Stand-in for the maker's artery library (not served): the error handler bean, Spring's default handling.
 */
@Component
public class ResponseErrorHandler extends DefaultResponseErrorHandler {
}
