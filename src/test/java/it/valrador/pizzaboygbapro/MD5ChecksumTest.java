/*
 * Checks MD5Checksum.getMD5Checksum against known digests, each time writing the bytes to a
 * temporary file and hashing that file.
 */
package it.valrador.pizzaboygbapro;

import static org.junit.Assert.assertEquals;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public class MD5ChecksumTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private String md5Of(byte[] content) throws Exception {
        File file = folder.newFile();
        Files.write(file.toPath(), content);
        return MD5Checksum.getMD5Checksum(file);
    }

    @Test
    public void fileDigestIsThirtyTwoLowercaseHexDigits() throws Exception {
        // The empty file must still give a full 32-digit digest, so a zero-length read is not an
        // error.
        assertEquals("900150983cd24fb0d6963f7d28e17f72", md5Of("abc".getBytes(StandardCharsets.US_ASCII)));
        // Bytes below 0x10 keep their leading zero.
        assertEquals("d41d8cd98f00b204e9800998ecf8427e", md5Of(new byte[0]));
    }
}
