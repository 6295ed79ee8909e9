/*
 * Contract for an observer list that can also broadcast through a proxy.
 */
package com.valterio.pext;

import java.util.List;

public interface ObserverList<T> {

    public void addObserver(T observer);

    public void removeObserver(T observer);

    public List<T> getObservers();

    T proxy();

}
