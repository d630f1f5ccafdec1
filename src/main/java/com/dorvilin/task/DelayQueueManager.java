/*
 * Holds delayed tasks in a DelayQueue and runs them one at a time on a single background thread
 * once the application starts. Callers add tasks with put and cancel them with remove. At startup,
 * run checks the async configuration and starts the consumer loop only when delayed start is
 * enabled. The loop blocks on take and passes each expired task's data to that task's executor.
 */
package com.dorvilin.task;

import com.dorvilin.config.AsyncConfiguration;

import java.util.concurrent.DelayQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.CommandLineRunner;
import org.springframework.core.annotation.Order;
import org.springframework.stereotype.Component;

/**
 * 阻塞延时队列
 */
@Order(5)
@Component
public class DelayQueueManager implements CommandLineRunner {

    private final static Logger log=LoggerFactory.getLogger(DelayQueueManager.class);

    private DelayQueue<DelayTask> delayQueue=new DelayQueue<DelayTask>();

    @Autowired
    private AsyncConfiguration asyncConfiguration;

    public void put(DelayTask task){
        log.info("加入延时任务：{}",task);
        delayQueue.put(task);
    }

    public boolean remove(DelayTask task){
        log.info("取消延时任务：{}",task);
        return delayQueue.remove(task);
    }

    public boolean remove(String taskid){
        // DelayQueue.remove matches by equals, so this probe built from the id alone removes a
        // queued task only if DelayTask's equals treats the two as equal.
        return remove(new DelayTask<TaskBase>(new TaskBase(taskid),null,0L));
    }

    @Override
    public void run(String... args) throws Exception {
        if(asyncConfiguration.isAsynDelayStart()){
            log.info("初始化延时队列");
            ExecutorService singleThreadExecutor = Executors.newSingleThreadExecutor();
            singleThreadExecutor.execute(new Thread(this::executeThread));
        }
    }

    private void executeThread() {
        try{
            for (;;){
                // take blocks until the head task's delay has expired.
                DelayTask delayTask = delayQueue.take();
                log.info("执行延时任务：{}",delayTask);
                TaskExecute execute = delayTask.getExecute();
                if(null!=execute){
                    try{
                        execute.execute(delayTask.getData());
                    }catch (RuntimeException e){
                        // A runtime failure in one task is logged, so the loop keeps serving later
                        // tasks.
                        log.error(e.getMessage(),e);
                    }
                }
            }
        }catch (InterruptedException e){
            // Interruption ends the loop, and tasks still queued are not run.
            return;
        }
    }
}
