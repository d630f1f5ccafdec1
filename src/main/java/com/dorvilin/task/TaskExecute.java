/*
 * Callback that receives a delayed task's TaskBase-typed data when it is due.
 */
package com.dorvilin.task;

public interface TaskExecute<T extends TaskBase> {
    void execute(T param);
}
