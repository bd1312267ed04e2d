/*
 * Checks that HashCodeBuilder's MD5 hex digest is stable, depends on the input and changes with
 * the order of the parts and with the added count.
 */
package eu.obdalia.lib.checksum;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import org.junit.Test;

public class HashCodeBuilderTest {

    private static String hash(int count, String... parts) {
        HashCodeBuilder b = new HashCodeBuilder();
        // A negative count skips addInt, so the digest covers only the string bytes.
        if (count >= 0)
            b.addInt(count);
        for (String p : parts)
            b.add(p.getBytes());
        return b.getHashString();
    }

    @Test
    public void digestIsStableAndFollowsInputAndOrder() {
        // Fixed for every process (Db keeps it with the round list cache): MD5 of "abc"
        assertEquals("900150983cd24fb0d6963f7d28e17f72", hash(-1, "abc"));
        assertEquals(hash(2, "{\"i\":\"a\"}", "{\"i\":\"b\"}"), hash(2, "{\"i\":\"a\"}", "{\"i\":\"b\"}"));
        // Same parts in swapped order must give a different digest.
        assertNotEquals(hash(2, "{\"i\":\"a\"}", "{\"i\":\"b\"}"), hash(2, "{\"i\":\"b\"}", "{\"i\":\"a\"}"));
        // The same part with count 2 or 3 must differ, since the count's 4 bytes go into the
        // digest first.
        assertNotEquals(hash(2, "{\"i\":\"a\"}"), hash(3, "{\"i\":\"a\"}"));
    }
}
