package com.xj.anylogic.engine.internal.support;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 公开接口类或方法规范，仅保留在源码中。
 */
@Target({ ElementType.METHOD, ElementType.TYPE })
@Retention(RetentionPolicy.SOURCE)
public @interface Spec {
    /**
     * 获得公开接口规范包含的部分。
     * @return 公开接口规范包含的部分
     */
    Part[] parts() default { Part.NAME, Part.ARGUMENTS };
}
