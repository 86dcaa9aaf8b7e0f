/*
 * Declares one static native method, with no arguments or result.
 */
package com.lorsarix.yousiciannative;

public final class ManagedThreadRegistration {

    public static native void registerCurrentThread();

}
