package com.xj.anylogic.engine.connectivity;

/**
 * Base of the data-source connections of this package.
 */
public abstract class AbstractConnection implements java.io.Serializable {
    /**
     * A fixed version keeps the serialized form from depending on a computed one.
     */
    private static final long serialVersionUID = 1L;
}
