/*
 * Builds the audio of a performance from logged pad events rather than from captured sound. While
 * recording, addPadEvent and endPadEvent log each pad's name, start, end and pitch, and
 * stopRecording bumps a stored track number. finishRecording then reads each event's sample as
 * 44.1 kHz 16-bit stereo PCM, resamples it for pitch, places it at its offset from recordStart,
 * mixes it into the shared samples array, normalises the peak and writes raw little-endian PCM to
 * temp.pcm. saveWav must come after that: it prefixes a 44-byte WAV header, writes the named .wav
 * and resets the events, mix and temp file for the next take.
 */
package com.dravenex.dubstepdrumpadsguru.main;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.dravenex.dubstepdrumpadsguru.util.AppUtils;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;
import java.nio.channels.FileChannel;
import java.util.ArrayList;

import playback.PadPlayback;

public class TrackRecorder {
	
	/**
	 * The interleaved stereo mix of all events so far, indexed in shorts from recordStart. It is
	 * null until the first event is mixed and is reset by saveWav.
	 */
	private short[] samples;
	private long recordStart, stopTime;
	private int trackNumber;
	private boolean recording = false;
	private final int channels = 2;
	private int sampleRate = 44100;
	private final int audioFormat = 1;
	ArrayList<PadPlayback> padEvents = new ArrayList<PadPlayback>();
	private boolean fromFileSystem = false;
	/**
	 * Each event is scaled by this before being added, which leaves headroom for overlaps.
	 * finishRecording's normalisation then brings the peak back to full scale.
	 */
	private double mixGain = 0.42;
	private Context context;
	private String folderPath = "";
	private SharedPreferences preferences;
	
	public TrackRecorder(Context context) {
		this.context = context;
		preferences = PreferenceManager.getDefaultSharedPreferences(context);
		folderPath = AppUtils.getRecordsFolderPath(context);
	}

	/** WRITES A HEADER ONTO THE FILE **/
	private void writeWavHeader(FileOutputStream out, long totalAudioLen, 
            long totalDataLen, long longSampleRate, int channels, long byteRate) throws IOException {
	    // Every multi-byte field is little-endian, low byte first. Block align (4) and bit depth
	    // (16) are fixed, and only the channel count, rate and sizes come from the arguments. For
	    // example, 176400 data bytes give a data size of 176400 and a RIFF size of 176436. Lengths
	    // are written as 32 bits, so any higher bits are dropped.
	    byte[] header = new byte[44];
	  
	    header[0] = 'R'; 
	    header[1] = 'I';
	    header[2] = 'F';
	    header[3] = 'F';
	    header[4] = (byte)(totalDataLen & 0xff);
	    header[5] = (byte)((totalDataLen >> 8) & 0xff);
	    header[6] = (byte)((totalDataLen >> 16) & 0xff);
	    header[7] = (byte)((totalDataLen >> 24) & 0xff);
	    header[8] = 'W'; 
	    header[9] = 'A';
	    header[10] = 'V';
	    header[11] = 'E';
	    header[12] = 'f';
	    header[13] = 'm';
	    header[14] = 't';
	    header[15] = ' ';
	    header[16] = 16; 
	    header[17] = 0;
	    header[18] = 0;
	    header[19] = 0;
	    // Format code 1 means uncompressed PCM.
	    header[20] = audioFormat;
	    header[21] = 0;
	    header[22] = (byte) channels;
	    header[23] = 0;
	    header[24] = (byte)(longSampleRate & 0xff);
	    header[25] = (byte)((longSampleRate >> 8) & 0xff);
	    header[26] = (byte)((longSampleRate >> 16) & 0xff);
	    header[27] = (byte)((longSampleRate >> 24) & 0xff);
	    header[28] = (byte)(byteRate & 0xff);
	    header[29] = (byte)((byteRate >> 8) & 0xff);
	    header[30] = (byte)((byteRate >> 16) & 0xff);
	    header[31] = (byte)((byteRate >> 24) & 0xff);
	    header[32] = (byte)(2 * 16 / 8); 
	    header[33] = 0;
	    header[34] = 16;
	    header[35] = 0;
	    header[36] = 'd';
	    header[37] = 'a';
	    header[38] = 't';
	    header[39] = 'a';
	    header[40] = (byte)(totalAudioLen & 0xff);
	    header[41] = (byte)((totalAudioLen >> 8) & 0xff);
	    header[42] = (byte)((totalAudioLen >> 16) & 0xff);
	    header[43] = (byte)((totalAudioLen >> 24) & 0xff);
	    out.write(header, 0, 44);
	}
	
	private int millisToSamples(long millis) {
		// A count of shorts: seconds × 44100 × 2 interleaved channels. For
		// example, 500 ms gives 22050 × 2 = 44100 values.
		return (int)(Math.round((millis / 1000.0) * 44100.0) * 2);
	}
	
