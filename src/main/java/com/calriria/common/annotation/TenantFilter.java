/*
 * Marks a class, readable by reflection at runtime, with the name of its tenant column, which
 * defaults to tenant_id.
 */
package com.calriria.common.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(value = {ElementType.TYPE})
public @interface TenantFilter {

    String column() default "tenant_id";

}
