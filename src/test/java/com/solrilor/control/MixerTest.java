/*
 * For (0.5, -0.25) at cap 35 the sums 0.25 and 0.75 give 8.75 and 26.25, rounded to 9 and 26.
 */
package com.solrilor.control;

import static org.junit.Assert.assertArrayEquals;

import org.junit.Test;

public class MixerTest {
    @Test public void scalesBackSumsOverOneAndRounds() {
        assertArrayEquals(new int[] {50, 0}, Mixer.mix(1, 1, 50));
        assertArrayEquals(new int[] {9, 26}, Mixer.mix(0.5f, -0.25f, 35));
    }
}
