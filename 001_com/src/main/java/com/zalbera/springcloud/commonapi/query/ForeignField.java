/*
 * Runtime field annotation describing a foreign-key link: the target table, left and right join
 * fields, plus an optional name and extra condition.
 */
package com.zalbera.springcloud.commonapi.query;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 描述：外键注解
 *
 */
@Target(value = {ElementType.FIELD})
@Retention(RetentionPolicy.RUNTIME)
public @interface ForeignField {
	String name() default "";
    
    String tableName();
    
    String conFieldL();
    
    String conFieldR();
    
    String condition() default "";
}
