/*
 * Checks that getBinaryFileContents returns a whole file as a String with one char per byte. It
 * does so across several blocks and for all 256 byte values, and it throws IOException for a
 * missing file.
 */
package com.evnelor.util;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;

import org.junit.Test;

public class FileUtilsTest {

    @Test
    public void readsAFileLongerThanABlock() throws IOException {
        StringBuffer text = new StringBuffer();
        // Numbered lines are added until the text passes twice BLOCK_SIZE, so the read must join
        // at least three blocks. A lost or repeated tail would then show.
        for (int i = 0; text.length() <= 2 * FileUtils.BLOCK_SIZE; i++)
            text.append(i).append('\n');
        File file = File.createTempFile("FileUtilsTest", ".txt");
        file.deleteOnExit();
        FileWriter writer = new FileWriter(file);
        // The text is ASCII digits and newlines, so the platform charset writes exactly one byte
        // per char.
        writer.write(text.toString());
        writer.close();
        assertEquals(text.toString(), FileUtils.getBinaryFileContents(file.getPath()));
    }

    @Test
    public void readsEveryByteValue() throws IOException {
        byte[] bytes = new byte[256];
        for (int i = 0; i < bytes.length; i++)
            bytes[i] = (byte) i;
        File file = File.createTempFile("FileUtilsTest", ".bin");
        file.deleteOnExit();
        FileOutputStream out = new FileOutputStream(file);
        out.write(bytes);
        out.close();
        String contents = FileUtils.getBinaryFileContents(file.getPath());
        assertEquals(bytes.length, contents.length());
        for (int i = 0; i < bytes.length; i++)
            assertEquals(i, contents.charAt(i));
    }

    @Test(expected = IOException.class)
    public void missingFileGivesIOException() throws IOException {
        FileUtils.getBinaryFileContents(new File("no such file").getAbsolutePath());
    }
}
