/*
 * Lets a caller force the fetch ref specs that JGit assigns to a RemoteConfig, for the current
 * thread only, within a try-with-resources scope. The constructor stores the list in a
 * ThreadLocal, the nested aspect substitutes it into every RemoteConfig.setFetchRefSpecs call on
 * that thread, and close removes it. Because close removes the value rather than restoring an
 * earlier one, nesting two setters on one thread leaves none after the inner one closes.
 */
package com.alnodex.common.git.clonemanagement;

import java.util.List;

import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.eclipse.jgit.transport.RefSpec;

public class FetchCommandRefSpecSetter implements AutoCloseable {

    @Aspect
    public static class FetchCommandRefSpec {
        @Around("execution(* org.eclipse.jgit.transport.RemoteConfig.setFetchRefSpecs(..))")
        public Object setRefSpecs(ProceedingJoinPoint joinPoint) throws Throwable {

            //Replaces the fetch ref specs with the ones set for the current thread, if any
            List refSpecs = threadLocalRefSpecs.get();
            if (refSpecs == null) {
                return joinPoint.proceed();
            }

            // The new array replaces every argument; setFetchRefSpecs takes only the list, so one
            // element suffices.
            return joinPoint.proceed(new Object[]{refSpecs});
        }
    }

    private static ThreadLocal<List<RefSpec>> threadLocalRefSpecs = new ThreadLocal<>();

    public FetchCommandRefSpecSetter(List<RefSpec> refSpecs) {
        // Passing null leaves the thread with no override, because the advice then proceeds
        // unchanged.
        threadLocalRefSpecs.set(refSpecs);
    }

    @Override
    public void close() {
        threadLocalRefSpecs.remove();
    }
}
