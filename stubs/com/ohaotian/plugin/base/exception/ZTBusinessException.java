/*
 * Stand-in for the outside framework's ZTBusinessException, which no registry serves:
 * a business error that carries its message.
 */
package com.ohaotian.plugin.base.exception;

public class ZTBusinessException extends RuntimeException {

    public ZTBusinessException(String message) {
        super(message);
    }
}
