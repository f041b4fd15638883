/*
 * Builds random character substitution tables (pads), each with its inverse, plus a sequence of
 * pad indices and some random verification characters, then applies them to char arrays.
 * Encryption looks each character up in the pad that the scheme gives for its position. Decryption
 * walks the same scheme through the inverse tables, so both sides need identical pads and scheme.
 * The second constructor rebuilds an encoder from such saved data, which the string getters
 * expose.
 */
package com.evnelor.util;

import java.security.SecureRandom;
import java.util.Collections;
import java.util.LinkedList;

/**
 * Implements static pad encoding.
 * A pad encoder is initialized by supplying an integer numPads, which determines
 * the number of pads. Each pad maps the allowable characters to a random permutation
 * of them, and is stored along with its inverse. The pad scheme and the pad
 * verification data are randomly generated.
 */
public final class PadEncoder {

    public static final char MINIMUM_CHARACTER = '!';
    public static final char MAXIMUM_CHARACTER = '~';
    public final int numPads;

    private char[][] pads;
    private char[][] reversePads;
    private int[] padScheme;
    private char[] padVerificationData;

    protected final LinkedList masterCharacterList = new LinkedList();

    public PadEncoder(int pNumPads) {
        numPads = pNumPads;
        SecureRandom random = new SecureRandom();

        //fill master character list
        for (char ch = MINIMUM_CHARACTER; ch < MAXIMUM_CHARACTER; ch++) {
            // The loop stops before '~', so only the 93 characters from '!' to '}' are shuffled,
            // and every pad leaves '~' mapped to 0.
            masterCharacterList.add(new Character(ch));
        }

        pads = new char[numPads][];
        reversePads = new char[numPads][];

        //randomly shuffle characters to produce (reverse) pads
        for (int p = 0; p < pads.length; p++) {
            pads[p] = new char[MAXIMUM_CHARACTER + 1];
            reversePads[p] = new char[MAXIMUM_CHARACTER + 1];
            LinkedList shuffledCharacters = new LinkedList(masterCharacterList);
            Collections.copy(shuffledCharacters, masterCharacterList);
            Collections.shuffle(shuffledCharacters, random);
            for (int i = 0; i < masterCharacterList.size(); i++) {
                // Pairing master[i] with shuffled[i] in both directions makes
                // reversePads[p][pads[p][c]] equal c for every shuffled c.
                pads[p][((Character) masterCharacterList.get(i)).charValue()]
                        = ((Character) shuffledCharacters.get(i)).charValue();
                reversePads[p][((Character) shuffledCharacters.get(i)).charValue()]
                        = ((Character) masterCharacterList.get(i)).charValue();
            }
        }

        //build padScheme
        int i;
        if (numPads > 1) {
            // The scheme holds numPads + 1 to numPads + 10 entries, so 3 pads gives 4 to 13
            // entries, each in 0..numPads-1.
            i = numPads + 1 + (int) (random.nextDouble() * 10);
        } else {
            i = 1;
        }
        padScheme = new int[i];
        for (i = 0; i < padScheme.length; i++) {
            padScheme[i] = (int) (random.nextDouble() * numPads);
        }

        //build padVerification data
        i = 1 + (int) (random.nextDouble() * 10);
        // Between 1 and 10 characters are drawn, with repetition allowed, from the shuffled list.
        padVerificationData = new char[i];
        for (i = 0; i < padVerificationData.length; i++) {
            int p = (int) (random.nextDouble() * masterCharacterList.size());
            padVerificationData[i] = ((Character) masterCharacterList.get(p)).charValue();
        }

    }

    /**
     * Creates a pad encoder from pre-existing pads.
     * @param pPads
     * @param pReversePads
     * @param pPadScheme
     * @param pPadVerificationData
     */
    public PadEncoder(char[][] pPads, char[][] pReversePads,
                                                    int[] pPadScheme,
                                                    char[] pPadVerificationData) {
        pads = pPads;
        // The pad count comes from the supplied table array, and the other arrays are kept as
        // passed.
        numPads = pads.length;
        reversePads = pReversePads;
        padScheme = pPadScheme;
        padVerificationData = pPadVerificationData;
    }

    public String getPadAsString(int num) {
        String s = "";
        for (char c = PadEncoder.MINIMUM_CHARACTER; c <= PadEncoder.MAXIMUM_CHARACTER; c++) {
            s += String.valueOf(c);
            s += String.valueOf(pads[num][c]);
        }
        return s;
    }

    public String getPadSchemeAsString() {
        String s = "";
        for (int i = 0; i < padScheme.length; i++) {
            s += String.valueOf(padScheme[i]);
        }
        return s;
    }

    public String getPadVerificationString() {
        return String.valueOf(padVerificationData);
    }

    public char[] encrypt(char[] plaintext) {
        return crypt(plaintext, pads);
    }

    public char[] decrypt(char[] ciphertext) {
        return crypt(ciphertext, reversePads);
    }

    private char[] crypt(char[] aChars, char[][] pPads) {
        char[] bChars = new char[aChars.length];

        int schCounter = 0;
        int padNum = 0;

        for (int i = 0; i < aChars.length; i++) {
            padNum = padScheme[schCounter];
            // characters beyond the pad pass through unchanged
            char bCh = aChars[i] < pPads[padNum].length ? pPads[padNum][aChars[i]] : aChars[i];
            if (bCh < PadEncoder.MINIMUM_CHARACTER
                        || bCh > PadEncoder.MAXIMUM_CHARACTER) {
                bCh = aChars[i];
            }
            bChars[i] = bCh;
            schCounter++;
            // Wrapping reuses the scheme, so with 4 entries the fifth character uses padScheme[0]
            // again.
            if (schCounter >= padScheme.length) {
                schCounter = 0;
            }
        }

        return bChars;
    }




}
