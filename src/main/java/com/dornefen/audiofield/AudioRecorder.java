package com.dornefen.audiofield;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AmrInputStream;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.todoroo.aacenc.AACEncoder;
import com.uraroji.garage.android.lame.Encoder;
import com.uraroji.garage.android.lame.Lame;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;

import org.ffmpeg.android.FfmpegController;
import org.ffmpeg.android.ShellUtils;

/**
 * Records mono microphone audio on a background thread, encodes it to AMR, MP3, AAC or WAV, then
 * renames the file, stores it in the database and broadcasts each state change.
 */
public class AudioRecorder {

	private Context context;
	private int bitRate;
	private int bitDepth;
	private int sampleRate;
	private int channels = 1;
	private int audioCodec;
	private String fileName;
	private String workFilename;
	private String tempFilename;
	// Categorization
	private int categoryId = 0;
	
	private AudioRecord recorder;
	
	private int recorderBufferSize;
	private Thread recordingThread;
	private volatile boolean isRecording;
	private boolean isDiscarded;
	private long totalAudioLen;
	private FileOutputStream outputStream;
	private AmrInputStream amrEncoder;
	private Encoder mp3Encoder;
	private AACEncoder aacEncoder;
	private short[] soundData;
	private WrappedInputStream amrStream;
	
	// Pausing
	private volatile boolean isPaused;
	
	// Skip silence
	private boolean skipSilence;
	private boolean isSkipping;
	
	private short maxAmp;
	
	public enum State {
		STANDBY,
		PREPARING,
		RECORDING,
		PAUSE,
		SAVING,
		CONVERTING,
		DISCARD,
		FINISH,
		ERROR;

		private final static String name = State.class.getName();

		public void attachTo(Intent intent) {
			intent.putExtra(name, ordinal());
		}

		/**
		 * The ordinal written by attachTo is read back as an index, so reordering the enum
		 * constants changes the meaning of intents already sent.
		 */
		public static State detachFrom(Intent intent) {
			if (!intent.hasExtra(name)) throw new IllegalStateException();
			return values()[intent.getIntExtra(name, -1)];
		}
	}
	private State recordingState = State.STANDBY;

	public AudioRecorder(Context context, String fileName, int audioCodec, int bitRate, int sampleRate, int bitDepth,
			int categoryId, boolean skipSilence) {
		this.context = context;
		this.fileName = fileName;
		this.audioCodec = audioCodec;
		this.bitRate = bitRate;
		this.sampleRate = sampleRate;
		this.bitDepth = bitDepth;
		this.categoryId = categoryId;
		this.skipSilence = skipSilence;
	}
	
	public void startRecording() {
		// Update recording state to preparing
		changeState(State.PREPARING);
		// Init vars
		totalAudioLen = 0;
		// AMR narrow band is always encoded at 8000 Hz, and every codec except PCM is fed 16-bit
		// samples, whatever values were passed in.
		if (audioCodec == AudioCodecs.AMR)	sampleRate = 8000;
		if (audioCodec != AudioCodecs.PCM) bitDepth = 16;
		// Init a temp filename
		try {
			// The temp file is created only to obtain a unique name and is deleted at once; the
			// work file is later opened as "<name>.tmp" in the same folder.
			File tf = File.createTempFile("temp_recording", "", MainActivity.mainFolder);
			tempFilename = tf.getName();
			tf.delete();
		} catch (IOException e) {
			error(e);
			return;
		}
		// init the buffer which the input device is going to use
		recorderBufferSize = AudioRecord.getMinBufferSize(sampleRate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
		// init the recorder
		recorder = new AudioRecord(MediaRecorder.AudioSource.MIC, sampleRate,
				AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, recorderBufferSize);
		// Start recording
		recorder.startRecording();
		isRecording = true;
		recordingThread = new Thread(new Runnable() {
			@Override
			public void run() {
				android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);
				writeAudioDataToFile();
			}
		}, "AudioRecorder Thread");
		recordingThread.start();
	}
	
	public boolean isRecording() {
		return isRecording;
	}
	
	public void save() {
		isRecording = false;
	}
	
