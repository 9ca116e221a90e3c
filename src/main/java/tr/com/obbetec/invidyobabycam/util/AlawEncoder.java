package tr.com.obbetec.invidyobabycam.util;

/**
 * Converts 16-bit linear PCM samples to 8-bit A-law codes; encoding overwrites the input buffer.
 */
public class AlawEncoder {

    private static final short[] segmentLimits = {
            0x00FF, 0x01FF, 0x03FF, 0x07FF,
            0x0FFF, 0x1FFF, 0x3FFF, 0x7FFF};


    /**
     * Only the low byte is masked, so it does not sign-extend; the high byte keeps its sign and
     * the result is a signed sample.
     */
    private static short bytesToShort(byte hi, byte lo) {
        return (short) ((hi) << 8 | (lo & 0xFF));
    }

    /**
     * Writes two bytes, at offset and offset + 1, so result must have room for both.
     */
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

    /**
     * The mask holds the sign bit and the A-law alternate-bit inversion. Example: 1000 is at most
     * 0x03FF, so the segment is 2; 1000 >> 5 = 31, & 0x0F = 15; (2 << 4) | 15 = 0x2F; 0x2F ^ 0xD5
     * = 0xFA.
     */
    private static byte linearToAlaw(final short pcm_val) {

        byte seg = 8;
        byte mask;

        short pcm_val_absolute;
        if(pcm_val >= 0) {
            mask = (byte) 0xD5;
            pcm_val_absolute = pcm_val;
        } else {
            mask = (byte) 0x55;
            pcm_val_absolute = (short) (-pcm_val - 8);
        }

        for (int i = 0; 8 > i; i++) {
            if (pcm_val_absolute <= segmentLimits[i]) {
                seg = (byte) i;
                break;
            }
        }

        // Combine the sign, segment, and quantization bits;
        // and then complement the code word
        return 8 <= seg ?
              (byte) ((0x7F ^ mask) & 0xFF)
            : (byte) ((((seg << 4) | (seg < 2 ? (pcm_val_absolute >> 4) & 0x0F : (pcm_val_absolute >> (seg + 3)) & 0x0F)) ^ mask) & 0xFF);

    }

    /**
     * length counts samples: 2 * length bytes are read from offset and length bytes are written
     * back from offset. In-place is possible because the write index gains one per two bytes read.
     */
    public static void encodeToAlaw(
            final byte[] input,
            int offset,
            int length,
            final boolean bigEndian)
    {
        int bOffset = offset;

        if (bigEndian)
        {
            while (0 < length--) {
                input[bOffset++] = linearToAlaw(
                        bytesToShort(
                                input[offset],
                                input[++offset]));
                ++offset;
            }
        } else {
            while (0 < length--) {
                input[bOffset++] = linearToAlaw(
                        bytesToShort(
                                input[offset + 1],
                                input[offset]));

                offset += 2;
            }
        }
    }



}
