/*
 * Binds three native methods to the VoAACEncoder shared library, which loads once when the class
 * is initialized.
 */
package com.cyveren.ss_android.utils;

public class VoAACEncoder {
	static {
		System.loadLibrary("VoAACEncoder");
	}

	public native int Init(int nSampleRate, int nChannels, short nBitRate,
                           short is_adts);

	public native byte[] Enc(byte[] pPCMBuffer);

	public native int Uninit();
}