	public void discard() {
		// Set before isRecording is cleared, so the recording thread sees it once the loop ends
		isDiscarded = true;
		isRecording = false;
	}
	
	/**
	 * Pause/un-pause recording
	 */
	public void setPaused(boolean paused) {
		isPaused = paused;
		// Pausing only stops reads in the capture loop; the recorder keeps running and the file
		// stays open.
		recordingState = (isPaused ? State.PAUSE : State.RECORDING);
		changeState(recordingState);
	}
	
	public boolean isPaused() {
		return isPaused;
	}
	
	/**
	 * Skip silence
	 */
	public void setSkipSilence(boolean skipSilence) {
		this.skipSilence = skipSilence;
	}
	
	public boolean isSkipping() {
		if (skipSilence)
			return isSkipping;
		else
			return false;
	}
	
	public void setFileName(String fileName) {
		this.fileName = fileName;
	}
	
	public String getFileName() {
		return this.fileName;
	}
	
	public void setCategoryId(int categoryId) {
		this.categoryId = categoryId;
	}
	
	/**
	 * Reading the peak resets it, so each call returns the loudest sample since the previous call.
	 */
	public short getMaxAmplitude() {
		short tmp = maxAmp;
		maxAmp = 0;
		return tmp;
	}
	
	public short[] getSoundData() {
		return soundData;
	}
	
	/**
	 * 
	 * @return Recording time in seconds.
	 */
	public int getRecordTime() {
		// Bytes per second of raw PCM, so for 16-bit 44100 Hz mono one second is 88200 bytes; the
		// result is truncated to whole seconds.
		return (int) (totalAudioLen / (sampleRate * channels * bitDepth / 8));
	}
	
	public boolean isFileCreated() {
		File file = new File(workFilename);
		return file.exists();
	}
	
	public State getState() {
		return recordingState;
	}
	
