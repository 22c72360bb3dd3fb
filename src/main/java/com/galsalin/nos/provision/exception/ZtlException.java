/*
 * A checked exception that carries only a message; it is thrown when the manager lookup finds no
 * row.
 */
package com.galsalin.nos.provision.exception;

public class ZtlException extends Exception {

    private static final long serialVersionUID = 1L;

    public ZtlException(String message) {
        super(message);
    }
}
