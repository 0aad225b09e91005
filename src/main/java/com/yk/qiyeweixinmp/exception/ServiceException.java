/*
 * Unchecked, so it passes through methods that declare no throws clause.
 */
package com.yk.qiyeweixinmp.exception;

/**
 * A failure whose message is shown to the user as it is.
 */
public class ServiceException extends RuntimeException {
    public ServiceException(String message) {
        super(message);
    }
}
