package app.lorvotor.ble;

/**
 * One fragment of an APDU. On the wire it is a flag byte followed by the body: bits 5-7 of the flag byte give the
 * type, bits 0-4 the counter, which is the number of fragments still to come after this one.
 */
public final class FragmentPacket {
    private static final int TYPE_MASK = 0xe0;
    private static final int MAX_COUNTER = 0x1f;

    public enum Type {
        STAND_ALONE(0xc0), INITIAL(0x80), INTERMEDIATE(0x00), FINAL(0x40);

        private final int flagBits;

        Type(int flagBits) {
            this.flagBits = flagBits;
        }

        /** Reads the type from a whole flag byte, ignoring the counter bits. */
        public static Type typeFromByte(byte flagByte) {
            for (Type type : values()) {
                if (type.flagBits == (flagByte & TYPE_MASK)) {
                    return type;
                }
            }
            throw new IllegalArgumentException("Unknown fragment type in flag byte: " + (flagByte & 0xff));
        }
    }

    private final Type type;
    private final int counter;
    private final byte[] body;

    /** The counter must fit the flag byte's 5 bits, so one APDU takes at most 32 fragments. */
    public FragmentPacket(Type type, int counter, byte[] body) {
        if (counter < 0 || counter > MAX_COUNTER) {
            throw new IllegalArgumentException("Fragment counter out of range: " + counter);
        }
        this.type = type;
        this.counter = counter;
        this.body = body;
    }

    public Type getType() {
        return type;
    }

    public int getCounter() {
        return counter;
    }

    public byte[] getBody() {
        return body;
    }

    public byte[] toBytes() {
        byte[] bytes = new byte[ApduFragmenter.FRAGMENT_FLAG_SIZE + body.length];
        bytes[0] = (byte) (type.flagBits | counter);
        System.arraycopy(body, 0, bytes, ApduFragmenter.FRAGMENT_FLAG_SIZE, body.length);
        return bytes;
    }
}
