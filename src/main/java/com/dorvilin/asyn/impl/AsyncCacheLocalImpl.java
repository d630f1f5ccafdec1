/*
 * Keeps request states in a synchronized in-memory map keyed by batch number. Each save stamps the
 * record's update time. The first save also starts one background daemon thread that sleeps, then
 * removes null records and records whose update time is older than the configured expire span.
 * Reads return the stored record, or null once it has been swept.
 */
package com.dorvilin.asyn.impl;

import com.dorvilin.asyn.AsyncCache;
import com.dorvilin.asyn.config.AsyncConfig;
import com.dorvilin.asyn.vo.AsyncBatchNoVo;
import com.dorvilin.asyn.vo.GetRequestStateVo;
import com.ysscale.framework.utils.DateUtils;

import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.util.CollectionUtils;

public class AsyncCacheLocalImpl implements AsyncCache {

    private final static Logger log = LoggerFactory.getLogger(AsyncCacheLocalImpl.class);

    //本地验证超时时间
    @Autowired
    private AsyncConfig asyncConfig;

    //本地状态缓存
    private Map<String, AsyncBatchNoVo> localCache = Collections.synchronizedMap(new HashMap<>());

    //缓存清除任务状态
    private boolean isStart = false;

    @Override
    public AsyncBatchNoVo getRequestState(GetRequestStateVo vo) {
        // Returns null for a batch number that is unknown or already swept.
        return localCache.get(vo.getBatchNo());
    }

    @Override
    public boolean saveRequestState(AsyncBatchNoVo vo) {
        // The sweeper compares against this timestamp, so each save keeps the entry for another
        // expire span.
        vo.setUpdateTime(new Date());
        // A second save with the same batch number replaces the earlier record.
        localCache.put(vo.getBatchNo(),vo);
        startExpire();
        return true;
    }

    /**
     * The unsynchronized check lets ordinary saves skip the lock. The synchronized method checks
     * again, so only one sweeper thread is started.
     */
    private void startExpire(){
        if(isStart)
            return;
        doStartExpire();
    }
    private synchronized void doStartExpire() {
        if(isStart)
            return;
        isStart = true;
        log.debug("开启异步请求 内存策略 缓存清除任务");
        Thread thread = new Thread(){
            @Override
            public void run() {
                // Nothing ever resets the flag, so the daemon thread runs until the JVM exits.
                while (isStart){
                    try {
                        // The expire value from AsyncConfig also serves as the pause between
                        // sweeps.
                        Thread.sleep(asyncConfig.getExpire().intValue());
                        log.debug("开启异步请求 内存策略 执行清除任务");
                    } catch (InterruptedException e) {
                        // An interrupt is only logged, and the sweep still runs.
                        log.error(e.getMessage(),e);
                    }
                    Set<Map.Entry<String, AsyncBatchNoVo>> entrySet = localCache.entrySet();
                    if(CollectionUtils.isEmpty(entrySet))
                        continue;
                    // The cutoff is now minus expire seconds. For example, expire 300 at 12:10:00
                    // gives 12:05:00, so a record last saved at 12:04:59 is removed.
                    Date expire =DateUtils.addTime(new Date(), Calendar.SECOND,-asyncConfig.getExpire().intValue());
                    entrySet.removeIf(entry -> {
                        String key = entry.getKey();
                        AsyncBatchNoVo value = entry.getValue();
                        // Null records and records without an update time are dropped at once.
                        if(Objects.isNull(value)|| Objects.isNull(value.getUpdateTime())){
                            log.error("异步请求 内存策略 清除缓存 {}",key);
                            return true;
                        }
                        if(value.getUpdateTime().compareTo(expire) <0 ){
                            log.error("异步请求 内存策略 清除缓存 {} 最后更新时间 {}",key,value.getUpdateTime());
                            return true;
                        }
                        return false;
                    });
                }
            }
        };
        // As a daemon, the sweeper does not keep the JVM alive.
        thread.setDaemon(true);
        thread.start();

    }


}
