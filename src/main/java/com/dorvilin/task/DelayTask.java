/*
 * Delayed element that pairs task data with its executor and falls due a set number of
 * milliseconds after it is built. Ordering compares remaining delay, so the soonest task sorts
 * first; equality and hash code look only at the data id, so tasks sharing an id match whatever
 * their due times.
 */
package com.dorvilin.task;

import java.util.Objects;
import java.util.concurrent.Delayed;
import java.util.concurrent.TimeUnit;

/**
 * 延时任务, delay 毫秒后到期; 数据 id 相同即为同一任务
 */
public class DelayTask<T extends TaskBase> implements Delayed {

    private final T data;

    private final TaskExecute<T> execute;

    /**到期时间(ms)*/
    private final long expire;

    public DelayTask(T data, TaskExecute<T> execute, long delay) {
        this.data = data;
        this.execute = execute;
        // Fixed at construction, so a task queued later still falls due counting from when it was
        // built.
        this.expire = System.currentTimeMillis() + delay;
    }

    public T getData() {
        return data;
    }

    public TaskExecute<T> getExecute() {
        return execute;
    }

    @Override
    public long getDelay(TimeUnit unit) {
        return unit.convert(expire - System.currentTimeMillis(), TimeUnit.MILLISECONDS);
    }

    @Override
    public int compareTo(Delayed o) {
        return Long.compare(getDelay(TimeUnit.MILLISECONDS), o.getDelay(TimeUnit.MILLISECONDS));
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof DelayTask && Objects.equals(data.getId(), ((DelayTask<?>) o).data.getId());
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(data.getId());
    }

    @Override
    public String toString() {
        return "DelayTask{data=" + data + ", expire=" + expire + "}";
    }
}
