/*
 * Stand-in for the Xposed framework's XposedBridge: the log, and hooks that really intercept calls.
 * A hooked method gets ByteBuddy Advice inlined by retransforming its declaring class; the Advice
 * hands each call to this class's dispatcher, which runs the callbacks with Xposed's rules.
 * Because the Advice is also inlined into bootstrap classes, it reaches the dispatcher through JDK
 * types only: a map in the system properties from class loader to dispatcher, so that each class
 * loader (each Robolectric sandbox) keeps its own callbacks.
 */
package de.robv.android.xposed;

import android.util.Log;

import net.bytebuddy.agent.ByteBuddyAgent;
import net.bytebuddy.agent.builder.AgentBuilder;
import net.bytebuddy.asm.Advice;
import net.bytebuddy.description.method.MethodDescription;
import net.bytebuddy.implementation.bytecode.assign.Assigner;
import net.bytebuddy.matcher.ElementMatchers;

import java.lang.instrument.Instrumentation;
import java.lang.reflect.Member;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Function;

public final class XposedBridge {

    static final String DISPATCHERS = "de.robv.android.xposed.dispatchers";
    /** Callbacks by hooked class, then by method name and descriptor. */
    private static final Map<Class<?>, Map<String, List<XC_MethodHook>>> HOOKS =
            new ConcurrentHashMap<>();
    private static Instrumentation instrumentation;

    public static void log(String text) {
        Log.i("Xposed", text);
    }

    /**
     * Returns nothing, where Xposed's hookMethod returns an Unhook; a Constructor fails at the
     * cast to Method in hook, while Xposed hooks constructors too.
     */
    public static void hookMethod(Member method, XC_MethodHook callback) {
        hook(method.getDeclaringClass(), List.of(method), callback);
    }

    /** Hooks every method that the class itself declares under this name. */
    public static void hookAllMethods(Class<?> type, String name, XC_MethodHook callback) {
        // Returns nothing, where Xposed's hookAllMethods returns the set of Unhook handles.
        List<Member> methods = new ArrayList<>();
        for (Method method : type.getDeclaredMethods()) {
            if (method.getName().equals(name)) methods.add(method);
        }
        hook(type, methods, callback);
    }

    private static synchronized void hook(Class<?> type, List<Member> methods,
                                          XC_MethodHook callback) {
        Map<String, List<XC_MethodHook>> hooked =
                HOOKS.computeIfAbsent(type, key -> new ConcurrentHashMap<>());
        boolean added = false;
        for (Member member : methods) {
            if (Modifier.isAbstract(member.getModifiers())) {
                throw new IllegalArgumentException("Cannot hook abstract methods: " + member);
            }
            Method method = (Method) member;
            String key = method.getName() + new MethodDescription.ForLoadedMethod(method).getDescriptor();
            added |= !hooked.containsKey(key);
            hooked.computeIfAbsent(key, k -> new CopyOnWriteArrayList<>()).add(callback);
        }
        if (!added) return;
        try {
            instrumentation().retransformClasses(type);
        } catch (Exception e) {
            throw new IllegalStateException("cannot hook " + type.getName(), e);
        }
    }

    @SuppressWarnings("unchecked")
    private static Instrumentation instrumentation() {
        if (instrumentation != null) return instrumentation;
        instrumentation = ByteBuddyAgent.install();
        ((Map<Object, Object>) System.getProperties()
                .computeIfAbsent(DISPATCHERS, key -> new ConcurrentHashMap<>()))
                .put(XposedBridge.class.getClassLoader(), new Dispatcher());
        new AgentBuilder.Default()
                .disableClassFormatChanges()
                .with(AgentBuilder.RedefinitionStrategy.RETRANSFORMATION)
                .with(AgentBuilder.Listener.StreamWriting.toSystemError().withErrorsOnly())
                .ignore(ElementMatchers.none())
                .type((type, loader, module, redefined, domain) ->
                        redefined != null && HOOKS.containsKey(redefined))
                .transform((builder, type, loader, module, domain) -> builder.visit(
                        Advice.to(Hook.class).on(method -> hooked(type.getName(), loader,
                                method.getInternalName() + method.getDescriptor()))))
                .installOn(instrumentation);
        return instrumentation;
    }

