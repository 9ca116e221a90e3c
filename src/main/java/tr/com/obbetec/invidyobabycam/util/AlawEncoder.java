/*
 * Converts 16-bit linear PCM samples into 8-bit A-law codes in place, and separately writes one
 * 16-bit sample into a byte array in a chosen byte order. encodeToAlaw joins each byte pair into a
 * short with bytesToShort, encodes it with linearToAlaw and stores the code over the front of the
 * same buffer.
 */
package tr.com.obbetec.invidyobabycam.util;

public class AlawEncoder {

    /**
     * Upper magnitude bound of each of the eight A-law segments; the first bound not below the
     * magnitude gives the segment number.
     */
    private static final short[] segmentLimits = {
            0x00FF, 0x01FF, 0x03FF, 0x07FF,
            0x0FFF, 0x1FFF, 0x3FFF, 0x7FFF};


    private static short bytesToShort(byte hi, byte lo) {
        // The high byte keeps its sign while the low byte is masked, so its sign bit cannot spill
        // into the upper half.
        return (short) ((hi) << 8 | (lo & 0xFF));
    }

    public static void writeShort(
            final short sample,
            final byte[] result,
            int offset,
            final boolean bigEndian)
    {
        writeSample(sample, result, offset, bigEndian);
    }

    private static void writeSample(
            final int sample,
            final byte[] result,
            int offset,
            final boolean bigEndian)
    {
        if (bigEndian)
        {
            result[offset++] = (byte) (sample >> 8);
            result[offset] = (byte) (sample & 0x00FF);
        } else
        {
            result[offset++] = (byte) (sample & 0x00FF);
            result[offset] = (byte) (sample >> 8);
        }
    }

    private static byte linearToAlaw(final short sample) {

        byte segment = 8;
        byte mask;

        short magnitude;
        // Example: 1000 takes mask 0xD5 and first fits 0x3FF, so segment 2; it quantizes to (1000
        // >> 5) & 0x0F = 15, giving (0x20 | 15) ^ 0xD5 = 0xFA.
        if(sample >= 0) {
            mask = (byte) 0xD5;
            magnitude = sample;
        } else {
            mask = (byte) 0x55;
            magnitude = (short) (-sample - 8);
        }

        for (int i = 0; 8 > i; i++) {
            if (magnitude <= segmentLimits[i]) {
                segment = (byte) i;
                break;
            }
        }

        // Combine the sign, segment, and quantization bits;
        // and then complement the code word
        return 8 <= segment ?
              (byte) ((0x7F ^ mask) & 0xFF)
            : (byte) ((((segment << 4) | (segment < 2 ? (magnitude >> 4) & 0x0F : (magnitude >> (segment + 3)) & 0x0F)) ^ mask) & 0xFF);

    }

    public static void encodeToAlaw(
            final byte[] input,
            int offset,
            int length,
            final boolean bigEndian)
    {
        // Input moves two bytes per sample and output one, so each write lands on bytes already
        // read; length counts samples, not bytes.
        int outputOffset = offset;

        if (bigEndian)
        {
            while (0 < length--) {
                input[outputOffset++] = linearToAlaw(
                        bytesToShort(
                                input[offset],
                                input[++offset]));
                ++offset;
            }
        } else {
            while (0 < length--) {
                input[outputOffset++] = linearToAlaw(
                        bytesToShort(
                                input[offset + 1],
                                input[offset]));

                offset += 2;
            }
        }
    }



}
