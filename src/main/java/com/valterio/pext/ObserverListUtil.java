/*
 * Builds observer lists that are also dynamic proxies of the observer interface, so one call on
 * the proxy fans out to every live observer. Observers are held through weak references, so the
 * list alone does not keep them alive. Cleared entries are dropped whenever the list is read or an
 * observer is removed. The proxy sends ObserverList methods to an inner list object and
 * observer-interface methods to each registered observer.
 */
package com.valterio.pext;

import com.google.common.collect.Lists;

import java.lang.ref.WeakReference;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.List;

public class ObserverListUtil {

    @SuppressWarnings("unchecked")
    public static <T> ObserverList<T> createObserverList(final Class<T> observerInterface) {
        // Observer calls are broadcast and their results discarded, so each method declared
        // directly on the interface must return void; anything else fails when the list is
        // created.
        for (Method method: observerInterface.getDeclaredMethods()) {
            if (!Void.TYPE.equals(method.getReturnType())) {
                throw new AssertionError("Observer interface methods must return void. " +
                    "Found: " + method.getReturnType());
            }
        }
        Class<?>[] interfaces = new Class<?>[] {observerInterface, ObserverList.class};
        final Object dummy = new Object();
        final ObserverList<T> observerList = new ObserverList<T>() {
            List<WeakReference<T>> weakObservers = Lists.newArrayList();

            // Skips an observer already present, as judged by contains on a fresh snapshot. An
            // AutoremovableObserver also gets a listener that removes it when its manager fires.
            public void addObserver(final T observer) {
                if (!getObservers().contains(observer)) {
                    weakObservers.add(new WeakReference<T>(observer));
                    if (observer instanceof AutoremovableObserver) {
                        ((AutoremovableObserver) observer).getAutoRemoveManager()
                            .addRemoveListener(new AutoremovableObserver.RemoveListener() {
                                public void remove() {
                                    removeObserver(observer);
                                }
                            });
                    }
                }
            }

            public void removeObserver(T observer) {
                for (int i = 0; i < weakObservers.size(); i++) {
                    T theObserver = weakObservers.get(i).get();
                    if (theObserver == null || theObserver == observer) {
                        // Matching is by identity, and cleared references are dropped too;
                        // decrementing i after a removal keeps the entry that shifts into slot i
                        // from being skipped.
                        weakObservers.remove(i--);
                    }
                }
            }

            public List<T> getObservers() {
                List<T> observers = Lists.newArrayList();
                for (int i = 0; i < weakObservers.size(); i++) {
                    T observer = weakObservers.get(i).get();
                    if (observer == null) {
                        weakObservers.remove(i--);
                    } else {
                        observers.add(observer);
                    }
                }
                return observers;
            }

            public T proxy() {
                return null;
            }
        };

        return (ObserverList<T>) Proxy.newProxyInstance(observerInterface.getClassLoader(),
            interfaces, new InvocationHandler() {
                public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
                    Object result;
                    if (!method.getName().equals("proxy")) {
                        if (method.getDeclaringClass() == ObserverList.class) {
                            result = method.invoke(observerList, args);
                        } else if (method.getDeclaringClass() == observerInterface) {
                            // Iterates a fresh snapshot, so an observer that removes itself during
                            // the callback does not disturb the loop.
                            for (T observer: observerList.getObservers()) {
                                method.invoke(observer, args);
                            }
                            result = null;
                        } else {
                            // Methods from neither interface, such as those of Object, run on a
                            // private placeholder object.
                            result = method.invoke(dummy, args);
                        }
                    } else {
                        result = proxy; // The proxy method returns the proxy itself.
                    }
                    return result;
                }
            });
    }

}
