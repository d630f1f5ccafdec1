/*
 * Starts non-web applications with settings that must stop them and checks the innermost cause of
 * the failure. A pool key that differs from its task-executor-id is expected to fail with a
 * message starting with the code 800, and the right certificate file with a wrong password with
 * UnrecoverableKeyException.
 */
package com.example;

import com.dorvilin.service.RestemplateService;

import org.junit.jupiter.api.Test;
import org.springframework.boot.SpringBootConfiguration;
import org.springframework.boot.WebApplicationType;
import org.springframework.boot.autoconfigure.EnableAutoConfiguration;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.context.annotation.Bean;

import java.security.UnrecoverableKeyException;

import static org.junit.jupiter.api.Assertions.*;

/**
 * Settings that stop the application from starting.
 */
class StartupFailureTest {

    @SpringBootConfiguration
    @EnableAutoConfiguration
    static class App {
    }

    @SpringBootConfiguration
    @EnableAutoConfiguration
    static class WrongCertPassword {
        @Bean
        RestemplateService restemplateService() {
            return new CustomizedApplicationTest.Certificate("client.p12", "wrong");
        }
    }

    static Throwable rootCauseOfStarting(Class<?> app, String... properties) {
        // WebApplicationType.NONE keeps these contexts from starting a web server.
        Throwable root = assertThrows(Exception.class, () -> new SpringApplicationBuilder(app)
                .web(WebApplicationType.NONE).properties(properties).run());
        // Follows getCause to the end, since the reported exception wraps the root one in Spring's
        // own exceptions.
        while (root.getCause() != null) {
            root = root.getCause();
        }
        return root;
    }

    @Test
    void poolKeyOtherThanItsTaskExecutorIdIsError800() {
        String message = rootCauseOfStarting(App.class, "com.dorvilin.asyn.asyn-configs.a.task-executor-id=b").getMessage();
        assertTrue(message.startsWith("800"), message);
    }

    @Test
    void wrongCertificatePassword() {
        assertTrue(rootCauseOfStarting(WrongCertPassword.class) instanceof UnrecoverableKeyException);
    }
}
