/*
 * Unchecked exception whose message is the prompt shown before a forced run.
 */
package com.dorvilin.common.exception;

/**
 * 需要用户确认后才能执行时抛出, 消息为提示内容
 */
public class WarningException extends RuntimeException {

    public WarningException(String message) {
        super(message);
    }
}
