/*
 * Decodes an encoded password, first as Base64 AES/CBC ciphertext and, if any step of that fails,
 * as the older hex/XOR form. toDecodedString calls decryptStrong, which derives a 16-byte AES key
 * from the caller's key through genKeyAESMD5. decryptAES then decrypts with the fixed IV in
 * ivBytes. A null from that chain selects the hex/XOR fallback, which reads the same password
 * bytes set in the constructor.
 */
package BRIVERIA.passwords;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public final class KronosPasswordV8
{

    public KronosPasswordV8(String text)
    {
        // Stored in the platform default charset and rebuilt into a String for decryption.
        password = text.getBytes();
    }

    public String toDecodedString(String passwordKey) {
        // The key bytes come from the parameter, not from the static passwordKey field it shadows.
        String decryptedPassword=decryptStrong(passwordKey.getBytes(), new String(password));
        if (null!=decryptedPassword) {
            //remove any line feed characters from the password string
            decryptedPassword=decryptedPassword.replaceAll("[\r\n]", "");
            return decryptedPassword;
        } else {
            // fall back to the old hex/XOR encoding
            int l = password.length/2;
            StringBuffer target = new StringBuffer(l);

            // Each stored character is XORed with 5 to recover a hex digit, and each pair of
            // digits forms one character. For example "14" gives '4' and '1', so 0x41 is 'A'. A
            // trailing odd character is ignored.
            for (int i = 0; i < l; i++)
            {
                byte val = (byte) Character.digit((char)(password[i * 2] ^ 5), 16);
                val <<= 4;
                val += (byte) Character.digit((char)(password[i * 2 + 1] ^ 5), 16);

                target.append((char)val);
            }
            return target.toString();
        }
    }
    
    /**
     * The key may be any length, because genKeyAESMD5 always reduces it to a 16-byte AES-128 key.
     */
    public String decryptStrong(byte[] key, String value) {
        IvParameterSpec iv = new IvParameterSpec(ivBytes);
        return decryptAES(genKeyAESMD5(key), iv, value);
    }
    
    public String decryptAES(SecretKeySpec skeySpec, IvParameterSpec iv, String ciphertext) {
        try {
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, skeySpec, iv);
            // Input that is not Base64 throws IllegalArgumentException here. It is caught below
            // and returned as null, which lets toDecodedString fall back.
            byte[] encryptedByte=Base64.getDecoder().decode(ciphertext);
            byte[] plainByte = cipher.doFinal(encryptedByte);
            // The decrypted bytes are read in the platform default charset.
            String plainText =new String(plainByte);
            return plainText;
        } catch (InvalidAlgorithmParameterException| InvalidKeyException| NoSuchAlgorithmException| BadPaddingException | IllegalBlockSizeException | NoSuchPaddingException | IllegalArgumentException ex) {
            System.out.println("ERROR in decrypting password in KronosPassword.decryptAES method. Password might be encrypted old way.");
            return null;
        }
    }


    public SecretKeySpec genKeyAESMD5(byte[] password) {
        try {
            MessageDigest md5 = MessageDigest.getInstance("MD5");
            md5.update(password);

            // MD5 always yields 16 bytes, which is a valid AES-128 key length.
            SecretKeySpec skeySpec = new SecretKeySpec(md5.digest(), "AES");
            return skeySpec;
        } catch (NoSuchAlgorithmException ex) {
            System.out.println("ERROR in KronosPassword.genKeyAESMD5 method");
            return null;
        }
    }

    /**
     * Encoded password bytes shared by the AES path and the hex/XOR path.
     */
    byte[] password;
    static final char[] HEX_DIGITS = { '0', '1', '2', '3', '4', '5', '6', '7','8', '9', 'A', 'B', 'C', 'D', 'E', 'F' };
    static String passwordKey="PASSWORD_KEY_PLACEHOLDER";
    /**
     * Sixteen bytes, the AES block size that CBC requires for its IV, reused unchanged for every
     * decryption.
     */
    static final byte ivBytes[] = new byte[] {(byte)0x2D, (byte)0x70, (byte)0x2D, (byte)0x70, (byte)0x2D, (byte)0x70, (byte)0x2D, (byte)0x70, (byte)0x2D, (byte)0x70, (byte)0x2D, (byte)0x70, (byte)0x2D, (byte)0x70, (byte)0x2D, (byte)0x70};



}
