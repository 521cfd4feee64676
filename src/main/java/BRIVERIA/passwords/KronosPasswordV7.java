/*
 * Decodes the hex/XOR password format, turning each pair of stored characters into one character,
 * and toString gives back the stored encoded text unchanged.
 */
package BRIVERIA.passwords;

public final class KronosPasswordV7
{
    /**
     * Leaves password null, so toDecodedString and toString throw NullPointerException until the
     * field is set.
     */
    public KronosPasswordV7()
    {
    }

    public KronosPasswordV7(String text)
    {
        password = text.getBytes();
    }

    public String toDecodedString() {
        int l = password.length/2;
        StringBuffer target = new StringBuffer(l);

        // The XOR with 5 maps each stored character to a hex digit, for example "14" decodes to
        // 'A' (0x41).
        for (int i = 0; i < l; i++)
        {
            byte val = (byte) Character.digit((char)(password[i * 2] ^ 5), 16);
            val <<= 4;
            val += (byte) Character.digit((char)(password[i * 2 + 1] ^ 5), 16);

            target.append((char)val);
        }
        return target.toString();
    }

    public String toString() {
        return new String(password);
    }

    /**
     * Always returns null.
     */
    @Deprecated
    protected static KronosPasswordV8 fromString(String s) {
        return null;
    }

    
    byte[] password;
    static final char[] HEX_DIGITS = { '0', '1', '2', '3', '4', '5', '6', '7','8', '9', 'A', 'B', 'C', 'D', 'E', 'F' };

    
}
