package eu.obdalia.lib.checksum;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Builds an MD5 checksum of the values added, in order, as a lowercase hex string. The result is
 * the same in every process, so it can be stored and compared later.
 */
public class HashCodeBuilder {
    private final MessageDigest digest;

    public HashCodeBuilder() {
        try {
            digest = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Adds the int as its 4 big-endian bytes.
     */
    public void addInt(int value) {
        add(new byte[]{(byte) (value >>> 24), (byte) (value >>> 16), (byte) (value >>> 8), (byte) value});
    }

    public void add(byte[] bytes) {
        digest.update(bytes);
    }

    /**
     * Ends the checksum: call once per builder.
     */
    public String getHashString() {
        StringBuilder hex = new StringBuilder();
        for (byte b : digest.digest())
            hex.append(String.format("%02x", b));
        return hex.toString();
    }
}
