/*
 * Maps one 16-bit encoded value to a decoded int. DecodingInputStream keeps only the low byte.
 */
package com.telsarel.mscsecure.util;

abstract class ShortDecoder
{
	protected abstract int decode(short encodedValue);
}
