package com.cyveren.ss_android.applib.controller;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaFormat;
import android.media.MediaRecorder;
import android.os.Handler;
import android.text.format.Time;
import android.util.Log;

import com.easemob.util.PathUtil;
import com.cyveren.ss_android.MainActivity;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Date;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Records 44100 Hz mono 16-bit PCM to a file. convert2AAC later encodes such a file to AAC with
 * MediaCodec and writes each frame with an ADTS header.
 */
public class VoiceRecorderPCM {
	private volatile boolean isRecording = false;
	private final static int SAMPLING_RATE = 44100;
	public final static int FRAMES_PER_BUFFER = 25;
	public final static int SAMPLES_PER_FRAME = 1024; // AAC
	private static final int BIT_RATE = 64000; // 64kbps
	public final static String EXTENSION = ".aac";
	private int bufferSize;
	private byte[] audioBuffer;

	private String voiceFilePath = null;
	private String voiceFileName = null;
	private String rawFilePath = null;
	private String rawFileName = null;
	private Handler handler;
	private long startTime;
	AudioRecord record;

	static final String PREFIX = "voice";

	public VoiceRecorderPCM(Handler handler) {
		this.handler = handler;
		// Every read uses this same size, computed once per instance.
		bufferSize = AudioRecord.getMinBufferSize(SAMPLING_RATE,
				AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
		audioBuffer = new byte[bufferSize];
	}

	private void releaseRecord() {
		if (record != null) {
			record.stop();
			record.release();
			record = null;
		}
	}

	public String startRecording(String toChatUsername, String prefix,
			Context appContext) {

		releaseRecord();

		rawFileName = getRawFileName(prefix);
		rawFilePath = getRawFilePath();
		// Set here, not on the thread, so a stop that comes before the thread runs is kept.
		isRecording = true;

		new Thread(new Runnable() {

			@Override
			public void run() {
				record = new AudioRecord(MediaRecorder.AudioSource.VOICE_RECOGNITION,
						SAMPLING_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, bufferSize);
				final FileOutputStream out = prepareWriting();

				// If the file cannot be opened, nothing is read and isRecording turns false.
				if (out == null) {
					isRecording = false;
				} else {
					startTime = new Date().getTime();
					record.startRecording();
					while (isRecording) {
						final int result = record.read(audioBuffer, 0, bufferSize);
						// These read errors are skipped; the loop runs until isRecording is
						// cleared.
						if (result == AudioRecord.ERROR_INVALID_OPERATION || result == AudioRecord.ERROR_BAD_VALUE) {
							continue;
						}
						if (result > 0) {
							write(out, result);
						}
					}
					// The thread that reads the record releases it, once its last read is done.
					releaseRecord();
					finishWriting(out);
				}
			}

		}).start();
		return rawFilePath;
	}

	private void finishWriting(final FileOutputStream out) {
		try {
			out.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * stop recording and return record time
	 * 
	 * @return return record time
	 */
	public synchronized int stopRecording() {
		isRecording = false;

		int timeInterval = (int) (new Date().getTime() - startTime) / 1000;
		return timeInterval;
	}

	/**
	 * stop recording
	 */
	public synchronized void discardRecording() {
		isRecording = false;
	}

	/**
	 * The old file is deleted first, so opening in append mode still starts an empty file. Returns
	 * null if it cannot be opened.
	 */
	private FileOutputStream prepareWriting() {
		File file = new File(rawFilePath);
		if (file.exists()) {
			file.delete();
		}

		FileOutputStream out = null;
		try {
			out = new FileOutputStream(rawFilePath, true);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}

		return out;
	}

	private void write(FileOutputStream out, int result) {

		try {
			out.write(audioBuffer, 0, result);
		} catch (IOException e) {
			e.printStackTrace();
		}

	}

	public String getRawFileName(String uid) {
		Time now = new Time();
		now.setToNow();
		return uid + now.toString().substring(0, 15) + EXTENSION;
	}

	public String getRawFilePath() {
		return PathUtil.getInstance().getVoicePath() + "/" + rawFileName;
	}

	public boolean isRecording() {
		return isRecording;
	}

	/**
	 * Returns the output path, or null when encoding failed; the exception is logged.
	 */
	public static String convert2AAC(String inFile) {
		Time now = new Time();
		now.setToNow();
		String outFileName = PREFIX + now.toString().substring(0, 15)
				+ EXTENSION;
		String outFile = PathUtil.getInstance().getVoicePath() + "/"
				+ outFileName;
		try {

			int codecCount = MediaCodecList.getCodecCount();
			for (int index = 0; index < codecCount; index++) {
				MediaCodecInfo mci = MediaCodecList.getCodecInfoAt(index);
				Logger.getLogger(MainActivity.class.getSimpleName()).log(
						Level.INFO, mci.getName());
				String[] types = mci.getSupportedTypes();
				for (String string : types) {
					Logger.getLogger(MainActivity.class.getSimpleName()).log(
							Level.INFO, string);
				}
			}

			File inputFile = new File(inFile);
			Log.e("File", String.valueOf(inputFile.length()));
			FileInputStream fis = new FileInputStream(inputFile);

			File outputFile = new File(outFile);
			if (outputFile.exists())
				outputFile.delete();
			FileOutputStream fos = new FileOutputStream(outputFile);

			MediaCodec encoder = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_AUDIO_AAC);
			MediaFormat format = MediaFormat.createAudioFormat(
					MediaFormat.MIMETYPE_AUDIO_AAC,SAMPLING_RATE,1);

			format.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC);

			format.setInteger(MediaFormat.KEY_BIT_RATE, 48000);
			format.setInteger(MediaFormat.KEY_CHANNEL_COUNT, 1);

			// The whole raw file length is allowed as one input size.
			format.setLong(MediaFormat.KEY_MAX_INPUT_SIZE, inputFile.length());

			format.setLong(MediaFormat.KEY_AAC_SBR_MODE, 0);

			format.setInteger(MediaFormat.KEY_CHANNEL_MASK, AudioFormat.CHANNEL_OUT_MONO);

			// Bytes times 8 gives bits, and dividing by 16 gives samples. For example, 88200
			// bytes, one second of audio, gives 705600 / 44.1 / 16 = 1000.
			long duration = (long) ((inputFile.length() * 8) / 44.1 / 16);
			Log.e("duration",String.valueOf(duration));

			format.setLong(MediaFormat.KEY_DURATION,duration);

			encoder.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
			encoder.start();
			ByteBuffer[] inputBuffers = encoder.getInputBuffers();
			ByteBuffer[] outputBuffers = encoder.getOutputBuffers();

			boolean dataRead=true;
			boolean encoderDone = false;

			int inputBufferSize=48000;
			byte readBuffer[]=new byte[inputBufferSize];

			do {

				// After the last chunk no more input is taken; the loop only drains the encoder.
				int nextInputBuffer = dataRead ? encoder.dequeueInputBuffer(5000) : -1;
				Log.e("NextBuffer","nextInputBuffer = " +nextInputBuffer);
				if(nextInputBuffer>=0)
				{
					boolean stopRead = false;

					ByteBuffer inBuf = inputBuffers[nextInputBuffer];
					inBuf.clear();
					// The codec may offer more than 48000 bytes, up to the file's length.
					if (readBuffer.length < inBuf.capacity()) {
						readBuffer = new byte[inBuf.capacity()];
					}
					int bytesRead = fis.read(readBuffer, 0, inBuf.capacity());
					Log.e("bytesread","Read = " +bytesRead);

					// A read shorter than the input buffer marks the last chunk; the outer loop
					// then runs on until the encoder has given all its output.
					if (bytesRead<inBuf.capacity()) {
						stopRead = true;
						dataRead = false;
					}
					if (bytesRead > 0) {
						inBuf.put(readBuffer, 0, bytesRead);

						int flags=0;
						if (stopRead) {
							// End of stream tells the encoder that no more input follows.
							flags = MediaCodec.BUFFER_FLAG_END_OF_STREAM;
						}
						encoder.queueInputBuffer(nextInputBuffer, 0, bytesRead, 0,flags );
					} else {
						// The file ended on a buffer boundary: an empty buffer carries the end.
						encoder.queueInputBuffer(nextInputBuffer, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
					}
				}

				MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
				// A zero timeout polls without waiting; the inner loop drains every output buffer
				// that is ready now. After the last chunk it waits for the encoder's output.
				int outputbufferindex = encoder.dequeueOutputBuffer(
						bufferInfo, dataRead ? 0 : 5000);

				while (outputbufferindex>-1)
				{
					int totalBuffSize=bufferInfo.size;
					// the whole encoder output follows a 7-byte ADTS header
					int adtsFrameLen=totalBuffSize + 7;
					ByteBuffer buf = outputBuffers[outputbufferindex];
					buf.position(bufferInfo.offset);
					buf.limit(bufferInfo.offset + totalBuffSize);

					byte  []  packet = new byte[adtsFrameLen];

					addADTStoPacket(packet,adtsFrameLen);

					// The payload goes after the 7-byte header. A 198-byte output gives a 205-byte
					// packet.
					buf.get(packet, 7, adtsFrameLen-7);
					buf.position(bufferInfo.offset);

					// The codec config that comes first holds no audio, so it gets no frame.
					if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0) {
						fos.write(packet, 0, adtsFrameLen);
					}

					Log.e("AudioEncoder", adtsFrameLen +" bytes written");

					encoder.releaseOutputBuffer(outputbufferindex,false);

					// The buffer just written ends the stream: the encoder is released and must
					// not be touched again.
					if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
						encoder.flush();
						encoder.stop();
						encoder.release();
						encoderDone = true;
						break;
					}

					outputbufferindex = encoder.dequeueOutputBuffer(
							bufferInfo, dataRead ? 0 : 5000);

				}

			}
			while (!encoderDone);

			fis.close();
			fos.flush();
			fos.close();

		} catch (Exception e) {
			Logger.getLogger(MainActivity.class.getSimpleName()).log(Level.INFO, "Codec Error",e);
			return null;
		}
		return outFile;
	}
	/**
	 * Same as convert2AAC, but each encoder output, the codec config too, is written whole, with no
	 * ADTS header.
	 */
	public static String test(String inFile) {
		Time now = new Time();
		now.setToNow();
		String outFileName = PREFIX + now.toString().substring(0, 15)
				+ EXTENSION;
		String outFile = PathUtil.getInstance().getVoicePath() + "/"
				+ outFileName;
		try {

			int codecCount = MediaCodecList.getCodecCount();
			for (int index = 0; index < codecCount; index++) {
				MediaCodecInfo mci = MediaCodecList.getCodecInfoAt(index);
				Logger.getLogger(MainActivity.class.getSimpleName()).log(
						Level.INFO, mci.getName());
				String[] types = mci.getSupportedTypes();
				for (String string : types) {
					Logger.getLogger(MainActivity.class.getSimpleName()).log(
							Level.INFO, string);
				}
			}

			File inputFile = new File(inFile);
			Log.e("File", String.valueOf(inputFile.length()));
			FileInputStream fis = new FileInputStream(inputFile);

			File outputFile = new File(outFile);
			if (outputFile.exists())
				outputFile.delete();
			FileOutputStream fos = new FileOutputStream(outputFile);

			MediaCodec encoder = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_AUDIO_AAC);
			MediaFormat format = MediaFormat.createAudioFormat(
					MediaFormat.MIMETYPE_AUDIO_AAC,SAMPLING_RATE,1);

			format.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC);

