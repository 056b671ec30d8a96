package com.brilabex.common.processors;

import com.brilabex.common.RESTAPIConstants.StatusCode;
import com.brilabex.common.exceptions.InvalidRequestException;
import com.brilabex.common.utils.InfoTableUtilities;
import com.brilabex.logging.LogUtilities;
import com.brilabex.metadata.DataShapeDefinition;
import com.brilabex.metadata.FieldDefinition;
import com.brilabex.metadata.ServiceDefinition;
import com.brilabex.metadata.annotations.BrilabexServiceDefinition;
import com.brilabex.metadata.annotations.BrilabexServiceParameter;
import com.brilabex.types.BaseTypes;
import com.brilabex.types.InfoTable;
import com.brilabex.types.collections.ValueCollection;
import com.brilabex.types.primitives.IPrimitiveType;

import java.lang.annotation.Annotation;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;

/**
 * Runs a service on the Java method that implements it: the public method, annotated with
 * BrilabexServiceDefinition of the service's name, of the class or its nearest superclass that
 * declares one. Parameters are passed by their BrilabexServiceParameter names, converted to the
 * method's parameter types; the return value becomes the service's result table.
 */
public final class ReflectionProcessor {

    private static final Logger _logger = LogUtilities.getInstance().getApplicationLogger(ReflectionProcessor.class);

    /** Service methods found so far, per class and service name; dropped with their class. */
    private static final ClassValue<ConcurrentHashMap<String, Method>> METHODS = new ClassValue<ConcurrentHashMap<String, Method>>() {
        @Override
        protected ConcurrentHashMap<String, Method> computeValue(Class<?> type) {
            // Each class gets its own concurrent map, so processors built on different threads
            // share it.
            return new ConcurrentHashMap<>();
        }
    };

    private final ServiceDefinition serviceDefinition;
    private final Class<?> implementingClass;
    private final Method method;
    private final String[] parameterNames;
    private final BaseTypes[] parameterBaseTypes;

    /**
     * A class without a method for the service still gives a processor (e.g. a handler set up on
     * a stand-in class); the service then fails when it is called.
     */
    public ReflectionProcessor(Class<?> clazz, ServiceDefinition serviceDefinition) throws Exception {
        this.serviceDefinition = serviceDefinition;
        this.implementingClass = clazz;
        String serviceName = serviceDefinition.getName();
        // Only methods found are stored. A class without the service is searched again on every
        // construction.
        Method found = METHODS.get(clazz).get(serviceName);
        if (found == null) {
            found = findServiceMethod(clazz, serviceName);
            if (found != null) {
                // If another thread stored first, this processor still uses the Method it found,
                // which is the same method.
                METHODS.get(clazz).putIfAbsent(serviceName, found);
            }
        }
        this.method = found;

        // Parameters without a BrilabexServiceParameter annotation get no value (null or 0).
        Annotation[][] annotations = (found == null) ? new Annotation[0][] : found.getParameterAnnotations();
        // One slot per method parameter, indexed like getParameterTypes in processService.
        this.parameterNames = new String[annotations.length];
        this.parameterBaseTypes = new BaseTypes[annotations.length];
        for (int i = 0; i < annotations.length; i++) {
            for (Annotation annotation : annotations[i]) {
                if (annotation instanceof BrilabexServiceParameter) {
                    BrilabexServiceParameter parameter = (BrilabexServiceParameter) annotation;
                    this.parameterNames[i] = parameter.name();
                    this.parameterBaseTypes[i] = BaseTypes.valueOf(parameter.baseType());
                }
            }
        }
    }

    /**
     * A processor for the service on the given class; the method lookup is shared by all
     * processors of the same class and service name.
     */
    public static ReflectionProcessor getInstance(Class<?> clazz, ServiceDefinition serviceDefinition) throws Exception {
        // Always builds a new processor; only the method lookup is cached.
        return new ReflectionProcessor(clazz, serviceDefinition);
    }

    /**
     * Calls the service method on the target with the given parameters. An exception thrown by
     * the method is rethrown as it is; an Error raised in an extension's code becomes a
     * ReflectionProcessorExtensionException.
     *
     * @throws InvalidRequestException (501) if the class has no method for the service
     * @return the result as a table: the returned InfoTable itself, one row holding the value
     *         under the result's name, or null for a service whose result is NOTHING
     */
    public InfoTable processService(Object target, ValueCollection params) throws Exception {
        if (method == null) {
            throw new InvalidRequestException("No method implements service [" + serviceDefinition.getName() + "] on class ["
                    + implementingClass.getName() + "]", StatusCode.STATUS_NOT_IMPLEMENTED);
        }
        Class<?>[] types = method.getParameterTypes();
        Object[] args = new Object[types.length];
        for (int i = 0; i < types.length; i++) {
            // A null params collection or an unnamed parameter gives no value, which becomes 0 or
            // false for a primitive parameter.
            IPrimitiveType value = (params == null || parameterNames[i] == null) ? null : params.get(parameterNames[i]);
            args[i] = toArgument(value, parameterBaseTypes[i], types[i]);
        }

        Object returned;
        try {
            // IllegalAccessException and IllegalArgumentException from invoke itself are not
            // unwrapped; they leave this method as thrown.
            returned = method.invoke(target, args);
        } catch (InvocationTargetException e) {
            Throwable cause = e.getCause();
            // Unwrapping lets callers see the service's own exception instead of the reflection
            // wrapper.
            if (cause instanceof Exception) {
                throw (Exception) cause;
            }
            if (cause instanceof Error && isExtensionCode()) {
                // A random code ties the exception's message to this log entry.
                String errorCode = UUID.randomUUID().toString();
                String message = "Service [" + serviceDefinition.getName() + "] of extension class ["
                        + method.getDeclaringClass().getName() + "] failed: " + cause + " (error code " + errorCode + ")";
                _logger.error(message, cause);
                throw new ReflectionProcessorExtensionException(message, errorCode, cause);
            }
            throw (Error) cause;
        }

        return toResult(returned);
    }

