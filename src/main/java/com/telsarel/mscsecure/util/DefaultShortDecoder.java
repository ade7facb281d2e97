/*
 * Overrides the decode step of ShortDecoder with a mapping that uses no state and handles one
 * sample at a time.
 */
package com.telsarel.mscsecure.util;

/**
 * One 16-bit PCM sample to one G.711 mu-law byte, the "audio/basic" the talk senders post.
 */
final class DefaultShortDecoder extends ShortDecoder {
    private static final int BIAS = 0x84;
    private static final int CLIP = 32635;

    @Override
    protected int decode(short encodedValue) {
        int sample = encodedValue;
        int sign = (sample >> 8) & 0x80;
        if (sign != 0) {
            sample = -sample;
        }
        if (sample > CLIP) {
            sample = CLIP;
        }
        sample += BIAS;

        // Example: 1000 becomes 1132 after the bias, and its highest set bit is 0x400, so the
        // exponent is 3, the mantissa is 1 and the byte is 0xCE.
        int exponent = 7;
        for (int mask = 0x4000; (sample & mask) == 0 && exponent > 0; mask >>= 1) {
            exponent--;
        }
        int mantissa = (sample >> (exponent + 3)) & 0x0F;
        return ~(sign | (exponent << 4) | mantissa) & 0xFF;
    }
}
