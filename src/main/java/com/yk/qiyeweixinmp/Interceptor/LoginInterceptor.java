/*
 * Checks the session on every intercepted request, and a missing "userid" becomes a
 * ServiceException, which GlobalExceptionHandler answers as a code-500 Result, so the handler
 * never runs.
 */
package com.yk.qiyeweixinmp.Interceptor;

import com.yk.qiyeweixinmp.exception.ServiceException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.stereotype.Component;
import org.springframework.web.servlet.HandlerInterceptor;

/**
 * Lets a request through only when its session holds the userid that /getuserinfo stored.
 */
@Component
public class LoginInterceptor implements HandlerInterceptor {
	@Override
	public boolean preHandle(HttpServletRequest request, HttpServletResponse response, Object handler) {
		// getSession() creates a session when none exists, so a first request with no cookie gets
		// an empty one and fails here.
		if (request.getSession().getAttribute("userid") == null) {
			throw new ServiceException("获取用户userid有误,请重新点击工作台");
		}
		return true;
	}
}
