/*
 * Builds random alphanumeric ids from a SecureRandom shared across calls; the private constructor
 * keeps the class to its static use.
 */
package monterey.util;

import java.security.SecureRandom;
import java.util.Random;

public class IdGenerator {

    private static final char[] CHARS = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789".toCharArray();
    private static final Random RANDOM = new SecureRandom();

    private IdGenerator() {
    }

    /**
     * A random alphanumeric id of the given length.
     */
    public static String makeRandomId(int length) {
        char[] result = new char[length];
        for (int i = 0; i < length; i++) {
            // Each character is drawn uniformly from the 62 in CHARS. A length of 0 gives an empty
            // string, and a negative length fails when the array is made.
            result[i] = CHARS[RANDOM.nextInt(CHARS.length)];
        }
        return new String(result);
    }
}
