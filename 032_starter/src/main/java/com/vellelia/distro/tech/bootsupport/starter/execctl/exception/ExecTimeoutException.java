/*
 * Unchecked exception signalling that an execution deadline has already passed.
 */
package com.vellelia.distro.tech.bootsupport.starter.execctl.exception;

public class ExecTimeoutException extends RuntimeException {

    public ExecTimeoutException(String message) {
        super(message);
    }
}