    private static boolean hooked(String type, ClassLoader loader, String method) {
        for (Map.Entry<Class<?>, Map<String, List<XC_MethodHook>>> entry : HOOKS.entrySet()) {
            if (entry.getKey().getName().equals(type) && entry.getKey().getClassLoader() == loader
                    && entry.getValue().containsKey(method)) return true;
        }
        return false;
    }

    /**
     * Runs the callbacks of one call. The frame holds the class, the method's name and
     * descriptor, this, the arguments, the result, the param once the before-callbacks ran, and
     * this dispatcher.
     */
    private static final class Dispatcher implements Function<Object[], Object> {
        @Override
        public Object apply(Object[] frame) {
            XC_MethodHook.MethodHookParam param = (XC_MethodHook.MethodHookParam) frame[5];
            Map<String, List<XC_MethodHook>> hooked = HOOKS.get((Class<?>) frame[0]);
            List<XC_MethodHook> callbacks = hooked == null ? null : hooked.get((String) frame[1]);
            if (callbacks == null) return null;
            if (param == null) {
                param = new XC_MethodHook.MethodHookParam();
                param.thisObject = frame[2];
                param.args = (Object[]) frame[3];
                frame[5] = param;
                // Callbacks run in the order they were added; Xposed orders them by priority.
                for (XC_MethodHook callback : callbacks) {
                    try {
                        callback.beforeHookedMethod(param);
                    } catch (Throwable t) {
                        // Only logged; Xposed also drops any result this callback set and goes on
                        // as if none were set.
                        log("before hook failed: " + Log.getStackTraceString(t));
                    }
                    // On an early return the exit advice still runs every after-callback in
                    // reverse, where Xposed runs only those whose before-callback ran.
                    if (param.returnEarly) return Boolean.TRUE;
                }
                return null;
            }
            if (!param.returnEarly) param.setOriginalResult(frame[4]);
            for (int i = callbacks.size() - 1; i >= 0; i--) {
                try {
                    callbacks.get(i).afterHookedMethod(param);
                } catch (Throwable t) {
                    // Xposed restores the result a failing after-callback changed; here the change
                    // stays.
                    log("after hook failed: " + Log.getStackTraceString(t));
                }
            }
            frame[4] = param.getResult();
            return null;
        }
    }

    /** Inlined into each hooked method: JDK types only, no lambda, no string concatenation. */
    static final class Hook {
        @SuppressWarnings({"unchecked", "rawtypes"})
        @Advice.OnMethodEnter(skipOn = Advice.OnNonDefaultValue.class)
        static boolean enter(@Advice.Origin Class<?> type, @Advice.Origin("#m#d") String method,
                             @Advice.This(optional = true) Object self,
                             @Advice.AllArguments(readOnly = false, typing = Assigner.Typing.DYNAMIC)
                             Object[] args,
                             @Advice.Local("frame") Object[] frame) {
            Map dispatchers = (Map) System.getProperties().get(DISPATCHERS);
            ClassLoader loader = type.getClassLoader();
            if (loader == null) loader = Thread.currentThread().getContextClassLoader();
            Function dispatcher = dispatchers == null || loader == null
                    ? null : (Function) dispatchers.get(loader);
            if (dispatcher == null) return false;
            frame = new Object[] {type, method, self, args, null, null, dispatcher};
            boolean skip = dispatcher.apply(frame) != null;
            args = (Object[]) frame[3];
            return skip;
        }

        /**
         * Without onThrowable this exit advice does not run when the method throws, so
         * after-callbacks never see an exception, unlike Xposed, which runs them with the
         * throwable.
         */
        @SuppressWarnings({"unchecked", "rawtypes"})
        @Advice.OnMethodExit
        static void exit(@Advice.Return(readOnly = false, typing = Assigner.Typing.DYNAMIC)
                         Object result,
                         @Advice.Local("frame") Object[] frame) {
            if (frame == null) return;
            frame[4] = result;
            ((Function) frame[6]).apply(frame);
            result = frame[4];
        }
    }

    private XposedBridge() {
    }
}
