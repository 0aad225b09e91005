/*
 * Redirects each request it intercepts to the same path on a configured server, so the local
 * handler never runs for those requests.
 */
package com.yk.qiyeweixinmp.Interceptor;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;
import org.springframework.web.servlet.HandlerInterceptor;

@Component
public class ImageInterceptor implements HandlerInterceptor {
	private static final Logger log = LoggerFactory.getLogger(ImageInterceptor.class);
	/**
	 * This base is joined to the request URI by plain concatenation with no separator handling.
	 */
	@Value("${qywx.ip:http://203.0.113.10:8086/}")
	String serverPath;
	@Override
	public boolean preHandle(HttpServletRequest request,
							 HttpServletResponse response, Object handler) throws IOException {
		// getRequestURI returns only the path, so any query string is dropped from the redirect
		// target.
		response.sendRedirect(serverPath+request.getRequestURI());
		// Returning false stops the handler chain after the redirect has been sent.
		return false;
	}
}