			format.setInteger(MediaFormat.KEY_BIT_RATE, 48000);
			format.setInteger(MediaFormat.KEY_CHANNEL_COUNT, 1);

			format.setLong(MediaFormat.KEY_MAX_INPUT_SIZE, inputFile.length());

			format.setLong(MediaFormat.KEY_AAC_SBR_MODE, 0);

			format.setInteger(MediaFormat.KEY_CHANNEL_MASK, AudioFormat.CHANNEL_OUT_MONO);

			long duration = (long) ((inputFile.length() * 8) / 44.1 / 16);
			Log.e("duration",String.valueOf(duration));

			format.setLong(MediaFormat.KEY_DURATION,duration);

			encoder.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
			encoder.start();
			ByteBuffer[] inputBuffers = encoder.getInputBuffers();
			ByteBuffer[] outputBuffers = encoder.getOutputBuffers();

			boolean dataRead=true;
			boolean encoderDone = false;

			int inputBufferSize=48000;
			byte readBuffer[]=new byte[inputBufferSize];

			do {

				// After the last chunk no more input is taken; the loop only drains the encoder.
				int nextInputBuffer = dataRead ? encoder.dequeueInputBuffer(5000) : -1;
				Log.e("NextBuffer","nextInputBuffer = " +nextInputBuffer);
				if(nextInputBuffer>=0)
				{
					boolean stopRead = false;

					ByteBuffer inBuf = inputBuffers[nextInputBuffer];
					inBuf.clear();
					// The codec may offer more than 48000 bytes, up to the file's length.
					if (readBuffer.length < inBuf.capacity()) {
						readBuffer = new byte[inBuf.capacity()];
					}
					int bytesRead = fis.read(readBuffer, 0, inBuf.capacity());
					Log.e("bytesread","Read = " +bytesRead);

					if (bytesRead<inBuf.capacity()) {
						stopRead = true;
						dataRead = false;
					}
					if (bytesRead > 0) {
						inBuf.put(readBuffer, 0, bytesRead);

						int flags=0;
						if (stopRead) {
							flags = MediaCodec.BUFFER_FLAG_END_OF_STREAM;
						}
						encoder.queueInputBuffer(nextInputBuffer, 0, bytesRead, 0,flags );
					} else {
						// The file ended on a buffer boundary: an empty buffer carries the end.
						encoder.queueInputBuffer(nextInputBuffer, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
					}
				}

				MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
				int outputbufferindex = encoder.dequeueOutputBuffer(
						bufferInfo, dataRead ? 0 : 5000);

				while (outputbufferindex>-1)
				{
					int totalBuffSize=bufferInfo.size;
					ByteBuffer buf = outputBuffers[outputbufferindex];

					byte  []  packet = new byte[totalBuffSize];

					buf.position(bufferInfo.offset);
					buf.limit(bufferInfo.offset + totalBuffSize);

					buf.get(packet, 0, totalBuffSize);
					buf.position(bufferInfo.offset);

					fos.write(packet, 0, totalBuffSize);

					Log.e("AudioEncoder", totalBuffSize +" bytes written");

					encoder.releaseOutputBuffer(outputbufferindex,false);

					if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
						encoder.flush();
						encoder.stop();
						encoder.release();
						encoderDone = true;
						break;
					}

					outputbufferindex = encoder.dequeueOutputBuffer(
							bufferInfo, dataRead ? 0 : 5000);

				}

			}
			while (!encoderDone);

