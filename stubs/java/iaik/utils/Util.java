/*
 * Stand-in for iaik.utils.Util (helpers of the iaik toolkit, which no registry serves): only the
 * class loading the provider calls.
 */
package iaik.utils;

public final class Util {

    private Util() {
    }

    /** Loads the named class and, when asked, initialises it; NoClassDefFoundError when none. */
    public static Class loadClass(String className, boolean initialize) {
        try {
            return Class.forName(className, initialize, Util.class.getClassLoader());
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(className);
        }
    }
}
