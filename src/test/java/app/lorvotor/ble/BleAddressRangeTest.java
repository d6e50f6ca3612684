/*
 * Checks an AddressRangeHelper through the AddressRangeBase contract. The assertions require
 * offsetFromBase to reduce a value modulo the mask 63488 and then add 2048, removeOffset to undo
 * that, and isInDataRange to accept 2048 through 65535.
 */
package app.lorvotor.ble;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** L2: values mapped into 2048..65535 and back, and the range test. */
public class BleAddressRangeTest {
    private final AddressRangeBase range = new AddressRangeHelper();

    @Test
    public void valuesMapIntoTheDataRangeAndBack() {
        for (int value : new int[] {0, 1, 1000, 63487}) {
            int address = range.offsetFromBase(value);
            assertTrue(range.isInDataRange(address));
            assertEquals(value, range.removeOffset(address));
        }
        assertEquals(63488, range.maskValue());
    }

    @Test
    public void negativeAndLargeValuesWrapAtTheMask() {
        // -1 wraps to 63487, one below the mask, and adding 2048 gives 65535, the top of the
        // range.
        assertEquals(65535, range.offsetFromBase(-1));
        assertEquals(63483 + 2048, range.offsetFromBase(-5));
        assertEquals(2048, range.offsetFromBase(63488));
        assertEquals(2049, range.offsetFromBase(63489));
        // 2047, just below the range, maps back to -1 rather than wrapping.
        assertEquals(-1, range.removeOffset(2047));
    }

    @Test
    public void dataRangeIsHalfOpen() {
        assertFalse(range.isInDataRange(2047));
        assertTrue(range.isInDataRange(2048));
        assertTrue(range.isInDataRange(65535));
        // 65536 is one past the top, so the upper bound is exclusive.
        assertFalse(range.isInDataRange(65536));
        assertFalse(range.isInDataRange(-1));
    }
}
