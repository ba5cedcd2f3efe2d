/*
 * Wraps one script file. The constructor compiles a small load call for the given path once, and
 * each execute call runs that compiled call with the caller's parameters as fresh bindings inside
 * a Jira searcher context.
 */
package com.alnodex.jira.git.services.scripting;

import com.atlassian.jira.issue.index.ThreadLocalSearcherCache;

import java.util.Map;

import javax.annotation.Nonnull;
import javax.script.Bindings;
import javax.script.Compilable;
import javax.script.CompiledScript;
import javax.script.ScriptEngine;
import javax.script.ScriptException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Wrapper around {@link javax.script.ScriptEngine} js engine.
 * Executes a specific script from a specific path.
 */
public class ScriptExecutor {
    private final Logger log = LoggerFactory.getLogger(ScriptExecutor.class);

    private final ScriptEngine engine;

    private final CompiledScript compiledScript;

    public ScriptExecutor(ScriptEngine engine, @Nonnull String fullScriptName) throws ScriptException {
        this.engine = engine;
        // The path is placed inside a JavaScript string literal between single quotes, so any
        // backslash or quote in it is read as JavaScript syntax.
        final String evalStr = "load('" + fullScriptName + "')";
        this.compiledScript = ((Compilable) engine).compile(evalStr);
    }

    public Object execute(Map<String, Object> parameters) throws ScriptException {
        // New bindings on each call keep variables from one run out of the next.
        final Bindings bindings = engine.createBindings();
        bindings.putAll(parameters);

        ThreadLocalSearcherCache.startSearcherContext();
        try {
            return compiledScript.eval(bindings);
        } catch (ScriptException e) {
            log.debug("Can't execute script with parameters {}. Error message: {}", bindings.entrySet(), e.getMessage());
            throw e;
        } finally {
            // This runs in finally, so the searcher context opened above is closed even when the
            // script throws.
            ThreadLocalSearcherCache.stopAndCloseSearcherContext();
        }
    }

}
