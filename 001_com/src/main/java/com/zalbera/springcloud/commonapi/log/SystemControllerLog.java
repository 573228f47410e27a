/*
 * Annotation kept at run time so it can be read by reflection from a controller method. It carries
 * a free-text description that is empty by default.
 */
package com.zalbera.springcloud.commonapi.log;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Describes a controller method for the system log.
 */
@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
@Documented
public @interface SystemControllerLog {
	String description() default "";
}
