/*
 * Marks a type or method with a required value and an optional display name defaulting to empty;
 * @Inherited passes a class-level mark down to subclasses.
 */
package com.cytetor.esb.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Documented
@Inherited
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.TYPE,ElementType.METHOD})
public @interface SocketController {

	public String value();
	
	String displayName() default "";
	
}
