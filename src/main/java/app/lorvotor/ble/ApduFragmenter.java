/*
 * Splits a whole APDU into BLE fragment packets sized by the MTU, and parses received fragments
 * back into packets. setMtu derives the body limit by taking off the 3-byte ATT header. It derives
 * the fragment payload size by taking off a further flag byte. fragment and parseFragment both
 * read the values set last by setMtu, starting from the default of 23.
 */
package app.lorvotor.ble;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class ApduFragmenter {

    public static final int ATT_HEADER_SIZE = 3;
    public static final int FRAGMENT_FLAG_SIZE = 1;
    public static final int DEFAULT_MTU = 23;
    public static final int MAX_MTU = 512;

    private int maxBodySize;
    private int fragmentSize;

    public ApduFragmenter() {
        setMtu(DEFAULT_MTU);
    }

    private List<byte[]> splitIntoChunks(byte[] input, int chunkSize) {

        List<byte[]> chunks = new ArrayList<>();

        ByteArrayInputStream bais = new ByteArrayInputStream(input);

        while (bais.available() > 0) {
            // Each read takes what remains, up to chunkSize, so every chunk is full except
            // possibly the last.
            int bytesToRead = Math.min(chunkSize, bais.available());
            byte[] readBuffer = new byte[bytesToRead];
            int readBytes = bais.read(readBuffer, 0, bytesToRead);

            if (readBytes == readBuffer.length) {
                // All expected bytes were read successfully
                chunks.add(readBuffer);
            } else {
                throw new IllegalStateException("Failed to read bytes from input stream while splitting APDU");
            }
        }
        return chunks;
    }

    /**
     * The first byte carries the packet type and, in its low five bits, the count. The rest is the
     * body, or an empty array when only the flag byte arrives.
     */
    public FragmentPacket parseFragment(byte[] fragment) {
        if (fragment.length > maxBodySize) {
            throw new IllegalArgumentException("Fragment body max size exceeded. Allowed: "
                    + maxBodySize + ", recieved: " + fragment.length);
        }

        return new FragmentPacket(
                FragmentPacket.Type.typeFromByte(fragment[0]),
                fragment[0] & 0x1f,
                fragment.length > FRAGMENT_FLAG_SIZE ? Arrays.copyOfRange(fragment, FRAGMENT_FLAG_SIZE, fragment.length) : new byte[0]);
    }

    public void setMtu(int mtu) {
        if (mtu < DEFAULT_MTU || mtu > MAX_MTU) {
            throw new IllegalArgumentException("Illegal MTU size: " + mtu);
        }
        // With the default MTU of 23 the body limit is 20 and each fragment carries 19 payload
        // bytes; at 512 they are 509 and 508.
        maxBodySize = mtu - ATT_HEADER_SIZE;
        fragmentSize = maxBodySize - FRAGMENT_FLAG_SIZE;
    }

    /**
     * Counts run down to zero. With an MTU of 23, a 50-byte APDU splits into 19, 19 and 12 bytes,
     * sent as INITIAL with 2, INTERMEDIATE with 1 and FINAL with 0. An empty APDU yields no chunks
     * and so an empty list.
     */
    public List<FragmentPacket> fragment(byte[] wholeApdu) {
        List<FragmentPacket> fragmentList = new ArrayList<>();
        List<byte[]> fragments = splitIntoChunks(wholeApdu, fragmentSize);
        final int fragmentCount = fragments.size();

        if (fragmentCount == 1) {
            // A single chunk is sent as the whole input array, typed stand-alone with count 0.
            fragmentList.add(new FragmentPacket(FragmentPacket.Type.STAND_ALONE, 0, wholeApdu));
        } else {
            for (int i = 0; i < fragmentCount; i++) {
                if (i == 0) {
                    fragmentList.add(new FragmentPacket(
                            FragmentPacket.Type.INITIAL, fragmentCount - 1, fragments.get(i)));
                } else if (i == (fragmentCount - 1)) {
                    fragmentList.add(new FragmentPacket(FragmentPacket.Type.FINAL, 0, fragments.get(i)));
                } else {
                    fragmentList.add(new FragmentPacket(
                            FragmentPacket.Type.INTERMEDIATE, fragmentCount - 1 - i, fragments.get(i)));
                }
            }
        }
        return fragmentList;
    }

}