	/**
	 * Reads one event's sample, cuts it to the held length, resamples it for pitch, fades its tail
	 * and adds it into samples at the event's offset. Read and decode errors are printed and the
	 * event is left out of the mix. Only closing the stream can throw to the caller.
	 */
	public void mixSample(String filePath, long startTime, long endTime, float pitch) throws IOException {
		InputStream inputStream;
		// Paths name files on disk when fromFileSystem is set, and entries in the app's assets
		// otherwise.
		if (fromFileSystem) {
			File file = new File(filePath);
			inputStream = new FileInputStream(file);
		} else {
			inputStream = context.getApplicationContext().getAssets().open(filePath);
		}
		BufferedInputStream bufferedInputStream = new BufferedInputStream(inputStream);
		ByteArrayOutputStream audioBuffer = new ByteArrayOutputStream();
		byte[] chunkBuffer = new byte[8192];
		try {
			// The skip is applied to the raw stream before the buffered wrapper has read anything,
			// so the header bytes never reach audioBuffer.
			inputStream.skip(44);   // Skip the WAV header (44 byte conventional length)
			for (int readBytesCount = 0; (readBytesCount = bufferedInputStream.read(chunkBuffer)) != -1;) {
				audioBuffer.write(chunkBuffer, 0, readBytesCount);
			}
			
			/** If endTime isn't specified, use the end of the buffer, 
			otherwise cut the buffer at the right length **/
			int sampleLength = endTime != 0 ? Math.round(millisToSamples(endTime - startTime) * pitch) : audioBuffer.size() / 2; // 2 is the number of bytes in a sample
			
		    /** Change array of bytes to array of shorts **/
			ByteBuffer byteBuffer = ByteBuffer.wrap(audioBuffer.toByteArray(), 0, (Math.min(sampleLength * 2, audioBuffer.size())));
		    // sampleLength counts shorts. A timed event takes its duration's worth scaled by
		    // pitch, because a faster rate uses up more source: 500 ms at pitch 1.2 is 44100 × 1.2
		    // = 52920 shorts, or 105840 bytes, capped by the bytes actually read.
		    byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
		    ShortBuffer shortBuffer = byteBuffer.asShortBuffer(); 
		    // An odd count would split a left/right pair, so one short is dropped to keep the
		    // channels interleaved.
		    short[] sampleBuffer = new short[shortBuffer.capacity() % 2 == 1 ? shortBuffer.capacity() - 1 : shortBuffer.capacity()];
		    shortBuffer.get(sampleBuffer, 0, sampleBuffer.length);
	        
		    /** Handle pitch change by compressing or stretching the sample buffer **/
	        short[] pitchedSampleBuffer = new short[Math.round(sampleBuffer.length / pitch)];
	        // This is nearest-neighbour resampling. The output length is the input length divided
	        // by pitch, and each output pair at i takes the source pair at round(i × pitch),
	        // pushed up to an even index and capped at the last pair. At pitch 1.5, output 2 reads
	        // source 3 → 4 and output 4 reads source 6, so the sound plays faster and higher;
	        // below 1, pairs repeat.
	        int maxIndex = pitchedSampleBuffer.length - 2;
	        for (int i = 0; i < maxIndex; i+=2) {
	        	int finalIndex = Math.min(sampleBuffer.length - 2, Math.round(i * pitch));
	        	finalIndex = finalIndex % 2 == 1 ? finalIndex + 1 : finalIndex;
	        	pitchedSampleBuffer[i] = sampleBuffer[finalIndex];
	        	pitchedSampleBuffer[i+1] = sampleBuffer[finalIndex + 1];
	        }
	        
	        /** Apply a fadeout to the last percent of the sample **/
	        int fadeStart = (pitchedSampleBuffer.length / 100) * 99;
	        // fadeStart uses integer division, so 44100 shorts give 441 × 99 = 43659 and the last
	        // 441 values fade. A buffer under 100 shorts fades from index 0.
	        for (int i = fadeStart; i < pitchedSampleBuffer.length; i++) {
	        	// The gain falls in a straight line from 1 at fadeStart to 0 at the end.
	        	double fadeValue = (double) (pitchedSampleBuffer.length - i) / (pitchedSampleBuffer.length - fadeStart);
	        	pitchedSampleBuffer[i] = (short) Math.round(pitchedSampleBuffer[i] * fadeValue);
	        }
	        
	        // The first event becomes the base mix. It is cut, scaled by mixGain and shifted right
	        // by its offset.
	        if (samples == null) {
	        	// The offset in shorts from the start of recording; an event 2 s in lands at
	        	// 176400.
	        	int position = millisToSamples(startTime - recordStart);
	        	// Everything past the held time is silenced. The cut is counted in output samples,
	        	// so pitch does not change how long the event sounds: a 500 ms press zeroes from
	        	// index 44100 on.
	        	if (endTime != 0) {
	        		int maxEndSample = millisToSamples(endTime - startTime);
	        		for (int i = maxEndSample; i < pitchedSampleBuffer.length; i++) {
	        			pitchedSampleBuffer[i] = 0;
	        		}
	        	}
	        	samples = pitchedSampleBuffer;
	        	// New arrays start zeroed, so the first position values are the silence before the
	        	// event.
	        	short[] postBuffer = new short[position + pitchedSampleBuffer.length];
	        	for (int i = 0; i < samples.length; i++) {
	        		samples[i] = (short)Math.round(pitchedSampleBuffer[i] * mixGain);
	        	}
	        	for (int i = 0; i < position; i++) {
	        		postBuffer[i] = 0;
	        	}
	        	for(int i = position; i < postBuffer.length; i++) {
	        		postBuffer[i] = samples[i - position];
	        	}
	        	samples = postBuffer;
	        } else {
	        	int position = millisToSamples(startTime - recordStart);
	        	if (endTime != 0) {
	        		int maxEndSample = millisToSamples(endTime - startTime);
	        		for (int i = maxEndSample; i < pitchedSampleBuffer.length; i++) {
	        			pitchedSampleBuffer[i] = 0;
	        		}
	        	}
	        	// Later events get the same padding but stay unscaled, because mixBuffers applies
	        	// mixGain once while adding them.
	        	short[] postBuffer = new short[position + pitchedSampleBuffer.length];
	        	for (int i = 0; i < position; i++) {
	        		postBuffer[i] = 0;
	        	}
	        	for(int i = position; i < postBuffer.length; i++) {
	        		postBuffer[i] = pitchedSampleBuffer[i - position];
	        	}
	        	// mixBuffers returns either the same array changed in place or a longer copy when
	        	// this event ends past the current mix.
	        	samples = mixBuffers(samples, postBuffer, position, pitchedSampleBuffer.length);
	        }
		} catch(Exception e) {
			e.printStackTrace();
		} finally {
			bufferedInputStream.close();
		}
	}
	
