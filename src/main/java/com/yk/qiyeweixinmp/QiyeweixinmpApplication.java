/*
 * Boots Spring, which scans this package for the controllers, interceptor, properties,
 * configuration and WebSocket endpoint.
 */
package com.yk.qiyeweixinmp;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;

@SpringBootApplication
public class QiyeweixinmpApplication {
    public static void main(String[] args) {
        SpringApplication.run(QiyeweixinmpApplication.class, args);
    }
}
