package com.solrator.toolkit.security.provider;

/**
 * Base of the JCE framework and toolkit integrity verifier.
 */
public abstract class JCEVerifier
{

    // Prints the verifier's progress when on.
    protected static final boolean DEBUG = false;

    // Detail of the trace output: 0 prints nothing, higher values print more.
    protected static final int TRACE_LEVEL = 0;

}
