/*
 * Tests SingleClassTransformer and HttpServletTransformer by transforming a test class's own
 * compiled bytes, loading the result in a fresh child class loader and calling it through
 * reflection. RedirectTransformer inserts the redirect hook before one chosen method. The tests
 * observe the hook through an Agent hook listener and the thread's transaction, which the
 * hook-running tests set around their calls and remove in finally. Other tests check which method
 * descriptions and class names make transform return null.
 */
package app;

import static org.junit.jupiter.api.Assertions.*;

import com.minezo.app_protect.Agent;
import com.minezo.app_protect.ExceptionReporter;
import com.minezo.app_protect.Transaction;
import com.minezo.app_protect.deps.javassist.CannotCompileException;
import com.minezo.app_protect.deps.javassist.CtClass;
import com.minezo.app_protect.deps.javassist.NotFoundException;
import com.minezo.app_protect.transformers.HttpServletTransformer;
import com.minezo.app_protect.transformers.SingleClassTransformer;

import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import org.junit.jupiter.api.Test;

/**
 * Transformer's rules, on a class outside the agent's packages (which it never transforms).
 */
class TransformerTest {
    /**
     * Because Target implements Supplier<String>, its class file holds a bridge get() returning
     * Object beside get() returning String; the return-type test depends on that pair.
     */
    public static class Target implements Supplier<String> {
        public String greet(String name, int times) {
            return name + times;
        }

        @Override
        public String get() {
            return "target";
        }
    }

    /** Inserts the redirect hook, with the arguments as the url, before the described method. */
    static class RedirectTransformer extends SingleClassTransformer {
        final String description;
        /**
         * When this is null, transformClass picks the getMethod overload that matches by
         * description alone.
         */
        final String returnType;

        RedirectTransformer(String description, String returnType) {
            super(Target.class.getName());
            this.description = description;
            this.returnType = returnType;
        }

        @Override
        public String[] getHooks() {
            return new String[] { "redirect" };
        }

        @Override
        protected void transformClass(CtClass klass) throws CannotCompileException, NotFoundException {
            Map<String, String> args = new HashMap<String, String>();
            // In the inserted code $args is the method's arguments as an Object[], so a call
            // greet("/to", 2) yields the url [/to, 2].
            args.put("url", "java.util.Arrays.asList($args)");
            // A description that matches no method makes transform return null, as the
            // missing-method test checks.
            insertHookBefore(this.returnType == null ? getMethod(klass, this.description)
                : getMethod(klass, this.description, this.returnType), "redirect", args);
        }
    }

    /**
     * defineClass is protected, hence the anonymous subclass. Each call makes a new loader whose
     * parent is the test's loader, so the transformed Target is a class apart from the Target the
     * test itself uses.
     */
    static Class<?> define(String name, byte[] bytes) {
        return new ClassLoader(Target.class.getClassLoader()) {
            Class<?> define() {
                return defineClass(name, bytes, 0, bytes.length);
            }
        }.define();
    }

    /**
     * Always reads Target's bytes, whatever classFile names, so a different classFile tests only
     * the name check. Returns whatever the transformer returns, which is null when it leaves the
     * class unchanged.
     */
    static byte[] transform(String description, String returnType, String classFile) throws Exception {
        try (InputStream input = Target.class.getResourceAsStream("TransformerTest$Target.class")) {
            return new RedirectTransformer(description, returnType)
                .transform(Target.class.getClassLoader(), classFile, null, null, input.readAllBytes());
        }
    }

    @Test
    void theInsertedHookRunsOnTheThreadsTransaction() throws Exception {
        // The transformer takes internal names with slashes, e.g. app/TransformerTest$Target.
        String classFile = Target.class.getName().replace('.', '/');
        byte[] bytes = transform("greet(java.lang.String, int)", null, classFile);
        Class<?> transformed = define(Target.class.getName(), bytes);
        Method greet = transformed.getMethod("greet", String.class, int.class);
        Object target = transformed.getConstructor().newInstance();

        List<String> urls = new ArrayList<String>();
        Agent.getInstance().addHookListener(event -> {
            if (event.getHook().equals("redirect")) {
                urls.add(String.valueOf(event.getMeta().get("url")));
            }
        });
        // With no transaction on the thread, the inserted hook records nothing.
        assertEquals("x1", greet.invoke(target, "x", 1));
        assertEquals(List.of(), urls);
        // The hook reads the thread's transaction, so it must be set before the call; removing it
        // in finally keeps it from leaking into other tests on this thread.
        Agent.getInstance().getTransactionRegistry().set(new Transaction("test"));
        try {
            assertEquals("/to2", greet.invoke(target, "/to", 2));
        } finally {
            Agent.getInstance().getTransactionRegistry().remove();
        }
        assertEquals(List.of("[/to, 2]"), urls);
    }

