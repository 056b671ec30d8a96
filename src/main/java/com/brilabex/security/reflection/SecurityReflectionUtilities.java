package com.brilabex.security.reflection;

import com.brilabex.common.utils.StringUtilities;
import com.brilabex.logging.LogUtilities;

import org.slf4j.Logger;

/**
 * Class for functions that use class loading and Java reflection to lookup and operate on specific classes
 */

public class SecurityReflectionUtilities {

    /**
     * Security logger, so failed class lookups land in the security log.
     */
    private static final Logger logger = LogUtilities.getInstance().getSecurityLogger(SecurityReflectionUtilities.class);

    /**
     * True if the class or any superclass lists interfaceName among its directly declared
     * interfaces. An interface reached only through another interface is not matched. Names are
     * compared as Class.getName() gives them, with '$' for nested classes.
     */
    public static boolean checkClassImplementsInterface(String className, String interfaceName) {
        if (StringUtilities.isNullOrEmpty(className) || StringUtilities.isNullOrEmpty(interfaceName)) {
            logger.warn("Empty className or interfaceName provided");
            return false;
        }
        try {
            // Loads without initializing, so no static initializer of the named class runs during
            // the check.
            Class<?> clazz = Class.forName(className, false, SecurityReflectionUtilities.class.getClassLoader());
            // Check the interfaces implemented in the class
            for (Class<?> interfaceClass : clazz.getInterfaces()) {
                if (interfaceName.equals(interfaceClass.getName())) {
                    return true;
                }
            }
            // If the interface is not found, go up a level in the inheritance chain to see if interface is inherited
            Class<?> superClass = clazz.getSuperclass();
            // Recursion ends at Object, whose superclass is null.
            if (superClass != null) {
                return checkClassImplementsInterface(superClass.getName(), interfaceName);
            }
            // Return false if interface is neither implemented or inherited
            return false;
        } catch (ClassNotFoundException notFoundException) {
            logger.warn("Classname not found: {}", className);
            // Return false if class is not found
            return false;
        }
    }

    /**
     * Walks strictly upward from the first superclass, so a class never counts as extending
     * itself. An interface has no superclass and yields false.
     */
    public static boolean checkClassExtendsSuperClass(String className, String superClassName) {
        if (StringUtilities.isNullOrEmpty(className) || StringUtilities.isNullOrEmpty(superClassName)) {
            logger.warn("Empty className or superClassName provided");
            return false;
        }
        try {
            // Find the class
            Class<?> clazz = Class.forName(className, false, SecurityReflectionUtilities.class.getClassLoader());
            // Check if the super class matches
            for (Class<?> superClazz = clazz.getSuperclass(); superClazz != null; superClazz = superClazz.getSuperclass()) {
                if (superClassName.equals(superClazz.getName())) {
                    return true;
                }
            }
            // If none of the classes in the inheritance chain match, return false
            return false;
        } catch (ClassNotFoundException notFoundException) {
            logger.warn("Classname not found: {}", className);
            // Return false if class is not found
            return false;
        }
    }
}
