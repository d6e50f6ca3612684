package app.lorvotor.ble;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Frames APDUs for a channel: encode() gives the wire fragments of one APDU, decode() takes received fragments one at a
 * time and returns the APDU once its last fragment arrived. A fragment out of sequence drops the partial APDU.
 */
public class FragmentCodec {
    private final ApduFragmenter fragmenter = new ApduFragmenter();

    private ByteArrayOutputStream partial;
    private int expectedCounter;

    public void setMtu(int mtu) {
        fragmenter.setMtu(mtu);
    }

    public List<byte[]> encode(byte[] apdu) {
        List<byte[]> frames = new ArrayList<>();
        for (FragmentPacket packet : fragmenter.fragment(apdu)) {
            frames.add(packet.toBytes());
        }
        return frames;
    }

    /** Returns the whole APDU when frame completes one, else null; throws IllegalStateException out of sequence. */
    public byte[] decode(byte[] frame) {
        FragmentPacket packet = fragmenter.parseFragment(frame);
        switch (packet.getType()) {
            case STAND_ALONE:
                partial = null;
                return packet.getBody();
            case INITIAL:
                partial = new ByteArrayOutputStream();
                partial.write(packet.getBody(), 0, packet.getBody().length);
                expectedCounter = packet.getCounter() - 1;
                return null;
            default:
                boolean last = packet.getType() == FragmentPacket.Type.FINAL;
                if (partial == null || packet.getCounter() != expectedCounter || last != (expectedCounter == 0)) {
                    partial = null;
                    throw new IllegalStateException("Fragment out of sequence: " + packet.getType() + " " + packet.getCounter());
                }
                partial.write(packet.getBody(), 0, packet.getBody().length);
                expectedCounter--;
                if (!last) {
                    return null;
                }
                byte[] apdu = partial.toByteArray();
                partial = null;
                return apdu;
        }
    }
}
