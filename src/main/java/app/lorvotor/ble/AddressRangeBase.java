package app.lorvotor.ble;

/**
 * Maps values into a data address range and back.
 */
public abstract class AddressRangeBase {

    public abstract int offsetFromBase(int value);

    public abstract int removeOffset(int value);

    public abstract int maskValue();

    public abstract boolean isInDataRange(int address);
}