    private boolean isExtensionCode() {
        // Extensions are loaded by class loaders of their own.
        return method.getDeclaringClass().getClassLoader() != ReflectionProcessor.class.getClassLoader();
    }

    private InfoTable toResult(Object returned) throws Exception {
        FieldDefinition resultType = serviceDefinition.getResultType();
        // A void method yields null even when the definition declares a result type.
        if (resultType == null || resultType.getBaseType() == BaseTypes.NOTHING || method.getReturnType() == Void.TYPE) {
            return null;
        }
        BaseTypes baseType = resultType.getBaseType();
        IPrimitiveType value = BaseTypes.ConvertToPrimitive(returned, baseType);
        if (value != null) {
            return InfoTableUtilities.createInfoTableFromPrimitive(resultType.getName(), value);
        }
        // A null table result stays null instead of a row without a value.
        if (baseType == BaseTypes.INFOTABLE) {
            return null;
        }
        // A null value gives one row without a value, so the result column is still there.
        DataShapeDefinition dataShape = new DataShapeDefinition();
        dataShape.addFieldDefinition(new FieldDefinition(resultType.getName(), baseType));
        InfoTable table = new InfoTable(dataShape);
        table.addRow(new ValueCollection());
        return table;
    }

    /**
     * The parameter value for the method: the primitive itself where the method takes a
     * primitive, else its Java value, with numbers narrowed or widened to the parameter type.
     */
    private static Object toArgument(IPrimitiveType value, BaseTypes baseType, Class<?> type) throws Exception {
        Object arg = null;
        if (value != null) {
            if (IPrimitiveType.class.isAssignableFrom(type)) {
                // With no annotated base type the primitive is passed as received.
                arg = (baseType == null) ? value : BaseTypes.ConvertToPrimitive(value, baseType);
            } else {
                arg = (baseType == null) ? value.getValue() : BaseTypes.ConvertToObject(value, baseType);
            }
        }
        // Example: a Double 3.7 for an int parameter becomes 3, since intValue truncates. A Long
        // 5000000000 becomes the int 705032704, as the high bits are dropped.
        if (arg instanceof Number && !type.isInstance(arg)) {
            arg = convertNumber((Number) arg, type);
        }
        // Null cannot be passed for a primitive parameter; invoke would throw
        // IllegalArgumentException.
        if (arg == null && type.isPrimitive()) {
            arg = primitiveDefault(type);
        }
        return arg;
    }

    private static Object convertNumber(Number number, Class<?> type) {
        if (type == Integer.class || type == Integer.TYPE) {
            return number.intValue();
        } else if (type == Long.class || type == Long.TYPE) {
            return number.longValue();
        } else if (type == Double.class || type == Double.TYPE) {
            return number.doubleValue();
        } else if (type == Float.class || type == Float.TYPE) {
            return number.floatValue();
        } else if (type == Short.class || type == Short.TYPE) {
            return number.shortValue();
        } else if (type == Byte.class || type == Byte.TYPE) {
            return number.byteValue();
        } else if (type == String.class) {
            return number.toString();
        }
        // Other types, such as Object or BigDecimal, get the number unchanged; invoke rejects it
        // if it does not fit.
        return number;
    }

    private static Object primitiveDefault(Class<?> type) {
        if (type == Boolean.TYPE) {
            return Boolean.FALSE;
        } else if (type == Character.TYPE) {
            return '\0';
        }
        // Turns 0 into the parameter's type, e.g. 0L for long or 0.0 for double.
        return convertNumber(0, type);
    }

    /** The public method annotated for the service, of the class or its nearest superclass; or null. */
    private static Method findServiceMethod(Class<?> clazz, String serviceName) {
        // Only superclasses are walked, not interfaces. The first class with a match wins. Within
        // one class getDeclaredMethods has no set order, so two matching methods give either.
        for (Class<?> c = clazz; c != null; c = c.getSuperclass()) {
            for (Method m : c.getDeclaredMethods()) {
                // A non-public annotated method is skipped even in a subclass, so a superclass's
                // public one can match instead.
                if (!Modifier.isPublic(m.getModifiers())) {
                    continue;
                }
                BrilabexServiceDefinition definition = m.getAnnotation(BrilabexServiceDefinition.class);
                if (definition != null && definition.name().equals(serviceName)) {
                    // A public method of a class that is not itself public needs this to be called.
                    try {
                        m.setAccessible(true);
                    } catch (RuntimeException e) {
                        // left as it is; invoke reports the problem
                    }
                    return m;
                }
            }
        }
        return null;
    }
}