	public void addPadEvent(Pad pad, long startTime) {
		// The end time comes from pad.playback, which is 0 unless an endPadEvent found no event to
		// close. A 0 stays open until endPadEvent closes it.
		padEvents.add(new PadPlayback(pad.padName, startTime, pad.playback.getEndTime(), pad.pitch));
	}
	
	/**
	 * Closes the newest logged event with this pad's name, scanning from the end so repeated
	 * presses close only the latest. The time is parked on pad.playback first and cleared once an
	 * event takes it. With no match it stays there and becomes the end of this pad's next
	 * addPadEvent.
	 */
	public void endPadEvent(Pad pad, long stopTime) {
		pad.playback.setEndTime(stopTime);
		for (int i = padEvents.size() - 1; i >= 0; i--) {
			if (padEvents.get(i).getPadName().equals(pad.padName)) {
				padEvents.get(i).setEndTime(stopTime);
				pad.playback.setEndTime(0);
				return;
			}
		}
	}
	
	/**
	 * Must run after finishRecording has written temp.pcm. A custom name is used as given;
	 * otherwise the file gets a fixed prefix plus the track number from the last stopRecording.
	 * Events and the mix are cleared and temp.pcm is deleted even when the copy fails.
	 */
	public void saveWav(String nameWithoutExtension, boolean customName) {
		
		File file = new File(folderPath + "/temp.pcm");
	    File wavFile;
		if (customName) {
			wavFile = new File(folderPath + "/" + nameWithoutExtension + ".wav");
		} else {
			wavFile = new File(folderPath + "/DUBSTEP DRUM PADS GURU - " + nameWithoutExtension + " " + trackNumber + ".wav");
		}
		
	    long pcmAudioByteCount = 0;
	    long wavFileSize = 0;
	    
	    sampleRate = 44100;
	    // The byte rate is 44100 frames × 2 channels × 2 bytes = 176400 per second.
	    long rate = 44100 * 16 * 2 / 8;

	    byte[] data = new byte[16000];
	    int read = 0;
	    
	    try (FileInputStream in = new FileInputStream(file);
	         FileOutputStream out = new FileOutputStream(wavFile)) {
	        pcmAudioByteCount = in.getChannel().size();
	        // The RIFF size counts everything after its own 8 bytes, which is the remaining 36
	        // header bytes plus the data.
	        wavFileSize = pcmAudioByteCount + 36;
	        writeWavHeader(out, pcmAudioByteCount, wavFileSize, sampleRate, channels, rate);
	        while ((read = in.read(data)) != -1) {
	            out.write(data, 0, read);
	        }
	    } catch (FileNotFoundException e) {
	        e.printStackTrace();
	    } catch (IOException e) {
	        e.printStackTrace();
	    }
	    
	    padEvents.clear();
	    samples = null;
	    file.delete();
	}
	
