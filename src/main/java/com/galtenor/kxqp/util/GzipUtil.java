/*
 * Gzip-compresses a string or byte array in memory and returns the result as an ISO-8859-1 string,
 * which maps each byte to one char so the bytes can be recovered exactly.
 */
package com.galtenor.kxqp.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.zip.GZIPOutputStream;

public class GzipUtil {


    /**
     * 使用gzip进行压缩
     */
    public static String compress(String primStr) {
        // Converts the string with the platform default charset.
        return compress(primStr.getBytes());
    }

    /**
     * 使用gzip进行压缩
     */
    public static String compress(byte[] primBytes) {
        ByteArrayOutputStream out = null;
        String gzip;
        try {
            out = new ByteArrayOutputStream();
            GZIPOutputStream gzipOut = new GZIPOutputStream(out);
            gzipOut.write(primBytes);
            gzipOut.flush();
            // close writes the gzip trailer, so the bytes are read only after it.
            gzipOut.close();
            byte[] output = out.toByteArray();
            gzip = new String(output, "ISO-8859-1");
            return gzip;
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                if (out != null) {
                    out.close();
                }
            } catch (Exception e2) {
            }
        }
        // Null signals that compression failed.
        return null;
    }
}
