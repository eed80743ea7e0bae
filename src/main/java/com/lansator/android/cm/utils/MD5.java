package com.lansator.android.cm.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.MessageDigest;

/**
 * Checks an uploaded part against the MD5 the upload server returns.
 */
public class MD5 {

    /**
     * True when md5 equals the file's MD5 hex, ignoring case.
     */
    public static boolean checkMD5(String md5, File file) {
        String calculated = calculateMD5(file);
        return md5 != null && calculated != null && calculated.equalsIgnoreCase(md5);
    }

    /**
     * Lowercase hex of the file's MD5, null when the file cannot be read.
     */
    private static String calculateMD5(File file) {
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            InputStream in = new FileInputStream(file);
            try {
                byte[] buf = new byte[8192];
                int read;
                while ((read = in.read(buf)) != -1) {
                    digest.update(buf, 0, read);
                }
            } finally {
                in.close();
            }
            return String.format("%032x", new BigInteger(1, digest.digest()));
        } catch (Exception e) {
            return null;
        }
    }
}
