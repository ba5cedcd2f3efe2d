/*
 * Servlet filter that clears the ThreadLocalPermissionManager state before and after every
 * request, so permission data cached on a reused servlet thread does not carry from one request
 * into the next.
 */
package com.alnodex.jira.git.action;

import com.atlassian.jira.component.ComponentAccessor;
import com.alnodex.jira.git.services.permissions.ThreadLocalPermissionManager;

import java.io.IOException;
import java.util.function.Supplier;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

public class GitThreadCacheDestroyFilter implements Filter
    {


    public void init (FilterConfig fc) throws ServletException
        {

        }

    /**
     * Looked up from OSGi on every request rather than held in a field.
     */
    protected ThreadLocalPermissionManager getThreadLocalPermissionsManager ()
        {
        return ComponentAccessor.getOSGiComponentInstanceOfType (ThreadLocalPermissionManager.class);
        }

    public void doFilter (ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException
        {
        ThreadLocalPermissionManager threadPermissionManager = getThreadLocalPermissionsManager ();

        threadPermissionManager.reset ();
        try {
             chain.doFilter (request, response);
             }
        finally {
            // Runs in finally so the state is cleared even when a later filter or the action
            // throws.
            threadPermissionManager.reset ();
            }
        }

    /**
     * Just runs the supplier on the calling thread and returns its value; it performs no reset.
     */
    public static <P> P doOnBehalfOfTheFilter (Supplier<P> inAction)
        {
        return inAction.get ();
        }
    
    public void destroy ()
        {
        
        }
    }