			fis.close();
			fos.flush();
			fos.close();

		} catch (Exception e) {
			Logger.getLogger(MainActivity.class.getSimpleName()).log(Level.INFO, "Codec Error",e);
			return null;
		}
		return outFile;
	}

	/**
	 * Fills the 7-byte ADTS header at the start of packet. packetLen must count the header too,
	 * and it fits the 13-bit length field, so it must be below 8192. For 205: packet[3] = 0x40,
	 * packet[4] = 25 (0x19), packet[5] = (5 << 5) + 0x1F = 0xBF.
	 */
	private static void addADTStoPacket(byte[] packet, int packetLen) {
		int profile = 2; // AAC LC
		int freqIdx = 4; // 44.1KHz
		int chanCfg = 1; // mono
		Log.d("=============>", String.format("ADTS frame length = %d", packetLen));

		// fill in ADTS data
		packet[0] = (byte) 0xFF;
		// 0xF1 completes the 12-bit sync word and marks MPEG-4 with no CRC, so the header is 7
		// bytes, not 9.
		packet[1] = (byte) 0xF1;
		// profile-1 encodes AAC LC as 1. freqIdx must match SAMPLING_RATE if that changes. With
		// these values this byte is 0x50.
		packet[2] = (byte) (((profile-1)<<6) + (freqIdx<<2) +(chanCfg>>2));
		packet[3] = (byte) (((chanCfg&3)<<6) + (packetLen>>11));
		packet[4] = (byte) ((packetLen&0x7FF) >> 3);
		// 0x1F here and the top six bits of 0xFC form the 11-bit buffer fullness 0x7FF. The low
		// two bits of byte 6 are zero, meaning one raw data block per frame.
		packet[5] = (byte) (((packetLen&7)<<5) + 0x1F);
		packet[6] = (byte) 0xFC;
	}
}
