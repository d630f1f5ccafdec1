/*
 * Builds two Spring RestTemplate beans backed by a pooled Apache HttpClient: one plain, one marked
 * for client-side load balancing. Each bean runs buildRestTemplate separately, so each gets its
 * own connection pool, client and converter list. Pool sizes, timeouts and the retry count come
 * from RestTemplateConfig. A client certificate and an extra message converter come from two
 * service beans, which fall back to the null-returning defaults at the bottom when the application
 * supplies none.
 */
package com.dorvilin.component;

import com.dorvilin.config.RestTemplateConfig;
import com.dorvilin.service.HttpMessageConverterService;
import com.dorvilin.service.RestemplateService;

import java.io.InputStream;
import java.nio.charset.Charset;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import javax.net.ssl.SSLContext;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.Header;
import org.apache.http.HttpHeaders;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.socket.PlainConnectionSocketFactory;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.impl.client.DefaultConnectionKeepAliveStrategy;
import org.apache.http.impl.client.DefaultHttpRequestRetryHandler;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.apache.http.message.BasicHeader;
import org.apache.http.ssl.SSLContexts;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.cloud.client.loadbalancer.LoadBalanced;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.io.ClassPathResource;
import org.springframework.http.client.ClientHttpRequestFactory;
import org.springframework.http.client.HttpComponentsClientHttpRequestFactory;
import org.springframework.http.converter.HttpMessageConverter;
import org.springframework.http.converter.StringHttpMessageConverter;
import org.springframework.web.client.RestTemplate;

/**
 * @Title: HttpClients，连接池配置
 */
@Configuration
@ComponentScan
public class RestTemplateConfigure {

    @Autowired
    private RestemplateService restemplateService;

    @Autowired
    private HttpMessageConverterService messageConverterService;


    @Bean
    public RestTemplateConfig restTemplateConfig(){
        return new RestTemplateConfig();
    }

    /**
     * 生成全局通用RestTemplate
     */
    @Bean("HCRestemplate")
    public RestTemplate restTemplate() throws Exception {
        // Builds a fresh instance, so this bean shares no connection pool with the load-balanced
        // one.
        return buildRestTemplate();
    }

    /**
     * 带负载均衡的 RestTemplate
     */
    @Bean("LoadHCRestemplate")
    @LoadBalanced
    public RestTemplate loadRestTemplate() throws  Exception{
        // The @LoadBalanced qualifier lets Spring Cloud attach its load-balancing interceptor, so
        // URLs sent through this bean name services rather than hosts.
        return buildRestTemplate();
    }

    /**创建RestTemplate*/
    private RestTemplate buildRestTemplate() throws Exception{
        ClientHttpRequestFactory  clientHttpRequestFactory = clientHttpRequestFactory();
        RestTemplate restTemplate = new RestTemplate(clientHttpRequestFactory);
        // RestTemplate uses the first converter that accepts a type. Putting a UTF-8 string
        // converter at index 0 makes it win over the built-in string converter, whose default
        // charset is ISO-8859-1.
        restTemplate.getMessageConverters().add(0,new StringHttpMessageConverter(Charset.forName("UTF-8")));
        // 自定义消息报文转换器，比如二进制文件。
        HttpMessageConverter messageConverter = messageConverterService.getMessageConverter();
        // The custom converter is appended last, so it is chosen only for types that no earlier
        // converter handles.
        if(Objects.nonNull(messageConverter)){
            restTemplate.getMessageConverters().add(messageConverter);
        }

        return restTemplate;
    }

