/*
 * Stand-in for the maker's framework class of the same name, which no registry serves: hands out
 * the running application context's beans and its bean definition registry.
 */
package com.ysscale.framework.utils;

import org.springframework.beans.BeansException;
import org.springframework.beans.factory.support.BeanDefinitionRegistry;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.context.ConfigurableApplicationContext;

public class SpringUtil implements ApplicationContextAware {

    private static ApplicationContext applicationContext;

    @Override
    public void setApplicationContext(ApplicationContext context) throws BeansException {
        applicationContext = context;
    }

    public static BeanDefinitionRegistry getBeanDefinitionRegistry() {
        return (BeanDefinitionRegistry) ((ConfigurableApplicationContext) applicationContext).getBeanFactory();
    }

    public static Object getBean(String name) {
        return applicationContext.getBean(name);
    }

    /** Null when no bean has that name. */
    public static <T> T getBean(String name, Class<T> type) {
        return applicationContext.containsBean(name) ? applicationContext.getBean(name, type) : null;
    }
}
