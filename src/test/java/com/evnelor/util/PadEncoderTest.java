/*
 * Checks PadEncoder in three ways. decrypt must undo encrypt over a space and every character from
 * MINIMUM_CHARACTER to MAXIMUM_CHARACTER. An encoder rebuilt from the published pad strings,
 * scheme and verification string must decrypt what the original encrypted. Every digit of the
 * scheme must name an existing pad.
 */
package com.evnelor.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PadEncoderTest {
    private static final String TEXT;

    static {
        StringBuffer text = new StringBuffer(" ");
        for (char c = PadEncoder.MINIMUM_CHARACTER; c <= PadEncoder.MAXIMUM_CHARACTER; c++)
            text.append(c);
        TEXT = text.toString();
    }

    @Test
    public void decryptUndoesEncrypt() {
        PadEncoder encoder = new PadEncoder(4);
        assertEquals(TEXT, String.valueOf(encoder.decrypt(encoder.encrypt(TEXT.toCharArray()))));
    }

    @Test
    public void publishedPadsRebuildTheEncoder() {
        PadEncoder generated = new PadEncoder(3);
        // Both tables are indexed by character code. Each pad string is a run of pairs, a
        // character followed by the one it maps to, so the forward table maps the first to the
        // second and the reverse table the second to the first.
        char[][] pads = new char[3][127];
        char[][] reversePads = new char[3][127];
        for (int p = 0; p < 3; p++) {
            String pairs = generated.getPadAsString(p);
            for (int i = 0; i < pairs.length(); i += 2) {
                pads[p][pairs.charAt(i)] = pairs.charAt(i + 1);
                reversePads[p][pairs.charAt(i + 1)] = pairs.charAt(i);
            }
        }
        String schemeString = generated.getPadSchemeAsString();
        int[] scheme = new int[schemeString.length()];
        for (int i = 0; i < scheme.length; i++)
            scheme[i] = schemeString.charAt(i) - '0';

        PadEncoder rebuilt = new PadEncoder(pads, reversePads, scheme,
                generated.getPadVerificationString().toCharArray());
        assertEquals(TEXT, String.valueOf(rebuilt.decrypt(generated.encrypt(TEXT.toCharArray()))));
    }

    @Test
    public void schemeNamesOnlyExistingPads() {
        String scheme = new PadEncoder(3).getPadSchemeAsString();
        for (int i = 0; i < scheme.length(); i++)
            assertTrue(scheme, scheme.charAt(i) - '0' < 3);
        // With a single pad, the scheme is that pad's digit alone.
        assertEquals("0", new PadEncoder(1).getPadSchemeAsString());
    }
}
