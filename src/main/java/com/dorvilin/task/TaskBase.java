/*
 * Minimal delay-task payload holding a single string id, which DelayTask uses for equality.
 */
package com.dorvilin.task;

import lombok.AllArgsConstructor;
import lombok.Data;

/**
 * 延时任务数据, id 标识任务
 */
@Data
@AllArgsConstructor
public class TaskBase {

    private String id;
}
