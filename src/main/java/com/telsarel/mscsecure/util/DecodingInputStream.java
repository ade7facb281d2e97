/*
 * Wraps a stream in which each output byte is stored as a little-endian 16-bit value, and turns
 * each pair back into one byte through the shared default ShortDecoder. Only array reads work;
 * read() always throws.
 */
package com.telsarel.mscsecure.util;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

public final class DecodingInputStream extends FilterInputStream
{
	private static ShortDecoder defaultDecoder = new DefaultShortDecoder();
	private ShortDecoder decoder = null;

	public DecodingInputStream(InputStream in) throws IOException
	{
		super(in);
		decoder = defaultDecoder;
	}

	@Override
	public final int read() throws IOException
	{
		throw new IOException(this.getClass().getName() + ".read() :\n\tDo not support simple read().");
	}

	@Override
	public final int read(byte[] b) throws IOException
	{
		return read(b, 0, b.length);
	}

	@Override
	public final int read(byte[] b, int off, int len) throws IOException
	{
		int bytesRead = -1;
		// len counts output bytes, so twice as many input bytes are requested: len 8 reads up to
		// 16 bytes. The whole temporary buffer is passed to in.read.
		len = len << 1;
		byte[] tempBuff = new byte[len];
		int numBytes = in.read(tempBuff);
		// A partial read may end inside a sample: its second byte is read before it is decoded
		if (numBytes % 2 == 1 && (bytesRead = in.read()) != -1)
			tempBuff[numBytes++] = (byte) bytesRead;
		if (numBytes != -1)
		{
			int i = 0;
			while (i + 1 < numBytes)
			{
				// Each output byte is decoded from a little-endian 16-bit value
				short enbyte = (short) ((tempBuff[i++] & 0x00ff) | tempBuff[i++] << 8);
				// Only the low byte of the decoded int is kept.
				b[off++] = (byte) decoder.decode(enbyte);
			}
			// Reports the number of decoded bytes, so 16 input bytes give 8. At end of stream
			// numBytes is -1, and -1 is returned.
			bytesRead = numBytes >> 1;
		}
		return bytesRead;
	}
}
