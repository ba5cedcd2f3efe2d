package standin;

import com.atlassian.jira.web.action.JiraWebActionSupport;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

/**
 * Web actions made and shown the way the host does, for tests that start behind an action's licence
 * check: they call the action's command method themselves.
 */
public final class TestActions {

    private TestActions() {
    }

    /** A new action of the class, its constructor arguments taken from the host's components. */
    public static <T> T create(Class<T> type) throws Exception {
        return type.cast(TestHost.get().create(type));
    }

    /** Makes the user of that name (password = name) the logged-in user of this thread; null logs out. */
    public static void logIn(String user) throws Exception {
        HostServices services = TestHost.get().services;
        services.setCurrentUser(user == null ? null : services.authenticate(user, user));
    }

    /** Calls the action's doExecute(), the step the host takes when validation has passed; returns the result. */
    public static String execute(JiraWebActionSupport action) throws Exception {
        Method doExecute = JiraWebActionSupport.class.getDeclaredMethod("doExecute");
        doExecute.setAccessible(true);
        try {
            return (String) doExecute.invoke(action);
        } catch (InvocationTargetException e) {
            throw e.getCause() instanceof Exception ? (Exception) e.getCause() : e;
        }
    }

    /**
     * Calls the action's doValidation(), the step the host takes before doExecute(): the licence check adds its
     * message there and the action's own checks after it go on (they read the parameters and load the repository).
     */
    public static void validate(JiraWebActionSupport action) throws Exception {
        Method doValidation = JiraWebActionSupport.class.getDeclaredMethod("doValidation");
        doValidation.setAccessible(true);
        try {
            doValidation.invoke(action);
        } catch (InvocationTargetException e) {
            throw e.getCause() instanceof Exception ? (Exception) e.getCause() : e;
        }
    }

    /** The page the view template renders for the action. */
    public static String render(String template, Object action) throws Exception {
        Map<String, Object> context = new HashMap<>();
        context.put("action", action);
        return TestHost.get().services.render(template, context);
    }
}
