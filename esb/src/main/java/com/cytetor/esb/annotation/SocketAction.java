/*
 * Marks a method with a required value and an optional display name that defaults to empty;
 * runtime retention keeps it readable through reflection.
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
@Target(ElementType.METHOD)
public @interface SocketAction {

	public String value(); 
	
	String displayName() default "";
}
