/*
 * Builds javassist proxy instances of a given class or interface, optionally also implementing one
 * extra interface, with calls routed to a MethodHandler. The first request for a class/interface
 * pair generates the proxy class and picks a constructor. The result is stored in a synchronized
 * LRU cache of up to 1000 entries, so later requests only instantiate the cached constructor and
 * attach their own handler.
 */
package com.minezo.app_protect;

import com.minezo.app_protect.deps.javassist.util.proxy.MethodHandler;
import com.minezo.app_protect.deps.javassist.util.proxy.Proxy;
import com.minezo.app_protect.deps.javassist.util.proxy.ProxyFactory;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Creates javassist proxies of foreign classes, caching the proxy constructor per class and
 * interface.
 */
public class Wrapper {
    private static final Logger logger = Logger.getLogger(Wrapper.class.getName());
    /**
     * Keys are two-element lists, compared element by element, so the same (foreignClass,
     * ourInterface) pair always maps to one entry, including pairs where ourInterface is null.
     */
    private static Map<List<Class>, Constructor<?>> constructorCache =
        Collections.synchronizedMap(new LRUCache<List<Class>, Constructor<?>>(1000));

    public static Object wrap(Class foreignClass, Class ourInterface, MethodHandler handler) {
        List<Class> key = Arrays.asList(foreignClass, ourInterface);
        Constructor<?> constructor = constructorCache.get(key);
        try {
            if (constructor == null) {
                ProxyFactory factory = new ProxyFactory();
                List<Class> interfaces = new ArrayList<Class>();
                // An interface cannot be a superclass, so an interface target is implemented
                // alongside ourInterface, while a concrete class becomes the proxy's superclass.
                if (foreignClass.isInterface()) {
                    interfaces.add(foreignClass);
                } else {
                    factory.setSuperclass(foreignClass);
                }
                if (ourInterface != null) {
                    interfaces.add(ourInterface);
                }
                factory.setInterfaces(interfaces.toArray(new Class[0]));
                Class<?> proxyClass = factory.createClass();
                // A parameterless constructor is preferred; for example, a class whose only
                // constructor takes (String) falls through to the fallback below.
                for (Constructor<?> c : proxyClass.getConstructors()) {
                    if (c.getParameterTypes().length == 0) {
                        constructor = c;
                        break;
                    }
                }
                if (constructor == null) {
                    // If the proxy class has no public constructors, this index throws, and the
                    // catch below reports it as a wrap failure.
                    constructor = proxyClass.getConstructors()[0];
                    logger.log(LogLevel.WARN, "Couldn't find parameterless constructor when wrapping " +
                                              foreignClass.getName() + ". Defaulting to constructor with parameters: " +
                                              Arrays.asList(constructor.getParameterTypes()));
                }
                constructorCache.put(key, constructor);
            }
            // Parameters of a fallback constructor are passed as default nulls
            Object[] args = new Object[constructor.getParameterTypes().length];
            Proxy proxy = (Proxy) constructor.newInstance(args);
            // The constructor is shared through the cache, but the handler is set per instance, so
            // each wrapped object can route calls differently.
            proxy.setHandler(handler);
            return proxy;
        } catch (Exception e) {
            logger.log(LogLevel.WARN, "Failed to wrap " + foreignClass.getName(), e);
            throw new RuntimeException("Failed to wrap " + foreignClass.getName(), e);
        }
    }

    public static Object wrap(Class foreignClass, MethodHandler handler) {
        return wrap(foreignClass, null, handler);
    }

    public static Object wrap(Object object, MethodHandler handler) {
        return wrap(object, null, handler);
    }

    public static Object wrap(Object object, Class ourInterface, MethodHandler handler) {
        // Only the object's runtime class is used, so the proxy is a new instance that does not
        // carry over the given object's field values.
        return wrap(object.getClass(), ourInterface, handler);
    }
}
