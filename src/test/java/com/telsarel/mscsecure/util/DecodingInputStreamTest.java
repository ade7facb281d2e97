package com.telsarel.mscsecure.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.io.ByteArrayInputStream;

/** 16-bit little-endian PCM to G.711 mu-law, as the talk senders post it. */
public class DecodingInputStreamTest {
    @Test
    public void pcmSamplesBecomeMuLawBytes() throws Exception {
        short[] samples = {0, 1000, -1000, 8031, -8031, 32767, -32768};
        byte[] pcm = new byte[samples.length * 2];
        for (int i = 0; i < samples.length; i++) {
            pcm[2 * i] = (byte) samples[i];
            pcm[2 * i + 1] = (byte) (samples[i] >> 8);
        }
        byte[] out = new byte[samples.length];
        assertEquals(samples.length, new DecodingInputStream(new ByteArrayInputStream(pcm)).read(out));
        assertArrayEquals(new byte[] {(byte) 0xFF, (byte) 0xCE, 0x4E, (byte) 0xA0, 0x20, (byte) 0x80, 0x00}, out);
        assertEquals(-1, new DecodingInputStream(new ByteArrayInputStream(new byte[0])).read(out));
    }
}
