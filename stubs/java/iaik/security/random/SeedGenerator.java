/*
 * Stand-in for iaik.security.random.SeedGenerator (the iaik toolkit's seed source, which no
 * registry serves): the base of seed generators and the choice of the default one, which
 * SecRandom seeds the shared random source through.
 */
package iaik.security.random;

public abstract class SeedGenerator {

    private static Class defaultClass;

    /** Gives numBytes seed bytes. */
    public abstract byte[] getSeed(int numBytes);

    /** Makes instances of the given SeedGenerator subclass the default seed source. */
    public static synchronized void setDefault(Class generatorClass) {
        if (!SeedGenerator.class.isAssignableFrom(generatorClass)) {
            throw new IllegalArgumentException(generatorClass.getName() + " is no SeedGenerator");
        }
        defaultClass = generatorClass;
    }

    static synchronized Class getDefaultClass() {
        return defaultClass;
    }
}
