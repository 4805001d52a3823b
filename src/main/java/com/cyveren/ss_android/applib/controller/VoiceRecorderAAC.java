/*
 * Records microphone audio as 16 kHz mono 16-bit PCM on a background thread, encodes each chunk to
 * AAC and appends it to a file. While recording, it sends a coarse level, from 0 to 14, to the
 * given Handler. startRecording picks the file name, sets the shared volatile flag and starts the
 * thread. stopRecording or discardRecording clears the flag, and the thread then stops, releases
 * the recorder and encoder, and closes the file.
 */
package com.cyveren.ss_android.applib.controller;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Message;
import android.text.format.Time;

import com.easemob.util.PathUtil;
import com.cyveren.ss_android.utils.VoAACEncoder;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Date;

public class VoiceRecorderAAC {
	
	public static final String EXTENSION = ".aac";
	/**
	 * Bytes per read; with 16-bit samples this is 1024 samples.
	 */
	private final int READ_SIZE = 2048;
	private final int sampleRate = 16000;

	/**
	 * Written by the caller's thread and read by the recording thread's loop.
	 */
	private volatile boolean isRecording = false;

	private String voiceFilePath = null;
	private String voiceFileName = null;
	private FileOutputStream fos;
	private VoAACEncoder vo;
	private Handler handler;
	private long startTime;
	private AudioRecord recordInstance;

	public VoiceRecorderAAC(Handler handler) {
		this.handler = handler;
	}

	/**
	 * Clearing the flag ends a loop that is still running before its recorder is released.
	 */
	private void releaseRecord() {
		isRecording = false;

		if (recordInstance != null) {
			recordInstance.release();
			recordInstance = null;
		}
	}

	private FileOutputStream prepareWriting() {
		File file = new File(voiceFilePath);
		if (file.exists()) {
			file.delete();
		}
		fos = null;
		try {
			// Opened for appending, but the file was just deleted, so it starts empty; on failure
			// fos stays null.
			fos = new FileOutputStream(voiceFilePath, true);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}

		return fos;
	}

	public String startRecording(String toChatUsername, String prefix,
			Context appContext) {

		releaseRecord();

		voiceFileName = getVoiceFileName(prefix);
		voiceFilePath = getVoiceFilePath();
		// Set here, not on the thread, so a stop that comes before the thread runs is kept.
		isRecording = true;

		new Thread(new Runnable() {

			@Override
			public void run() {
				vo = new VoAACEncoder();
				vo.Init(sampleRate, 32000, (short) 1, (short) 1);

				int recordBufferSize = AudioRecord.getMinBufferSize(sampleRate,
						AudioFormat.CHANNEL_IN_MONO,
						AudioFormat.ENCODING_PCM_16BIT);

				// The recorder's buffer is never smaller than one read.
				if (recordBufferSize < READ_SIZE) {
					recordBufferSize = READ_SIZE;
				}
				byte[] tempBuffer = new byte[READ_SIZE];

				recordInstance = new AudioRecord(MediaRecorder.AudioSource.MIC,
						sampleRate, AudioFormat.CHANNEL_IN_MONO,
						AudioFormat.ENCODING_PCM_16BIT, recordBufferSize);

				startTime = new Date().getTime();
				recordInstance.startRecording();

				prepareWriting();

				while (isRecording) {

					double sum = 0;
					int ret = recordInstance.read(tempBuffer, 0, READ_SIZE);
					byte[] outbuffer = vo.Enc(tempBuffer);

					for (int i = 0; i < ret; i++) {
						short s1 = tempBuffer[i];
						// Squares each signed byte, not each 16-bit sample, so the square root of
						// the mean is at most 128.
						sum += s1 * s1;
					}

					if (ret > 0) {
						double amplitude = sum / ret;
						// Example: a mean square of 2500 gives 50, and 50 / 6.7 truncates to 7;
						// the cap of 99 gives 14.
						int db = (int) Math.sqrt(amplitude);

						Message msg = new Message();
						if (db > 99) {
							db = 99;
						}
						// scale the level down to the range 0..14
						db = (int) (db / 6.7);
						msg.what = db;
						handler.sendMessage(msg);

					}

					if (ret > 0) {

						try {
							fos.write(outbuffer);

						} catch (IOException e) {
							e.printStackTrace();
						}
					}

				}

				recordInstance.stop();
				recordInstance.release();
				recordInstance = null;

				vo.Uninit();

				try {

					fos.close();
				} catch (IOException e) {
					e.printStackTrace();
				}

			}
		}).start();
		// The file is written asynchronously, so it may not exist yet when this path is returned.
		return getVoiceFilePath();

	}

	/**
	 * stop recording and return record time
	 * 
	 * @return return record time
	 */
	public synchronized int stopRecording() {
		isRecording = false;

		// The difference in milliseconds is divided as an int, so 2999 ms gives 2 seconds.
		int timeInterval = (int) (new Date().getTime() - startTime) / 1000;

		return timeInterval;
	}

	/**
	 * stop recording
	 */
	public synchronized void discardRecording() {
		isRecording = false;
	}

	public String getVoiceFileName(String uid) {
		Time now = new Time();
		now.setToNow();
		// Keeps the first 15 characters of Time.toString(), the compact date and time down to
		// seconds.
		return uid + now.toString().substring(0, 15) + EXTENSION;
	}

	public String getVoiceFilePath() {
		return PathUtil.getInstance().getVoicePath() + "/" + voiceFileName;
	}

	public boolean isRecording() {
		return isRecording;
	}

}
