package com.evnelor.util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * Reads a password from the console, masking what is typed.
 */
public final class SystemIOPasswordField {

    /**
     * @param prompt The prompt displayed to the user
     * @return The line typed, or null at the end of input.
     * @throws IOException if an I/O error occurs.
     */
    public static String readPassword(String prompt) throws IOException {
        System.out.print(prompt);
        SystemIOPasswordFieldMaskingThread masking = new SystemIOPasswordFieldMaskingThread(prompt);
        masking.start();
        try {
            return new BufferedReader(new InputStreamReader(System.in)).readLine();
        } finally {
            masking.stopMasking();
        }
    }
}
