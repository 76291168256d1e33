/*
 * Checks that TransTool turns space-separated ints into an array and back, and that bad input
 * gives null rather than a partial array.
 */
package com.selrizo.demo.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class TransToolTest {

    @Test
    public void splitsAndJoinsSpaceSeparatedInts() {
        int[] values = TransTool.splitStringWithSpaceToIntArray("1 2 3");
        assertArrayEquals(new int[]{1, 2, 3}, values);
        assertEquals("1 2 3", TransTool.joinIntArrayWithSpace(values));
    }

    @Test
    public void splitGivesNullForNullEmptyOrNonNumber() {
        assertNull(TransTool.splitStringWithSpaceToIntArray(null));
        assertNull(TransTool.splitStringWithSpaceToIntArray(""));
        // A single non-number makes the whole result null.
        assertNull(TransTool.splitStringWithSpaceToIntArray("1 a 3"));
    }
}
