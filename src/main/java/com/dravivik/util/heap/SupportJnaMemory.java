/*
 * Looks up a static factory method of an optional page class by reflection, once, in the static
 * initializer. If the class or method cannot be found, the method stays null and the reason is
 * logged, and allocateJnaMemoryPage then returns null.
 */
package com.dravivik.util.heap;

import com.dravivik.util.Data;

import java.lang.reflect.Method;
import java.util.logging.Level;
import java.util.logging.Logger;

final class SupportJnaMemory {
    private static final Logger logger = Logger.getLogger(SupportJnaMemory.class.getName());

    private static final String JNA_MEMORY_PAGE_CLASS_NAME = "com.dravivik.util.heap.jna.JnaMemoryPage";
    private static final String CREATE_JNA_MEMORY_PAGE_METHOD = "createJnaMemoryPage";

    private static Method createJnaMemoryPageMethod;


    static {
        createJnaMemoryPageMethod = initJnaMemoryPageCreateMethod();
    }

    private SupportJnaMemory() {
    }


    private static Method initJnaMemoryPageCreateMethod() {
        try {
            final Class clazz = Class.forName(JNA_MEMORY_PAGE_CLASS_NAME);
            // The method must take (Area, int, byte[]) and, since it is later invoked with a null
            // target, it must be static.
            return clazz.getMethod(CREATE_JNA_MEMORY_PAGE_METHOD, Area.class, int.class, byte[].class);
        } catch (ClassNotFoundException ex) {
            logger.info("JnaMemoryPage is not supported: class not found");
        } catch (NoSuchMethodException ex) {
            logger.info("JnaMemoryPage is not supported: constructor not found");
        } catch (Throwable ex) {
            logger.info("JnaMemoryPage is not supported: " + ex);
            logger.log(Level.SEVERE, ex.getMessage(), ex);
        }
        return null;
    }


    /*package*/ static final AbstractPage allocateJnaMemoryPage(Area area, int size, byte[] cb) throws Exception {
        if (createJnaMemoryPageMethod == null) return null;
        // Exceptions from the invoked method or from reflection propagate to the caller;
        // MemoryArea.createJnaMemoryPage catches and logs them.
        return (AbstractPage) createJnaMemoryPageMethod.invoke(null, area, Data.toInteger(size), cb);
    }
}
