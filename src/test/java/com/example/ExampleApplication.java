/*
 * Sets two properties before start: one declares a pool whose key and task-executor-id are both
 * example-pool, the other turns on the delay queue's consumer. Each job then runs in turn and
 * waits for its own result before the next: a polled batch, a latched delay task, an unconfirmed
 * and a confirmed warning call, and an HCRestemplate fetch.
 */
package com.example;

import com.dorvilin.asyn.AsyncWithBackService;
import com.dorvilin.asyn.em.AsyncStateEnum;
import com.dorvilin.asyn.vo.AsyncBatchNoVo;
import com.dorvilin.asyn.vo.GetRequestStateVo;
import com.dorvilin.common.exception.WarningException;
import com.dorvilin.common.model.http.ConfirmRequest;
import com.dorvilin.task.DelayQueueManager;
import com.dorvilin.task.DelayTask;
import com.dorvilin.task.TaskBase;
import com.dorvilin.warn.WarnExceptionHandler;
import com.dorvilin.warn.WarnExceptionService;
import com.dorvilin.warn.vo.WarnResponse;

import java.util.concurrent.CountDownLatch;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.SpringBootConfiguration;
import org.springframework.boot.autoconfigure.EnableAutoConfiguration;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.web.client.RestTemplate;

/**
 * Example application: takes the library by auto-configuration alone, runs each of its jobs once
 * against the URL given as its argument, and exits.
 */
@SpringBootConfiguration
@EnableAutoConfiguration
public class ExampleApplication {

    public static void main(String[] args) throws Exception {
        ConfigurableApplicationContext context = new SpringApplicationBuilder(ExampleApplication.class)
                .properties("com.dorvilin.asyn.asyn-configs.example-pool.task-executor-id=example-pool",
                        "com.dorvilin.asyn.asyn-delay-start=true")
                .run(args);

        AsyncWithBackService<String> asyncService = context.getBean(AsyncWithBackService.class);
        AsyncBatchNoVo batch = asyncService.requestWithBack("example request", (req, batchNo) -> null);
        GetRequestStateVo query = new GetRequestStateVo();
        query.setBatchNo(batch.getBatchNo());
        // Polls every 50 ms for as long as the state equals the 处理中 code, with no upper bound on
        // attempts.
        while (AsyncStateEnum.处理中.getState().equals(asyncService.getRequestState(query).getState())) {
            Thread.sleep(50);
        }
        System.out.println("batch: " + asyncService.getRequestState(query));

        CountDownLatch ran = new CountDownLatch(1);
        // The task itself counts the latch down, so await returns only once the consumer has run
        // it, about 500 ms after put.
        context.getBean(DelayQueueManager.class).put(new DelayTask<>(new TaskBase("example-task"), task -> {
            System.out.println("delay task " + task.getId() + " ran");
            ran.countDown();
        }, 500));
        ran.await();

        WarnExceptionService<ConfirmRequest, WarnResponse> warnService = context.getBean(WarnExceptionService.class);
        WarnExceptionHandler<ConfirmRequest, WarnResponse> handler = new WarnExceptionHandler<ConfirmRequest, WarnResponse>() {
            @Override
            public WarnResponse doAction(ConfirmRequest param) {
                return new WarnResponse();
            }

            @Override
            public boolean doActionTrue(ConfirmRequest param) {
                return true;
            }
        };
        ConfirmRequest request = new ConfirmRequest();
        try {
            // Caught so that the confirmed retry below still runs if the unconfirmed call raises a
            // warning.
            warnService.request(request, handler);
        } catch (WarningException e) {
            System.out.println("warning: " + e.getMessage());
        }
        // The retry reuses the same request object with only confirm changed.
        request.setConfirm(true);
        System.out.println("confirmed: " + warnService.request(request, handler));

        // Needs the URL as args[0]; without it this line throws after all the other jobs have run.
        System.out.println("body: " + context.getBean("HCRestemplate", RestTemplate.class).getForObject(args[0], String.class));
        // SpringApplication.exit closes the context and returns the exit code that System.exit
        // hands to the JVM.
        System.exit(SpringApplication.exit(context));
    }
}
