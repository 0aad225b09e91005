/*
 * Declares the one RestTemplate that every component injects, so tests can bind a mock server to
 * it, and a ServerEndpointExporter that registers @ServerEndpoint classes such as WebSocketServer.
 */
package com.yk.qiyeweixinmp.config;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.web.client.RestTemplate;
import org.springframework.web.socket.server.standard.ServerEndpointExporter;

@Configuration
public class BeanConfig {
    @Bean
    public RestTemplate restTemplate() {
        return new RestTemplate();
    }

    @Bean
    public ServerEndpointExporter serverEndpointExporter() {
        return new ServerEndpointExporter();
    }
}
