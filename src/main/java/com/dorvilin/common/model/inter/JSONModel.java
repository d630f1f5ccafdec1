package com.dorvilin.common.model.inter;

/**
 * 可按 JSON 传输的模型
 */
public interface JSONModel {
}
