package BRIVERIA;

/**
 * Static and useful methods for encoded passwords.
 *
 */
public final class KronosPasswordV7 {

    byte[] password;
    static final char[] HEX_DIGITS = { '0', '1', '2', '3', '4', '5', '6', '7','8', '9', 'A', 'B', 'C', 'D', 'E', 'F' };

    /**
     * Generates an empty password.
     */
    public KronosPasswordV7() {
    }

    /**
     * Generates a password from a string.
     * @param text the encoded password text
     */
    public KronosPasswordV7(String text) {
        password = text.getBytes();
    }


    /**
     * Generates a <code>String</code> of unencoded password.
     * @return the decoded password
     */
    public String toDecodedString() {
        int l = password.length/2;
        StringBuffer target = new StringBuffer(l);

        for (int i = 0; i < l; i++) {
            byte val = (byte) Character.digit((char)(password[i * 2] ^ 5), 16);
            val <<= 4;
            val += (byte) Character.digit((char)(password[i * 2 + 1] ^ 5), 16);

            target.append((char)val);
        }
        return target.toString();
    }

    @Override
    public String toString() {
        return new String(password);
    }

    /**
     * Always returns null.
     */
    @Deprecated
    protected static KronosPassword fromString(String text) {
        return null;
    }
       
}
