/*
 * Exercises splitting an APDU into packets of one flag byte plus up to 19 body bytes, and
 * reassembling them. The flag byte carries a type (stand-alone, initial, intermediate, final) and
 * a counter that counts down to zero. The fragmenter builds and parses single packets, while the
 * codec turns a whole APDU into frames and back, keeping a partial APDU between decode calls.
 */
package app.lorvotor.ble;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import java.util.List;

import org.junit.Test;

/** L1: an APDU split at the MTU into fragment packets, and received fragments reassembled. */
public class BleFragmentTest {

    /**
     * Fills the bytes with a varying pattern so a reassembly that reorders or drops bytes fails
     * the array comparison.
     */
    private static byte[] apdu(int length) {
        byte[] bytes = new byte[length];
        for (int i = 0; i < length; i++) {
            bytes[i] = (byte) (i * 7 + 1);
        }
        return bytes;
    }

    @Test
    public void fragmentsCountDownAndReassembleToTheSameBytes() {
        byte[] apdu = apdu(40);
        List<FragmentPacket> packets = new ApduFragmenter().fragment(apdu);

        // 40 bytes at 19 per body give 19 + 19 + 2, hence three packets with counters 2, 1, 0 and
        // a last body of 2 bytes.
        assertEquals(3, packets.size());
        assertEquals(FragmentPacket.Type.INITIAL, packets.get(0).getType());
        assertEquals(2, packets.get(0).getCounter());
        assertEquals(FragmentPacket.Type.INTERMEDIATE, packets.get(1).getType());
        assertEquals(1, packets.get(1).getCounter());
        assertEquals(FragmentPacket.Type.FINAL, packets.get(2).getType());
        assertEquals(0, packets.get(2).getCounter());
        assertEquals(2, packets.get(2).getBody().length);

        FragmentCodec sender = new FragmentCodec();
        FragmentCodec receiver = new FragmentCodec();
        List<byte[]> frames = sender.encode(apdu);
        // The receiver returns null while it still holds an unfinished APDU, and the full bytes
        // only on the final frame.
        assertNull(receiver.decode(frames.get(0)));
        assertNull(receiver.decode(frames.get(1)));
        assertArrayEquals(apdu, receiver.decode(frames.get(2)));
    }

    @Test
    public void flagByteCarriesTypeAndCounterThroughParse() {
        ApduFragmenter fragmenter = new ApduFragmenter();
        for (FragmentPacket packet : fragmenter.fragment(apdu(60))) {
            FragmentPacket parsed = fragmenter.parseFragment(packet.toBytes());
            assertEquals(packet.getType(), parsed.getType());
            assertEquals(packet.getCounter(), parsed.getCounter());
            assertArrayEquals(packet.getBody(), parsed.getBody());
        }
        assertThrows(IllegalArgumentException.class, () -> FragmentPacket.Type.typeFromByte((byte) 0x21));
    }

    @Test
    public void oneChunkIsStandAloneAndNoBytesNoFragment() {
        ApduFragmenter fragmenter = new ApduFragmenter();
        // 19 bytes fit one body, so a single stand-alone packet with counter 0 is expected; empty
        // input yields no packets at all.
        List<FragmentPacket> single = fragmenter.fragment(apdu(19));
        assertEquals(1, single.size());
        assertEquals(FragmentPacket.Type.STAND_ALONE, single.get(0).getType());
        assertEquals(0, single.get(0).getCounter());
        assertArrayEquals(apdu(19), new FragmentCodec().decode(single.get(0).toBytes()));
        assertEquals(0, fragmenter.fragment(new byte[0]).size());
    }

    @Test
    public void mtuBoundsAndOversizeFragmentsAreRefused() {
        ApduFragmenter fragmenter = new ApduFragmenter();
        assertThrows(IllegalArgumentException.class, () -> fragmenter.setMtu(ApduFragmenter.DEFAULT_MTU - 1));
        assertThrows(IllegalArgumentException.class, () -> fragmenter.setMtu(ApduFragmenter.MAX_MTU + 1));

        // A 20-byte packet is the largest accepted: one flag byte and 19 body bytes; 21 bytes is
        // refused.
        assertEquals(19, fragmenter.parseFragment(new byte[20]).getBody().length);
        assertThrows(IllegalArgumentException.class, () -> fragmenter.parseFragment(new byte[21]));
    }

    @Test
    public void moreFragmentsThanTheCounterHoldsAreRefused() {
        // 32 fragments of 19 bytes is the most the counter admits; one byte more would need a 33rd
        // fragment and is refused.
        new ApduFragmenter().fragment(apdu(32 * 19));
        assertThrows(IllegalArgumentException.class, () -> new ApduFragmenter().fragment(apdu(32 * 19 + 1)));
    }

    @Test
    public void outOfSequenceFragmentDropsThePartialApdu() {
        FragmentCodec codec = new FragmentCodec();
        List<byte[]> frames = codec.encode(apdu(40));
        codec.decode(frames.get(0));
        // A final frame right after the initial one skips the intermediate; afterwards the
        // intermediate is refused too, showing the partial APDU was dropped.
        assertThrows(IllegalStateException.class, () -> codec.decode(frames.get(2)));
        assertThrows(IllegalStateException.class, () -> codec.decode(frames.get(1)));

        for (byte[] frame : frames) {
            codec.decode(frame);
        }
        // After a complete APDU no partial is open, so a lone final frame is out of sequence.
        assertThrows(IllegalStateException.class, () -> codec.decode(frames.get(2)));
    }
}
