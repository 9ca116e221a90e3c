package tr.com.obbetec.invidyobabycam.util;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Simple, helper methods for manipulation of primitive types.
 */
public class BitUtils {

    /**
     * Construct binary string from a byte.
     *
     * @param value Byte to print.
     * @return Binary representation.
     */
    public static String toBinaryString(final byte value) {
        final StringBuilder sb = new StringBuilder(8);
        for (int bit = 0; 8 > bit; bit++) {
            // Shifting left and testing 0x80 emits the most significant bit first. Example: 5
            // gives "00000101" and -1 gives "11111111".
            sb.append((value << bit & 0x80) == 0 ? '0' : '1');
        }

        return sb.toString();
    }


    /**
     * Converts integer to byte array in big-endian byte order. Assuming short (16-bit) integer.
     *
     * @param num value to convert
     * @return corresponding byte array
     */
    public static byte[] toShortBytes(final int num) {
        final ByteBuffer bb = ByteBuffer.allocate(Short.SIZE/Byte.SIZE);
        bb.order(ByteOrder.BIG_ENDIAN);
        // Only the low 16 bits are kept. Example: 0x12345 becomes {0x23, 0x45}.
        bb.putShort((short) num);
        return bb.array();
    }
}
