package com.brilabex.common.utils;

import java.lang.reflect.Constructor;

/**
 * Reflection helpers.
 */
public final class ClassUtils
{
	/**
	 * Prevent construction of the object
	 */
	private ClassUtils()
	{
	}

	/**
	 * Loads a class by name and creates an instance with the first constructor that accepts
	 * arguments of the given parameter types.
	 *
	 * @param className The fully qualified name of the class to instantiate.
	 * @param parameterTypes The parameter types of the constructor.
	 * @param parameterValues The constructor arguments.
	 * @param ancestorClass A class or interface the loaded class must be assignable to.
	 * @return The new instance.
	 * @throws ClassNotFoundException if the class cannot be loaded.
	 * @throws ClassCastException if the class is not assignable to ancestorClass.
	 * @throws ReflectiveOperationException if there is no such constructor or it fails.
	 */
	public static <T> T newInstance(String className, Class<?>[] parameterTypes, Object[] parameterValues, Class<T> ancestorClass)
		throws ReflectiveOperationException
	{
		// The class is initialized while loading, so its static initializers run even if the type
		// check below fails.
		Class<?> clazz = Class.forName(className, true, ancestorClass.getClassLoader());
		if (!ancestorClass.isAssignableFrom(clazz))
			throw new ClassCastException("Class [" + className + "] is not a [" + ancestorClass.getName() + "]");
		// Declared constructors include non-public ones, and their order is unspecified, so when
		// several match, any one of them may be used.
		for (Constructor<?> constructor : clazz.getDeclaredConstructors())
		{
			if (accepts(constructor.getParameterTypes(), parameterTypes))
			{
				// Needed for constructors that are not public.
				constructor.setAccessible(true);
				// An exception thrown by the constructor arrives wrapped in
				// InvocationTargetException.
				return ancestorClass.cast(constructor.newInstance(parameterValues));
			}
		}
		throw new NoSuchMethodException(className + ".<init>" + java.util.Arrays.toString(parameterTypes));
	}

	// A constructor accepts the arguments when each of its parameter types is a supertype of the
	// argument's type (a store takes its initialization data by interface).
	private static boolean accepts(Class<?>[] declared, Class<?>[] given)
	{
		if (declared.length != given.length)
			return false;
		for (int i = 0; i < declared.length; i++)
		{
			// A primitive parameter type accepts only the same primitive class, never its wrapper.
			if (!declared[i].isAssignableFrom(given[i]))
				return false;
		}
		return true;
	}
}
