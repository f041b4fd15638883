/*
 * Swaps System.in for two lines of input and System.out for a discarded buffer, so neither the
 * prompt nor any masking output reaches the console. It checks that readPassword returns only the
 * first line, with its space kept and without the newline. Both streams are restored in finally so
 * that later tests get the real ones back.
 */
package com.evnelor.util;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PrintStream;

import org.junit.Test;

public class SystemIOPasswordFieldTest {

    @Test
    public void returnsTheLineTyped() throws Exception {
        InputStream in = System.in;
        PrintStream out = System.out;
        System.setIn(new ByteArrayInputStream("s3cret word\nnext\n".getBytes()));
        System.setOut(new PrintStream(new ByteArrayOutputStream()));
        try {
            assertEquals("s3cret word", SystemIOPasswordField.readPassword("Password: "));
        } finally {
            System.setIn(in);
            System.setOut(out);
        }
    }
}