	/**
	 * Runs on the recording thread until save() or discard() clears isRecording, then finalises
	 * the file.
	 */
	private void writeAudioDataToFile() {
		// Write the output audio in byte
		byte bData[] = new byte[recorderBufferSize];
		byte transferBuffer[] = new byte[8192];
		byte encodedData[] = null;
		short encodedBuffer[] = null;
		
		// Used in skip silence
		int emptyBuffSize = 0;
		
		try {
			workFilename = getOutputFile(tempFilename, "tmp");
			
			outputStream = new FileOutputStream(workFilename);
			switch (audioCodec) {
				case AudioCodecs.AMR:
					// Each AMR frame is 20 ms at 8000 Hz: 160 samples, 320 bytes of PCM in.
					transferBuffer = new byte[320];
					
					amrStream = new WrappedInputStream(transferBuffer);
					amrEncoder = new AmrInputStream(amrStream);
					
					//Write AMR file header
					outputStream.write(0x23);
					outputStream.write(0x21);
					outputStream.write(0x41);
					outputStream.write(0x4D);
					outputStream.write(0x52);
					outputStream.write(0x0A);
					break;
				case AudioCodecs.MP3:
					// One MP3 frame of 1152 samples needs 2304 bytes of 16-bit PCM.
					encodedBuffer = new short[1152];
					transferBuffer = new byte[2304];
					encodedData = new byte[2304];
					
					// Init MP3 encoder
					new Lame();
					mp3Encoder = new Encoder.Builder(sampleRate, channels, sampleRate, bitRate).create();
					break;
				case AudioCodecs.AAC:
					// Init AAC encoder
					aacEncoder = new AACEncoder();
					aacEncoder.init(bitRate * 1000, channels, sampleRate, bitDepth, workFilename);
					break;
				case AudioCodecs.PCM:
					// Reserve space for the 44-byte WAV header
					outputStream.write(new byte[44]);
					break;
			}
		} catch (Exception e) {
			error(e);
			return;
		}
		
		// Change state to record
		changeState(State.RECORDING);
		
		// Start reading the data
		int read;
		if(null != outputStream) {
			
			int index = 0;
			
			while (isRecording) {
				
				if (!isPaused) {
					// gets the voice output from microphone to byte format
					read = recorder.read(bData, 0, recorderBufferSize);
					if (read > 0) {
						
						// Store sound data for visualizer
						soundData = new short[read/2];
						
						// Get max amplitude and sound data
						int averageAmp = 0;
						for (int i = 0; i < read; ) {
							short sample = (short) ((bData[i++] & 0xFF) | (bData[i++] << 8));
							soundData[(i-2)/2] = sample;
							sample = (short) Math.abs(sample);
							averageAmp += sample;
							if (maxAmp < sample) {
								maxAmp = sample;
							}
						}
						
						// Divides by read and then by 2, so the value is a quarter of the true
						// mean amplitude per sample; the threshold of 30 is compared against this
						// smaller figure.
						averageAmp = (averageAmp/read/2);
						
						// Skip silence
						if (skipSilence) {
							// Check for silent data
							if (averageAmp < 30) {
								emptyBuffSize++;
								// Silence is dropped only after more than 20 consecutive quiet
								// buffers, so short pauses are still kept.
								if (emptyBuffSize > 20) {
									isSkipping = true;
									// Continue to next step if its silence
									continue;
								}
									
							// If the silence is done, reset isSkipping and emptyBuffSize vars
							} else {
								isSkipping = false;
								emptyBuffSize = 0;
							}
						}
						
						try {		
							for(int i = 0; i < read; i++) {
								// For 8-bit output only the high byte of each 16-bit sample is used
								if (bitDepth != 8 || i % 2 != 0) {
									if (bitDepth == 8) {
										short sData = (short) ((bData[i-1] & 0xFF) | (bData[i]) << 8);
										// Scales the signed 16-bit sample to -128..127, then adds
										// 128 to get the unsigned 8-bit value WAV expects.
										sData = (short) (sData/256);
										bData[i] = (byte) (sData + 128);
									}
									transferBuffer[index] = bData[i];
									index++;
									
									// Encoders receive only full buffers; a partial buffer left
									// when recording stops is never encoded or written.
									if (index == transferBuffer.length) {
										switch (audioCodec) {
											case AudioCodecs.AMR:
												amrStream.renew(transferBuffer);
												encodedData = new byte[32];
												int result = amrEncoder.read(encodedData);
												if (result > 0)	outputStream.write(encodedData, 0, result);
												break;
											case AudioCodecs.MP3:
												// short[] = byte[] / 2 bcoz short is double size to byte
												for (int j = 0; j < transferBuffer.length / 2; j++) {
													int val = ((transferBuffer[j*2] & 0xFF) | (transferBuffer[j*2+1] << 8));
													encodedBuffer[j] = (short) val;
												}
												// Do not reuse transferBuffer for mp3Encoder
												int bytesEncoded = mp3Encoder.encode(encodedBuffer, encodedBuffer, transferBuffer.length / 2, encodedData);
												// write encoded data to file
												if (bytesEncoded > 0)
													outputStream.write(encodedData, 0, bytesEncoded);
												break;
											case AudioCodecs.AAC:
												aacEncoder.encode(transferBuffer);
												break;
											case AudioCodecs.PCM:
												outputStream.write(transferBuffer, 0, index);
												break;
										}
										// Counts bytes handed to the encoder, which are not the
										// bytes written to disk, so it measures duration and the
										// WAV data size.
										totalAudioLen += index;
										index = 0;
									}
								}
							}
						} catch (IOException e) {
							error(e);
							return;
						}
						
					} else {
						error(context.getString(R.string.mic_busy_message), 0, null);
						return;
					}
				}
			}
		}
		
		try {
			// The MP3 encoder still holds its last frames; they are written before the file is
			// closed. The output stream is closed before the encoders, and the AAC encoder writes
			// to workFilename itself.
			if (audioCodec == AudioCodecs.MP3) {
				byte[] lastFrames = new byte[7200];
				outputStream.write(lastFrames, 0, mp3Encoder.flush(lastFrames));
			}
			outputStream.close();
		} catch (IOException e) {
			error(e);
			return;
		}
		
		if (isDiscarded)
			changeState(State.DISCARD);
		else {
			// AAC needs an extra ffmpeg step, so it reports CONVERTING before SAVING.
			if (audioCodec == AudioCodecs.AAC)
				changeState(State.CONVERTING);
			else
				changeState(State.SAVING);
		}
		
		// Stop the encoder first (close streams)
		switch (audioCodec) {
			case AudioCodecs.AMR:
				try {
					amrEncoder.close();
				} catch (IOException e) {
					error(e);
					return;
				}
				break;
			case AudioCodecs.MP3:
				mp3Encoder.close();
				break;
			case AudioCodecs.AAC:
				aacEncoder.uninit();
				// If recording is discarded, no need to write file
				if (!isDiscarded) {
					// Conversion: aac to m4a (mp4 container)
					try {
						String destName = getOutputFile(tempFilename, "mp4");
						
						FfmpegController fc = new FfmpegController(context, null);
						
						StringBuilder stringBuilder = new StringBuilder();
						
						fc.convertToM4AAudio(workFilename, destName, sampleRate, channels, new ShellUtils.ShellCallback() {
							@Override
							public void shellOut(String shellLine) {
								stringBuilder.append(shellLine + "\r\n");
							}
							
							@Override
							public void processComplete(int exitValue) {}
						});
						
						// Replace the raw AAC work file with the converted one
						File file = new File(destName);
						// The converted MP4 replaces the raw AAC work file, so the later rename to
						// the final name acts on the container file.
						if(!file.renameTo(new File(workFilename))) {
							error(context.getString(R.string.error_message), 1, stringBuilder.toString());
							return;
						}
					} catch (Exception e) {
						error(e);
						return;
					}
					changeState(State.SAVING);
				}
				break;
			case AudioCodecs.PCM:
				// TOTAL file size minus 8 bytes (that include RIFFchunk and wavechunk)
				long totalFileSize = totalAudioLen + 36;
				
				// Bit rate in bytes
				long byteRate = channels * sampleRate * bitDepth / 8;
				// How many bytes for every sample (including data from all channels)
				int blockAlign = channels * bitDepth / 8;
				
				byte h[] = new byte[44];
				h[0] = 'R'; h[1] = 'I'; h[2] = 'F'; h[3] = 'F';
				h[4] = (byte) (totalFileSize & 0xff);
				// Bitshift bytes to right side and compare bitwise AND
				h[5] = (byte) ((totalFileSize >> 8) & 0xff);
				h[6] = (byte) ((totalFileSize >> 16) & 0xff);
				h[7] = (byte) ((totalFileSize >> 24) & 0xff);
				h[8] = 'W'; h[9] = 'A'; h[10] = 'V'; h[11] = 'E'; // wave chunk
				h[12] = 'f'; h[13] = 'm'; h[14] = 't'; h[15] = ' '; // fmt chunk
				
				// Size of the fmt chunk (16 bytes for PCM)
				h[16] = 16; h[17] = 0; h[18] = 0; h[19] = 0; // 4 bytes
				// Audio format (1 for PCM)
				h[20] = 1; h[21] = 0;
				// Number of channels
				h[22] = (byte) (channels & 0xff); h[23] = (byte) ((channels >> 8) & 0xff);
				// Sample rate
				h[24] = (byte) (sampleRate & 0xff);
				h[25] = (byte) ((sampleRate >> 8) & 0xff);
				h[26] = (byte) ((sampleRate >> 16) & 0xff);
				h[27] = (byte) ((sampleRate >> 24) & 0xff);
				// Byte Rate
				h[28] = (byte) (byteRate & 0xff);
				h[29] = (byte) ((byteRate >> 8) & 0xff);
				h[30] = (byte) ((byteRate >> 16) & 0xff);
				h[31] = (byte) ((byteRate >> 24) & 0xff);
				// Block Align and Bits Per Sample
				h[32] = (byte) (blockAlign & 0xff); h[33] = (byte) ((blockAlign >> 8) & 0xff);
				h[34] = (byte) (bitDepth & 0xff); h[35] = (byte) ((bitDepth >> 8) & 0xff);
				
				h[36] = 'd'; h[37] = 'a'; h[38] = 't'; h[39] = 'a'; // data chunk
				
				// Data chunk byte count
				h[40] = (byte) (totalAudioLen & 0xff);
				h[41] = (byte) ((totalAudioLen >> 8) & 0xff);
				h[42] = (byte) ((totalAudioLen >> 16) & 0xff);
				h[43] = (byte) ((totalAudioLen >> 24) & 0xff);
					
				// Writing the WAV Header to file
				try {
					// Opening in "rw" mode overwrites only the first 44 placeholder bytes and
					// leaves the audio data in place.
					RandomAccessFile rFile = new RandomAccessFile(workFilename,"rw");
					rFile.write(h);
					rFile.close();
				} catch (FileNotFoundException e) {
					error(e);
					return;
				} catch (IOException e) {
					error(e);
					return;
				}
				break;
		}
		
		// stop audio recording
		recorder.stop();
		recorder.release();
		recorder = null;
		recordingThread = null;		
		
		if (isDiscarded) {
			// Discarded: Just delete the file
			File file = new File(workFilename);
			file.delete();
			
			changeState(State.FINISH);
			
		} else {
			// Rename from temporarily file to actual filename
			File tempFile = new File(workFilename);
			// The final name uses the codec extension, so AAC recordings end as .m4a.
			workFilename = getOutputFile(fileName, AudioCodecs.getExtension(audioCodec));
			
			File destFile = new File(workFilename);
			if (!tempFile.renameTo(destFile)) {
				error(context.getString(R.string.error_message), 1, "Rename failed: " + workFilename);
				return;
			}
			
			// Add to database
			DatabaseHandler db = new DatabaseHandler(context);
			
			String filePath = destFile.getName();
			String duration = HelperUtils.formatDurationTime(getRecordTime() * 1000);
			long creationDate = System.currentTimeMillis();
			
			db.addRecording(filePath, duration, audioCodec, bitRate, sampleRate, bitDepth, creationDate, categoryId);
			
			// Increase recording count
			int recordCount = Integer.valueOf(db.readSetting("record_count", "0"));
			db.writeSetting("record_count", String.valueOf(recordCount + 1));
			
			db.close();
			
			// Count encoded MP3s for the trial version
			SharedPreferences sharedPren = PreferenceManager.getDefaultSharedPreferences(context);
			// Only MP3 recordings count against the trial limit, and only when is_pro_version is
			// not set.
			if (audioCodec == AudioCodecs.MP3 && !sharedPren.getBoolean("is_pro_version", false)) {
				TrialManager lm = new TrialManager(context);
				lm.init();
				lm.incNumOfEncodedMP3s();
			}
			
			// Dropbox upload 
			new DropboxHandler(context).upload();
			
			changeState(State.FINISH);
		}
	}
	