	public boolean isRecording() {
		return recording;
	}
	
	/**
	 * Adds buffer2 × mixGain into buffer1 from startIndex for numSamples positions, clipping each
	 * sum. Both arrays share one index, so buffer2 must already be offset to match. When buffer2
	 * is longer, buffer1 is first copied into a zero-padded array of buffer2's length, and that
	 * copy is mixed and returned.
	 */
	public short[] mixBuffers(short[] buffer1, short[] buffer2, int startIndex, int numSamples) {
		
		int length = Math.max(buffer1.length, buffer2.length);
		short[] mix = new short[length];
		// When buffer1 is at least as long, the existing array is changed in place and returned.
		if (buffer1.length >= buffer2.length) {
			for (int i = startIndex; i < startIndex + numSamples; i++) {
				buffer1[i] = clip(Math.round(buffer1[i] + buffer2[i] * mixGain));
			}
			mix = buffer1;
		} else {
			int diff = mix.length - buffer1.length;
			if (diff > 0) {
				short[] arrayFill = new short[diff];
				for (int i = 0; i < arrayFill.length; i++) {
					arrayFill[i] = 0;
				}
				System.arraycopy(buffer1, 0, mix, 0, 
	        			buffer1.length);
				System.arraycopy(arrayFill, 0, mix, buffer1.length, 
        			arrayFill.length);
				for (int i = startIndex; i < startIndex + numSamples - 1; i++) {
					mix[i] = clip(Math.round(mix[i] + buffer2[i] * mixGain));
				}
			} else {
				AppUtils.log("Yes Negative");
			}
		}
		return mix;
	}

	/** Keeps a mixed value within ±32767, so loud overlaps clip instead of wrapping. */
	private static short clip(long value) {
		return (short) Math.max(-Short.MAX_VALUE, Math.min(Short.MAX_VALUE, value));
	}

	public void setFromFileSystem(boolean fromFileSystem) {
		this.fromFileSystem = fromFileSystem;
	}

	/**
	 * Event offsets are measured from this wall-clock time, so pad event times must come from
	 * System.currentTimeMillis as well.
	 */
	public void startRecording() {
		recordStart = System.currentTimeMillis();
		recording = true;
	}
	
	public void stopRecording() {
		stopTime = System.currentTimeMillis();
		recording = false;
		// The number is bumped and stored on every stop, whether or not anything is saved
		// afterwards.
		trackNumber = preferences.getInt("trackNumber", 0) + 1;
		preferences.edit().putInt("trackNumber", trackNumber).apply();
	}
	
	/**
	 * Mixes every logged event in order, normalises the result and writes raw PCM to temp.pcm for
	 * saveWav. Returns false when nothing was mixed or the write failed.
	 */
	public boolean finishRecording(FileOutputStream fOut) {
		boolean success = true;
		// An event that throws is skipped and the remaining events are still mixed.
		for (int i = 0; i < padEvents.size(); i++) {
			try {
				mixSample(padEvents.get(i).getPadName(), 
						padEvents.get(i).getStartTime(), 
						padEvents.get(i).getEndTime(),
						padEvents.get(i).getPitch());
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		// Nothing was mixed, so there is no take to write; the recorder is reset for the next one.
		if (samples == null) {
			padEvents.clear();
			return false;
		}
		// audioData is the same array as samples, so the normalised values below are the ones
		// written out.
		short[] audioData = samples;
		
		// The peak absolute value is used for normalising. Starting at 1 leaves a silent take as
		// it is instead of dividing by 0.
		short largest = 1;
		for (int i = 0; i < samples.length; i++) {
			largest = (short) Math.max(largest, Math.abs(samples[i]));
		}
		// The loudest value is scaled to 32767. With a peak of 16000, the value 8000 becomes 8000
		// × 32767 / 16000 = 16383 in integer arithmetic.
		for (int i = 0; i < samples.length; i++) {
			samples[i] = (short) Math.round((samples[i] * 32767 / largest));
		}
		
		// The stream passed in is replaced by one on temp.pcm, the file saveWav reads.
		File file = new File(folderPath + "/temp.pcm");
	    try {
			fOut = new FileOutputStream(file);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}

		// Two little-endian bytes per short, as WAV expects. Filling through the short view leaves
		// byteBuffer's own position at 0, so the whole buffer is written.
		ByteBuffer byteBuffer = ByteBuffer.allocate(audioData.length * 2);
		byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
		ShortBuffer shortBuffer = byteBuffer.asShortBuffer();
		shortBuffer.put(audioData);

		try {
			FileChannel outChannel = fOut.getChannel();
			outChannel.write(byteBuffer);
			outChannel.close();
		} catch (Exception e) {
			success = false;
		}
		return success;
	}
}
