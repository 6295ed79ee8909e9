package com.valterio.pext;

/**
 * Lets a host report, as an int, the container that fragments should be placed in.
 */
public interface FragmentContainer {
    int getFragmentContainer();
}
