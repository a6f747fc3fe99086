/*
 * Defines a single-method contract for looking up an untyped value by name.
 */
package com.vellelia.distro.tech.commons.basis.data;

public interface ValueExtractor {
    /**
     * Callers must cast the returned Object to the type they expect.
     */
    Object get(String name);
}
