/*
 * Holds the factory, spec and ref for one actor, plus the current instance, which exists only from
 * a start or resume until the next suspend or terminate. start and resume each create a fresh
 * instance through the factory and call init with the given context. They then run the annotated
 * hooks and the Suspendable method, and only after that publish the instance, so a failure leaves
 * the previous value in place. suspend and terminate run their hooks and trait method on the
 * current instance and then clear it. Hooks are looked up by reflection on every call.
 */
package monterey.actor.impl;

import com.google.common.base.Throwables;

import java.io.Serializable;
import java.lang.annotation.Annotation;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import monterey.actor.Actor;
import monterey.actor.ActorContext;
import monterey.actor.ActorRef;
import monterey.actor.ActorSpec;
import monterey.actor.annotation.PostResume;
import monterey.actor.annotation.PostStart;
import monterey.actor.annotation.PreSuspend;
import monterey.actor.annotation.PreTerminate;
import monterey.actor.factory.ActorFactory;
import monterey.actor.trait.Suspendable;
import monterey.actor.trait.Terminable;

/**
 * The lifecycle of one actor: start and resume make a new instance and run init, the annotated
 * hooks (a class's own before inherited ones, in name order within a class) and then the trait
 * method; suspend and terminate run theirs and drop the instance.
 */
public class ActorWrapper {

    private final ActorFactory factory;
    private final ActorSpec spec;
    private final ActorRef ref;
    /**
     * volatile, so threads calling getActor see the instance that start or resume published; null
     * when there is none.
     */
    private volatile Actor actor;

    public ActorWrapper(ActorFactory factory, ActorSpec spec, ActorRef ref) {
        this.factory = factory;
        this.spec = spec;
        this.ref = ref;
    }

    public ActorRef getRef() {
        return ref;
    }

    public Actor getActor() {
        return actor;
    }

    /**
     * The new instance is the wrapper's actor once its hooks have run.
     */
    public void start(ActorContext context, Object state) {
        Actor newActor = newInstance(context);
        // The state goes to each one-parameter hook; a hook with no parameters ignores it.
        invokeHooks(newActor, PostStart.class, state);
        if (newActor instanceof Suspendable) ((Suspendable) newActor).start(state);
        // Assigned last, so an exception in init, a hook or Suspendable.start never leaves a
        // half-started instance visible.
        actor = newActor;
    }

    public void resume(ActorContext context, Object state) {
        Actor newActor = newInstance(context);
        invokeHooks(newActor, PostResume.class, state);
        if (newActor instanceof Suspendable) ((Suspendable) newActor).resume(state);
        actor = newActor;
    }

    /**
     * Returns the last state that a hook or Suspendable.suspend gave.
     */
    public Object suspend() {
        Actor oldActor = actor;
        // Keeps the last non-null value returned by the PreSuspend hooks, in findHooks order; a
        // current instance is required, so suspend must follow a successful start or resume.
        Object state = invokeHooks(oldActor, PreSuspend.class, null);
        if (oldActor instanceof Suspendable) {
            Serializable result = ((Suspendable) oldActor).suspend();
            // A non-null result from Suspendable.suspend wins: a hook returning "a" plus a
            // Suspendable returning null gives "a", while a Suspendable returning a list gives
            // that list.
            if (result != null) state = result;
        }
        actor = null;
        return state;
    }

    public void terminate(boolean force) {
        Actor oldActor = actor;
        try {
            // Unlike suspend, terminate accepts having no instance, for example right after a
            // suspend, and then only clears the field.
            if (oldActor != null) {
                invokeHooks(oldActor, PreTerminate.class, force);
                if (oldActor instanceof Terminable) ((Terminable) oldActor).terminate(force);
            }
        } finally {
            // In the finally block, so the instance is dropped even if a hook or
            // Terminable.terminate throws.
            actor = null;
        }
    }

    private Actor newInstance(ActorContext context) {
        try {
            Actor result = factory.newActor(spec);
            result.init(context);
            return result;
        } catch (Exception e) {
            // Throwables.propagate rethrows runtime exceptions and errors unchanged and wraps
            // checked ones, such as a failed class lookup, in a RuntimeException.
            throw Throwables.propagate(e);
        }
    }

    private Object invokeHooks(Actor target, Class<? extends Annotation> annotation, Object arg) {
        Object result = null;
        for (Method method : findHooks(target.getClass(), annotation)) {
            try {
                // Lets private and package-private hooks be invoked.
                method.setAccessible(true);
                // A hook with no parameters is called bare and any other is given arg; a hook with
                // two or more parameters, or whose parameter type does not fit arg, makes invoke
                // throw IllegalArgumentException.
                Object returned = (method.getParameterTypes().length == 0) ? method.invoke(target) : method.invoke(target, arg);
                if (returned != null) result = returned;
            } catch (InvocationTargetException e) {
                // Unwraps the reflection wrapper so the hook's own exception is what callers see.
                throw Throwables.propagate(e.getCause());
            } catch (IllegalAccessException e) {
                throw Throwables.propagate(e);
            }
        }
        return result;
    }

    private static List<Method> findHooks(Class<?> clazz, Class<? extends Annotation> annotation) {
        List<Method> result = new ArrayList<Method>();
        Set<String> seen = new HashSet<String>();
        // Walks from the concrete class upward and stops before Object, so a class's own hooks run
        // before inherited ones.
        for (Class<?> c = clazz; c != null && c != Object.class; c = c.getSuperclass()) {
            List<Method> own = new ArrayList<Method>();
            for (Method method : c.getDeclaredMethods()) {
                // Only annotated methods are recorded by signature. An annotated override
                // therefore hides the superclass's annotated method and runs once. An unannotated
                // override hides nothing, so the superclass method is still collected, and invoke
                // then dispatches to the override.
                String signature = method.getName() + Arrays.toString(method.getParameterTypes());
                if (method.isAnnotationPresent(annotation) && seen.add(signature)) own.add(method);
            }
            // Ordering is by name only, so overloads with the same name keep getDeclaredMethods
            // order, which the JDK leaves unspecified.
            Collections.sort(own, new Comparator<Method>() {
                @Override public int compare(Method m1, Method m2) {
                    return m1.getName().compareTo(m2.getName());
                }
            });
            result.addAll(own);
        }
        return result;
    }
}
