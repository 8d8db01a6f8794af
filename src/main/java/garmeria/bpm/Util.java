/*
 * Static helpers for hex conversion, symmetric encryption, license checks and UTC date formats.
 * The cipher wrappers use the key bytes from getSecretKey and the algorithm name from getAlgo. A
 * license passes when the digest of its listed fields equals the decrypted license-key and its
 * valid-until date has not passed. The date helpers return new formatters pinned to UTC.
 */
package garmeria.bpm;

import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Properties;
import java.util.TimeZone;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public final class Util {
    
    /**
     * Writes two lowercase hex digits per byte. The 0xff mask stops sign extension, and values
     * below 0x10 get a leading zero, so 0x0A gives "0a" and -1 gives "ff".
     */
    protected static String asHex (byte buf[]) {
        StringBuffer strBuf = new StringBuffer(buf.length * 2);
        int i;

        for (i = 0; i < buf.length; i++) {
            if (((int) buf[i] & 0xff) < 0x10)
                strBuf.append("0");

            strBuf.append(Long.toString((int) buf[i] & 0xff, 16));
        }

        return strBuf.toString();
    }

    /**
     * Reads two characters per byte, so "0aff" gives {0x0a, (byte) 0xff}. An odd length throws,
     * and non-hex characters are not rejected: Character.digit returns -1 for them.
     */
    protected static byte[] hexStringToByteArray(String s) {
        int len = s.length();
        byte[] data = new byte[len / 2];
        for (int i = 0; i < len; i += 2) {
            data[i / 2] = (byte) ((Character.digit(s.charAt(i), 16) << 4)
                                 + Character.digit(s.charAt(i+1), 16));
        }
        return data;
    }

    /**
     * Gets a new Cipher on each call from the algorithm name alone, so the provider's default mode
     * and padding apply; decrypt must use the same name to reverse it.
     */
    protected static byte[] encrypt(SecretKeySpec skeySpec, byte[] message) throws Exception {
        Cipher cipher = Cipher.getInstance(getAlgo());
        cipher.init(Cipher.ENCRYPT_MODE, skeySpec);
        byte[] encrypted = cipher.doFinal(message);
        return encrypted;
    }

    protected static byte[] decrypt(SecretKeySpec skeySpec, byte[] encrypted) throws Exception {
        Cipher cipher = Cipher.getInstance(getAlgo());
        cipher.init(Cipher.DECRYPT_MODE, skeySpec);
        byte[] original = cipher.doFinal(encrypted);
        return original;
    }

    protected static byte[] getSecretKey() { return new byte[] {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0}; } // placeholder key
    
    /**
     * The same name feeds both Cipher.getInstance and SecretKeySpec, so key and cipher stay
     * consistent.
     */
    protected static String getAlgo() { return new String(new byte[] { 65, 69, 83 }); }
    
    /**
     * Looks up the file through the system class loader; if it is not found, an exception with
     * code EBK-251 is thrown.
     */
    private static Properties loadProperties() throws Exception {
        Properties props = new Properties();
        URL url = ClassLoader.getSystemResource("license.properties");
        if (url == null) throw new Exception("EBK-251: Cannot find the license file.");
        props.load(url.openStream());
        return props;
    }
    
    /**
     * Concatenates five properties in a fixed order (a missing one becomes the text "null"),
     * digests them with "SHA" and compares the result with the hex-decoded, decrypted license-key.
     * Both byte arrays are turned into Strings with the default charset before comparing. Any
     * digest or decryption failure returns false.
     */
    private static boolean verifyLicenseKey(SecretKeySpec skeySpec, Properties props) {
        
        String x = props.getProperty("organization") + props.getProperty("user-licenses") + props.getProperty("license-type") + props.getProperty("valid-until") + props.getProperty("modules");
        MessageDigest md = null;
        try {
            md = MessageDigest.getInstance("SHA");
            md.update(x.getBytes("UTF-8"));
        } catch(NoSuchAlgorithmException nsae) {
            return false;
        } catch(UnsupportedEncodingException uce) {
            return false;
        }
        
        byte[] digest = md.digest();
        
        String licenseKey = props.getProperty("license-key");
        
        byte[] decryptedDigest = null;
        try {
            decryptedDigest = decrypt(skeySpec, hexStringToByteArray(licenseKey));
        } catch (Exception e) {
            return false;
        }
        
        if(new String(decryptedDigest).equals(new String(digest))) {
            return true;
        } else {
            return false;
        }
    }
    
    /**
     * The key is checked before the date. valid-until is parsed as yyyy-MM-dd at midnight in the
     * default time zone, so on that date itself the current time is already later and the license
     * counts as expired. A parse failure is printed and returns false.
     */
    protected static boolean isLicenseValid(SecretKeySpec skeySpec, Properties props) {
        if(verifyLicenseKey(skeySpec, props)) {
            
            String strValidUntil = props.getProperty("valid-until");
            Date validUntil;
            try {
                validUntil = (new SimpleDateFormat("yyyy-MM-dd")).parse(strValidUntil);
                
                if(validUntil.compareTo(new Date()) < 0) {
                    return false;
                } else {
                    return true;
                }
                
            } catch(Exception e) {
                e.printStackTrace();
                return false;
            }
            
        } else {
            return false;
        }
        
    }
    
    /**
     * Uses the platform default charset for the text bytes and returns hex; decrypt(String)
     * reverses both steps with the same charset.
     */
    protected static String encrypt(String text) throws Exception {
        byte[] raw = getSecretKey();
        SecretKeySpec skeySpec = new SecretKeySpec(raw, getAlgo());
        byte[] encryptedText = encrypt(skeySpec, text.getBytes());
        return asHex(encryptedText);
    }
    
    protected static String decrypt(String encryptedText) throws Exception {
        byte[] raw = getSecretKey();
        SecretKeySpec skeySpec = new SecretKeySpec(raw, getAlgo());
        
        byte[] originalText = decrypt(skeySpec, hexStringToByteArray(encryptedText));
        return new String(originalText);
    }
    
    
    public static TimeZone getUtcTimezone() {
        return TimeZone.getTimeZone("UTC");
    }
    
    /**
     * Returns a new formatter on each call, so callers never share a SimpleDateFormat, which is
     * not thread-safe.
     */
    public static DateFormat getGarmeriaDateFormat() {
        DateFormat df = new SimpleDateFormat("dd/MM/yyyy");
        df.setTimeZone(getUtcTimezone());
        return df;
    }
    
    /**
     * Because the zone is UTC, the Z pattern always prints the offset as +0000.
     */
    public static DateFormat getISO8601DateFormat() {
        DateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ");
        df.setTimeZone(getUtcTimezone());
        return df;
    }

}
