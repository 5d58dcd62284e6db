/*
 * Stand-in for iaik.security.random.SecRandom (the iaik toolkit's default random source, which
 * no registry serves): one SecureRandom shared by all callers. Once a default SeedGenerator is
 * set, the next call feeds 20 bytes from it into the shared source, once per generator class.
 */
package iaik.security.random;

import java.security.SecureRandom;

public final class SecRandom {

    private static final SecureRandom shared = new SecureRandom();
    private static Class seededBy;

    private SecRandom() {
    }

    public static synchronized SecureRandom getDefault() {
        Class generatorClass = SeedGenerator.getDefaultClass();
        if (generatorClass != null && generatorClass != seededBy) {
            SeedGenerator generator;
            try {
                generator = (SeedGenerator) generatorClass.getDeclaredConstructor().newInstance();
            } catch (Exception e) {
                throw new IllegalStateException("Cannot make the seed generator " + generatorClass.getName() + ": " + e);
            }
            shared.setSeed(generator.getSeed(20));
            seededBy = generatorClass;
        }
        return shared;
    }
}
