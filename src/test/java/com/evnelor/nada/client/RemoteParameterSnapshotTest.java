/*
 * Checks how RemoteParameterSnapshot converts values. Numeric getters round half up, refuse values
 * outside their range, and throw ParameterTypeException for undefined or string types. charValue
 * takes a single character, or a number as a character code.
 */
package com.evnelor.nada.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import org.junit.Test;

public class RemoteParameterSnapshotTest {

    private static RemoteParameterSnapshot snapshot(String type, String value) {
        // Only the type and the value vary between snapshots. The name is always "x".
        return new RemoteParameterSnapshot(type, "x", value, null, true, true);
    }

    @Test
    public void numbersRoundHalfUp() throws Exception {
        // "2.5" rounds up to 3 and "-2.5" rounds up to -2. At 454 the spaces around "2" are
        // ignored.
        assertEquals(3, snapshot("N", "2.5").intValue());
        assertEquals(-2, snapshot("n", "-2.5").byteValue());
        assertEquals(2L, snapshot("b", " 2 ").longValue());
        // booleanValue of "0.5" is false, although rounding half up would give 1.
        assertFalse(snapshot("N", "0.5").booleanValue());
    }

    @Test(expected = NumberFormatException.class)
    public void outOfRangeIsRefused() throws Exception {
        // 200 is beyond a byte's largest value of 127, so a NumberFormatException is thrown rather
        // than a wrapped value.
        snapshot("N", "200").byteValue();
    }

    @Test
    public void undefinedAndStringTypesAreNotNumbers() throws Exception {
        // "_" is undefined, and "S" and "s" are string types. None of them converts to a number,
        // and at 474 the undefined type gives no boolean either.
        String[] types = { "_", "S", "s" };
        for (int i = 0; i < types.length; i++) {
            try {
                snapshot(types[i], "1").doubleValue();
                fail(types[i]);
            } catch (ParameterTypeException expected) {
            }
        }
        try {
            snapshot("_", "1").booleanValue();
            fail();
        } catch (ParameterTypeException expected) {
        }
    }

    @Test
    public void charValueTakesOneCharacterOrACode() throws Exception {
        assertEquals('A', snapshot("S", "A").charValue());
        assertEquals('A', snapshot("N", "65").charValue());
        // typeCast turns "65" into its numeric text form, which still gives 'A'.
        assertEquals('A', snapshot("N", RemoteParameterSnapshot.typeCast("N", "65")).charValue());
        try {
            // A string of more than one character has no single char to return.
            snapshot("s", "AB").charValue();
            fail();
        } catch (ParameterTypeException expected) {
        }
    }
}