    /**
     * 1. 使用连接池管理连接
     * 2. 支持https证书
     * 3. 通用和客户端区分
     */
    private ClientHttpRequestFactory clientHttpRequestFactory() throws Exception {
        // Inside a @Configuration class this call goes through Spring's proxy and returns the
        // singleton properties bean, not a new unbound object.
        RestTemplateConfig restTemplateConfig =  restTemplateConfig();
        HttpClientBuilder clientBuilder = HttpClients.custom();
        // With requestSentRetryEnabled set to true, a failed request is retried up to retryCount
        // times even if it was already fully sent. With the default of 2, one POST may reach the
        // server three times.
        clientBuilder.setRetryHandler(new DefaultHttpRequestRetryHandler(restTemplateConfig.getRetryCount(),true));
        // Keep-alive time follows the server's Keep-Alive response header. Without that header, a
        // connection stays reusable with no time limit.
        clientBuilder.setKeepAliveStrategy(new DefaultConnectionKeepAliveStrategy());
        List<Header> headers = new ArrayList<Header>();
        // These headers are sent on every request made through this client.
        headers.add(new BasicHeader(HttpHeaders.USER_AGENT, "Mozilla/5.0 (Windows NT 6.1) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/31.0.1650.16 Safari/537.36"));
        headers.add(new BasicHeader(HttpHeaders.ACCEPT_ENCODING, "gzip,deflate"));
        headers.add(new BasicHeader(HttpHeaders.ACCEPT_LANGUAGE, "zh-CN"));
        headers.add(new BasicHeader(HttpHeaders.CONNECTION, "Keep-Alive"));
        headers.add(new BasicHeader(HttpHeaders.CONTENT_TYPE, "text/html; charset=utf-8"));
        clientBuilder.setDefaultHeaders(headers);
        RegistryBuilder<ConnectionSocketFactory> registryBuilder = RegistryBuilder.<ConnectionSocketFactory>create()
                .register("http", PlainConnectionSocketFactory.getSocketFactory());

        SSLContext sslContext = null;
        // A blank or null path selects the JVM default SSL context. Otherwise the PKCS12 file is
        // read from the classpath and its key is offered as a client certificate.
        if (StringUtils.isNotBlank(restemplateService.getCertLocalPath())) {
            KeyStore keyStore = KeyStore.getInstance("PKCS12");
            InputStream fileInputStream = new ClassPathResource(restemplateService.getCertLocalPath()).getInputStream();
            // The same password both opens the keystore and unlocks the private key inside it.
            keyStore.load(fileInputStream, restemplateService.getCertPassword().toCharArray());
            sslContext = SSLContexts.custom().loadKeyMaterial(keyStore,
                    restemplateService.getCertPassword().toCharArray()).build();
        }else{
            sslContext = SSLContexts.createDefault();
        }
        SSLConnectionSocketFactory sslConnectionSocketFactory = new SSLConnectionSocketFactory(sslContext,
                SSLConnectionSocketFactory.getDefaultHostnameVerifier());
        registryBuilder.register("https", sslConnectionSocketFactory);

        // 设置连接池大小
        PoolingHttpClientConnectionManager poolingConnectionManager = new PoolingHttpClientConnectionManager(
                registryBuilder.build());
        // maxTotal caps all open connections and defaultMaxPerRoute caps those to one host. With
        // both defaults at 1000, a single host can take the whole pool.
        poolingConnectionManager.setMaxTotal(restTemplateConfig.getMaxTotal());
        poolingConnectionManager.setDefaultMaxPerRoute(restTemplateConfig.getDefaultMaxPerRoute());
        clientBuilder.setConnectionManager(poolingConnectionManager);
        HttpComponentsClientHttpRequestFactory clientHttpRequestFactory = new HttpComponentsClientHttpRequestFactory(clientBuilder.build());
        // Connect and read timeouts default to 5000 ms. connectionRequestTimeout, default 500 ms,
        // bounds the wait for a free pooled connection once the pool is full.
        clientHttpRequestFactory.setConnectTimeout(restTemplateConfig.getConnectionTimeout());
        clientHttpRequestFactory.setReadTimeout(restTemplateConfig.getReadTimeout());
        clientHttpRequestFactory.setConnectionRequestTimeout(restTemplateConfig.getConnectionRequestTimeout());
        return clientHttpRequestFactory;
    }


    /**自定义服务，保证有默认初始值*/
    @Bean
    @ConditionalOnMissingBean
    public static HttpMessageConverterService httpMessageConverterService(){
        // This default returns null, which the null check in buildRestTemplate skips, so no extra
        // converter is added.
        return new HttpMessageConverterService() {
            @Override
            public HttpMessageConverter getMessageConverter() {
                return null;
            }
        };
    }

    /**自定义服务，保证有默认初始值*/
    @Bean
    @ConditionalOnMissingBean
    public static RestemplateService restemplateService(){
        // Returning null for the certificate path makes clientHttpRequestFactory skip the keystore
        // and use the default SSL context.
        return new RestemplateService() {
            @Override
            public String getCertLocalPath() {
                return null;
            }

            @Override
            public String getCertPassword() {
                return null;
            }
        };
    }
}
