/*
 * Stand-in for the platform's sign-in: not rebuilt. Every new HTTP session gets a fixed user with
 * the remote address as "currentUser".
 */
package com.hs.lego.cbb.user.sdk.filter;

import com.hs.lego.cbb.user.sdk.model.User;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

/**
 * Puts "currentUser" into each HTTP session that lacks one.
 */
public class CurrentUserFilter implements Filter {
    
    @Override
    public void init(FilterConfig filterConfig) {
    }
    
    @Override
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain)
        throws IOException, ServletException {
        HttpSession session = ((HttpServletRequest)request).getSession();
        if (session.getAttribute("currentUser") == null) {
            session.setAttribute("currentUser", new User("admin", request.getRemoteAddr()));
        }
        chain.doFilter(request, response);
    }
    
    @Override
    public void destroy() {
    }
}
