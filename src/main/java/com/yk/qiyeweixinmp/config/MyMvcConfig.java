/*
 * Registers two Spring MVC interceptors. The login interceptor covers the page, pageCustomer and
 * pageScrm trees, except the geocoding path. The image interceptor covers the uploaded-file paths.
 */
package com.yk.qiyeweixinmp.config;

import com.yk.qiyeweixinmp.Interceptor.ImageInterceptor;
import com.yk.qiyeweixinmp.Interceptor.LoginInterceptor;
import com.yk.qiyeweixinmp.util.FileUtil;

import javax.annotation.Resource;

import org.springframework.context.annotation.Configuration;
import org.springframework.web.servlet.config.annotation.InterceptorRegistry;
import org.springframework.web.servlet.config.annotation.WebMvcConfigurer;

@Configuration
public class MyMvcConfig implements WebMvcConfigurer {
    @Resource
    private LoginInterceptor loginInterceptor;
    @Resource
    private ImageInterceptor imageInterceptor;

    @Override
    public void addInterceptors(InterceptorRegistry registry) {
        //注册自定义拦截器，添加拦截路径和排除拦截路径
        registry.addInterceptor(loginInterceptor).addPathPatterns("/pageCustomer/**", "/page/**","/pageScrm/**").excludePathPatterns("/pageCustomer/geocoding");
        // The pattern is built from FileUtil.UPLOAD, so changing that prefix also changes which
        // requests the image interceptor sees.
        registry.addInterceptor(imageInterceptor).addPathPatterns(FileUtil.UPLOAD + "**");
    }
}
