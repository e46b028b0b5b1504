/*
 * Method marker that the compiler discards, so class files and reflection never see it.
 */
package com.xj.anylogic.engine.internal.support;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target({ ElementType.METHOD })
@Retention(RetentionPolicy.SOURCE)
public @interface Exposed {
}
