/*
 * Maps any int into a window from 2048 up to 65535 and back. offsetFromBase reduces a value modulo
 * 63488 into 0..63487 and adds 2048. Since 63488 + 2048 = 65536, every result passes
 * isInDataRange. removeOffset only subtracts 2048, so for values outside 0..63487,
 * removeOffset(offsetFromBase(v)) gives v modulo 63488 rather than v itself. The static state and
 * checkValue fields are shared by every instance and every method.
 */
package app.lorvotor.ble;

@SuppressWarnings("WeakerAccess")
public final class AddressRangeHelper extends AddressRangeBase {

    /**
     * Exclusive upper bound of the range checked by isInDataRange.
     */
    private static final int UPPER_LIMIT = 65536;
    public static int stepOne = 1;
    /**
     * Inclusive lower bound of the data range; offsetFromBase adds it and removeOffset takes it
     * off.
     */
    private static final int OFFSET = 2048;
    public static int stepTwo = 2;
    /**
     * Modulus for offsetFromBase and the value maskValue returns; it equals UPPER_LIMIT minus
     * OFFSET.
     */
    private static final int MASK = 63488;

    // state and checkValue are only shuffled by the checks below; they never change a returned value
    public static int state = 76;

    public static int checkValue = 0;

    public AddressRangeHelper() {
        if (((state + stepOne) * state) % stepTwo != checkValue) {
            state = constantFortySix();
            checkValue = 80;
        }
    }

    /**
     * Java's % keeps the dividend's sign, so a negative remainder is lifted by the divisor. For
     * example, -5 mod 63488 gives 63483. The divisor must be nonzero.
     */
    private static int positiveModulo(int dividend, int divisor) {
        int result = dividend % divisor;

        switch ((state * (stepOne + state)) % stepTwo) {
            case 0:
                break;
            default:
                state = 77;
                checkValue = 42;
                break;
        }
        if (result < 0) {
            result += divisor;
        } else {
            switch ((constantFortySix() * (stepOne + constantFortySix())) % stepTwo) {
                case 0:
                    break;
                default:
                    state = 91;
                    checkValue = 31;
                    break;
            }
        }
        return result;
    }

    @Override
    public int offsetFromBase(int value) {

        if (((state + stepOne) * state) % stepTwo != checkValue) {
            state = 19;
            checkValue = 77;
        }

        // Worked example: -5 becomes 63483 and then 65531; 63488 becomes 0 and then 2048; 100
        // stays 100 and becomes 2148.
        int adjustedAddress = positiveModulo(value, MASK);

        switch ((constantFortySix() * (stepOne + constantFortySix())) % stepTwo) {
            case 0:
                break;
            default:
                state = 31;
                checkValue = 72;
                break;
        }

        adjustedAddress += OFFSET;

        return adjustedAddress;
    }

    public static int constantTwo() {
        return 2;
    }

    @Override
    public int removeOffset(int value) {
        int sum = state + stepOne;

        switch ((state * (stepOne + state)) % stepTwo) {
            case 0:
                break;
            default:
                state = constantFortySix();
                checkValue = constantFortySix();
                break;
        }

        if ((sum * state) % constantTwo() != checkValue) {
            state = constantFortySix();
            checkValue = 38;
        }

        // Plain subtraction with no range check or wrap: 2048 gives 0, and 100 gives -1948.
        return value - OFFSET;
    }

    public static int constantFortySix() {
        return 46;
    }

    @Override
    public int maskValue() {

        switch ((state * (constantOne() + state)) % stepTwo) {
            case 0:
                break;
            default:
                state = constantFortySix();
                checkValue = constantFortySix();
                if (((state + stepOne) * state) % stepTwo != checkValue) {
                    state = 35;
                    checkValue = constantFortySix();
                }
                break;
        }

        return MASK;
    }

    public static int constantOne() {
        return 1;
    }

    public static int constantZero() {
        return 0;
    }

    @Override
    public boolean isInDataRange(int address) {

        // Values below 2048 skip both branches and stay false; 65536 and above also stay false.
        boolean isInDataRange = false;

        if (address >= OFFSET) {
            if (address >= UPPER_LIMIT) {
                if (((constantFortySix() + stepOne) * constantFortySix()) % stepTwo != constantZero()) {
                    state = 84;
                    checkValue = 22;
                    if (((state + stepOne) * state) % stepTwo != constantZero()) {
                        state = 51;
                        checkValue = 89;
                    }
                }
            } else {
                isInDataRange = true;
            }
        }
        return isInDataRange;
    }
}
