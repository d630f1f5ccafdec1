/*
 * Stand-in for the maker's framework class of the same name, which no registry serves: an error
 * with a code and its message arguments.
 */
package com.ysscale.framework.exception;

import java.util.Arrays;

public class SystemException extends RuntimeException {

    public SystemException(String code, Object[] args) {
        super(code + " " + Arrays.toString(args));
    }
}
