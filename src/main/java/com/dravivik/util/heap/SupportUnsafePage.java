/*
 * Looks up, once when the class is initialized, a static factory method createUnsafePage(Area,
 * int, byte[]) on a class loaded by name, and offers allocateUnsafePage, which calls that method
 * reflectively to build a page. If the lookup fails for any reason, the cached method stays null
 * and every allocation returns null, so callers must treat null as "not available" and use another
 * page kind.
 */
package com.dravivik.util.heap;

import com.dravivik.util.Data;

import java.lang.reflect.Method;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Creates UnsafePage instances through reflection when the class is available.
 *
 */
final class SupportUnsafePage {

    private static final Logger logger = Logger.getLogger(SupportUnsafePage.class.getName());

    private static final String UNSAFE_PAGE_CLASS_NAME = "com.dravivik.util.heap.j16.UnsafePage";

    private static final String CREATE_UNSAFE_PAGE_METHOD = "createUnsafePage";

    /**
     * Set only by static initialization; null means the reflectively loaded page kind is
     * unavailable.
     */
    private static Method createUnsafePageMethod = initUnsafePageCreateMethod();

    private SupportUnsafePage() {
    }

    private static Method initUnsafePageCreateMethod() {
        Method createMethod = null;
        try {
            Class unsafePageClass = Class.forName(UNSAFE_PAGE_CLASS_NAME);
            createMethod =
                    unsafePageClass
                            .getMethod(
                                    CREATE_UNSAFE_PAGE_METHOD,
                                    new Class[]{
                                            Area.class,
                                            int.class,
                                            byte[].class
                                    });
        } catch (ClassNotFoundException ignored) {
            logger.info("UnsafePage is not supported: class not found");
        } catch (NoSuchMethodException ignored) {
            logger.info("UnsafePage is not supported: constructor not found");
        } catch (Throwable err) {
            // Any other failure, such as a linkage error while loading the class, is also logged
            // as severe and leaves the method null rather than failing initialization of this
            // class.
            logger.info("UnsafePage is not supported: " + err);
            logger.log(Level.SEVERE, err.getMessage(), err);
        }
        return createMethod;
    }

    static final AbstractPage allocateUnsafePage(
            Area area,
            int size,
            byte[] copyBuf)
            throws Exception {
        if (createUnsafePageMethod == null) return null;
        // The factory is static, so the receiver is null; exceptions thrown by the factory arrive
        // wrapped by reflection's invoke, and the result is cast to AbstractPage.
        return (AbstractPage) createUnsafePageMethod.invoke(
                null,
                new Object[]{
                        area,
                        Data.toInteger(size),
                        copyBuf
                }
        );
    }
}
