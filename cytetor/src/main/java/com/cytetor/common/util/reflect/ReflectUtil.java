/*
 * Reflection helpers that collect the declared methods up a class's superclass chain and invoke
 * one even when it is private, rethrowing the invoked method's own exception.
 */
package com.cytetor.common.util.reflect;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ReflectUtil {

	/**
	 * 获取类及其父类声明的所有方法（包含私有方法）
	 */
	public static List<Method> getAllMethods(Class<?> clazz) {
		List<Method> methods = new ArrayList<Method>();
		// The loop stops after Object and skips interfaces. A method and the one it overrides both
		// appear, with the subclass's method first.
		for (Class<?> c = clazz; c != null; c = c.getSuperclass()) {
			methods.addAll(Arrays.asList(c.getDeclaredMethods()));
		}
		return methods;
	}

	/**
	 * 调用方法（包含私有方法），方法抛出的异常原样抛出
	 */
	public static Object invoke(Object target, Method method, Object[] args) throws Exception {
		method.setAccessible(true);
		try {
			return method.invoke(target, args);
		} catch (InvocationTargetException e) {
			// InvocationTargetException only wraps the failure; rethrowing its cause lets callers
			// catch the handler's own exception type.
			Throwable cause = e.getTargetException();
			if (cause instanceof Error) {
				throw (Error) cause;
			}
			throw (Exception) cause;
		}
	}
}