	private String getOutputFile(String filename, String ext) {
		return MainActivity.mainFolder + File.separator + filename + "." + ext;
	}
	
	private void changeState(State newState) {
		// Update current state
		recordingState = newState;
		
		Intent intent = new Intent("BackgroundServiceMessage");
		newState.attachTo(intent);
		
		LocalBroadcastManager.getInstance(context)
			.sendBroadcast(intent);
		
		// FINISH is also broadcast app-wide in addition to the local broadcast.
		if (newState == State.FINISH) {
			Intent finishIntent = new Intent("com.dornefen.recorder.finish");
			context.sendBroadcast(finishIntent);
		}
	}
	
	/**
	 * Sets ERROR without going through changeState, so no FINISH broadcast is sent after a
	 * failure.
	 */
	private void error(String msg, int type, String error) {
		// The recorder does not exist yet when the temp file cannot be created, and is already
		// released when the final rename fails.
		if (recorder != null) {
			recorder.stop();
			recorder.release();
		}
		
		// Update current state
		recordingState = State.ERROR;
		
		Intent intent = new Intent("BackgroundServiceMessage")
			.putExtra("error_text", msg)
			.putExtra("error_type", type)
			.putExtra("report_msg", error);
		recordingState.attachTo(intent);
		
		LocalBroadcastManager.getInstance(context)
			.sendBroadcast(intent);
	}
	
	private void error(Exception e) {
		this.error(context.getString(R.string.error_message), 1, Log.getStackTraceString(e));
	}
}