    @Test
    void aMissingMethodOrAnotherClassLeavesTheClassUnchanged() throws Exception {
        String classFile = Target.class.getName().replace('.', '/');
        assertNull(transform("greet(java.lang.String)", null, classFile));
        // The same bytes under a class name that the transformer does not target also yield null.
        assertNull(transform("greet(java.lang.String,int)", null, "other/Target"));
        // This description has no space after the comma, unlike the first test's, and both match.
        assertNotNull(transform("greet(java.lang.String,int)", null, classFile));
    }

    @Test
    void getMethodTellsOverloadsApartByTheirReturnType() throws Exception {
        String classFile = Target.class.getName().replace('.', '/');
        // get() and its bridge differ only in their return types.
        assertNotNull(transform("get()", "java.lang.String", classFile));
        // Neither get() returns Integer (the bridge returns Object), so nothing is transformed.
        assertNull(transform("get()", "java.lang.Integer", classFile));
    }

    /**
     * service reports an "attack" exception on the thread's transaction only when it is given a
     * response, and then always throws "boom".
     */
    public static class JakartaServlet extends HttpServlet {
        @Override
        protected void service(HttpServletRequest request, HttpServletResponse response) throws ServletException {
            if (response != null) {
                // The stand-in blocks a hook whose data holds "attack".
                ExceptionReporter.report(Agent.getInstance().getTransactionRegistry().get(), new Exception("attack"));
            }
            throw new ServletException("boom");
        }
    }

    @Test
    void aJakartaServletReportsItsExceptionsAndAnswersABlock() throws Exception {
        byte[] bytes;
        try (InputStream input = Target.class.getResourceAsStream("TransformerTest$JakartaServlet.class")) {
            // The class name is given in internal form, with slashes.
            bytes = new HttpServletTransformer().transform(Target.class.getClassLoader(),
                "app/TransformerTest$JakartaServlet", null, null, input.readAllBytes());
        }
        Method service = define(JakartaServlet.class.getName(), bytes)
            .getDeclaredMethod("service", HttpServletRequest.class, HttpServletResponse.class);
        // service is protected, so reflection needs setAccessible.
        service.setAccessible(true);
        Object servlet = service.getDeclaringClass().getConstructor().newInstance();

        List<String> calls = new ArrayList<String>();
        Agent.getInstance().addHookListener(event -> {
            if (event.getHook().equals("exception")) {
                calls.add(String.valueOf(event.getMeta().get("message")));
            }
        });
        // The proxy records each call with its arguments. Boolean methods must get false, because
        // a proxy that returns null for a primitive return type throws NullPointerException; other
        // methods get null.
        Object response = Proxy.newProxyInstance(getClass().getClassLoader(),
            new Class<?>[] { HttpServletResponse.class }, (proxy, method, args) -> {
                calls.add(method.getName() + (args == null ? "" : Arrays.toString(args)));
                return method.getReturnType() == boolean.class ? false : null;
            });
        Agent.getInstance().getTransactionRegistry().set(new Transaction("test"));
        try {
            // With a null response the servlet skips its report and only throws; reflection wraps
            // boom in InvocationTargetException.
            assertEquals("boom", assertThrows(InvocationTargetException.class,
                () -> service.invoke(servlet, null, null)).getCause().getMessage());
            // With a response, the reported exception is blocked and this call returns normally,
            // without boom.
            service.invoke(servlet, null, response);
        } finally {
            Agent.getInstance().getTransactionRegistry().remove();
        }
        // Only one boom appears, from the first call; the second call ends with the block's
        // isCommitted check and sendError with 403.
        assertEquals(List.of("boom", "attack", "isCommitted", "sendError[403]"), calls);
    }
}
