/*
 * Computes the MD5 digest of a file's whole contents, read in 1024-byte chunks, and renders it as
 * hex; getMD5Checksum calls createChecksum and formats its 16 bytes into 32 characters.
 */
package it.valrador.pizzaboygbapro;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.MessageDigest;

public class MD5Checksum {
    public static byte[] createChecksum(File file) throws  Exception {
        InputStream fis =  new FileInputStream(file);

        byte[] buffer = new byte[1024];
        MessageDigest complete = MessageDigest.getInstance("MD5");
        int numRead;

        do {
            numRead = fis.read(buffer);
            // read returns -1 at end of file; only positive counts are fed to the digest.
            if (numRead > 0) {
                complete.update(buffer, 0, numRead);
            }
        } while (numRead != -1);

        fis.close();
        return complete.digest();
    }

    // Converts each digest byte to two lowercase hex digits
    public static String getMD5Checksum(File f) throws Exception{
        byte[] b = createChecksum(f);
        String result = "";
        for (int i=0; i < b.length; i++) {
            // Adding 0x100 forces three hex digits so dropping the first keeps a leading zero:
            // 0x0a gives 0x10a, "10a", then "0a".
            result += Integer.toString( ( b[i] & 0xff ) + 0x100, 16).substring( 1 );
        }
        return result;
    }
}
