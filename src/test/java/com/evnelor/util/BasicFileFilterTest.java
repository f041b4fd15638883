/*
 * The filter accepts any directory, here the temporary directory, and files whose extension is
 * listed. Extensions are compared with case kept, so "photo.PNG" fails against "png".
 */
package com.evnelor.util;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Test;

public class BasicFileFilterTest {

    @Test
    public void acceptsDirectoriesAndListedExtensions() {
        BasicFileFilter filter = new BasicFileFilter(new String[] { "jpg", "png" }, "Images");
        assertTrue(filter.accept(new File(System.getProperty("java.io.tmpdir"))));
        assertTrue(filter.accept(new File("photo.png")));
        assertFalse(filter.accept(new File("notes.txt")));
        assertFalse(filter.accept(new File("photo.PNG")));
    }
}
