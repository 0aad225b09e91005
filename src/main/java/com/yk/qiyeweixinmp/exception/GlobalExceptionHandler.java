/*
 * Turns every ServiceException thrown by a controller or interceptor into a Result with code 500
 * and the exception's message, logged at warn level. The HTTP status stays 200, and other
 * exceptions are left to Spring's default handling.
 */
package com.yk.qiyeweixinmp.exception;

import com.yk.qiyeweixinmp.result.Result;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.RestControllerAdvice;

@RestControllerAdvice
public class GlobalExceptionHandler {
    private static final Logger log = LoggerFactory.getLogger(GlobalExceptionHandler.class);

    @ExceptionHandler(ServiceException.class)
    public Result serviceException(ServiceException e) {
        log.warn("业务异常：{}", e.getMessage());
        return Result.fail(e.getMessage());
    }
}
