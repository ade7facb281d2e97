package com.telsarel.mscsecure.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.io.ByteArrayInputStream;
import java.io.FilterInputStream;
import java.io.IOException;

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

    @Test
    public void aReadEndingInsideASampleKeepsThePairsTogether() throws Exception {
        // 0, 1000, -1000, as a socket might hand them over: three bytes at a time
        byte[] pcm = {0, 0, (byte) 0xE8, 0x03, 0x18, (byte) 0xFC};
        DecodingInputStream in = new DecodingInputStream(new FilterInputStream(new ByteArrayInputStream(pcm)) {
            @Override
            public int read(byte[] b, int off, int len) throws IOException {
                return super.read(b, off, Math.min(len, 3));
            }
        });
        byte[] out = new byte[3];
        assertEquals(2, in.read(out, 0, 3));
        assertEquals(1, in.read(out, 2, 1));
        assertArrayEquals(new byte[] {(byte) 0xFF, (byte) 0xCE, 0x4E}, out);
    }
}
