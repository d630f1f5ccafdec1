/*
 * Enum of component prompt texts, where each constant carries the display description returned by
 * getDescription.
 */
package com.dorvilin.exception;

/**
 * 组件提示信息
 */
public enum UtilComponentInternational {
    是否强制执行("是否强制执行");

    private String description;

    UtilComponentInternational(String description) {
        this.description = description;
    }

    public String getDescription() {
        return description;
    }
}
