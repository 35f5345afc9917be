/*
 * Plays answer phrases through the BASS audio library. Each phrase opens as a decode-only stream.
 * A mono push stream pulls that data through a callback at 1.5 times the source rate, so playback
 * is faster and higher in pitch. While a listener is set, the callback reports an average
 * amplitude for each block. A separate "oi" sample is loaded at construction and can be played
 * over whatever is sounding. Only one phrase plays at a time, because playBass ignores requests
 * while the previous stream is still playing.
 */
package com.caltavia.androidmagicball.utilities;

import android.content.Context;

import com.caltavia.androidmagicball.R;
import com.caltavia.androidmagicball.model.PhraseData;
import com.un4seen.bass.BASS;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;

public class PhrasePlayer {
	private AmplifyListener listener;
	/**
	 * Zero means no phrase stream; the callback resets it to zero when the data runs out.
	 */
	private int lastPlaingStream = 0;
	private int oiAudioDataSourceSample;

	public PhrasePlayer(Context ctx) {
		prepareOiDataSource(ctx);
	}

	/**
	 * synchronized makes the check-then-start sequence atomic among callers of this method.
	 */
	public synchronized void playBass(Context context, PhraseData phraseData) {
		if (isInSaingState()) {
			return;
		}

		final BassAudioDatSource newDataSrc = new BassAudioDatSource(context, phraseData);
		// The frequency stays 0 when BASS could not report channel info for the phrase, so nothing
		// is played.
		if (newDataSrc.getFrequency() == 0) {
			// Phrase sound not loaded
			return;
		}

		// The stream rate is the boosted rate from getFrequency, e.g. 44100 Hz source data is
		// played at 66150 Hz. AUTOFREE lets BASS release the stream once it ends.
		lastPlaingStream = BASS.BASS_StreamCreate(newDataSrc.getFrequency(), 1, BASS.BASS_STREAM_AUTOFREE, new BASS.STREAMPROC() {
			@Override
			public int STREAMPROC(int handle, ByteBuffer buffer, int length, Object user) {
				int bytesRead = -1;
				try {
					// An IOException leaves bytesRead at -1, which ends the stream like a normal
					// end of data.
					bytesRead = newDataSrc.read(buffer, length);
				} catch (IOException e) {
					e.printStackTrace();
				}

				if (bytesRead == -1) {
					// Clearing the handle lets isInSaingState turn false, so the next playBass
					// call can start.
					lastPlaingStream = 0;
					return BASS.BASS_STREAMPROC_END;
				}

				if (listener != null) {
					// Reinterprets the buffer as 16-bit little-endian samples. Only the first
					// bytesRead/2 values are averaged; e.g. 2048 bytes read gives 1024 samples.
					short[] temp = new short[buffer.capacity() / 2];
					ByteBuffer bb = buffer.order(ByteOrder.LITTLE_ENDIAN);
					ShortBuffer sb = bb.asShortBuffer();
					sb.get(temp);

					if (newDataSrc.needAmplifyAnalizing()) {
						listener.onAmplifyDataReady(calcAmplify(temp, bytesRead / 2));
					}
				}

				return bytesRead;
			}
		}, null);

		// Turns off BASS playback buffering, so the callback is asked for data as it is played and
		// amplitude reports stay in step with the sound.
		BASS.BASS_ChannelSetAttribute(lastPlaingStream, BASS.BASS_ATTRIB_NOBUFFER, 1.0f);
		BASS.BASS_ChannelPlay(lastPlaingStream, false);
	}

	/**
	 * Returns the mean absolute sample scaled by Short.MAX_VALUE. For example, samples 16384 and
	 * -16384 give 32768/2/32767 ≈ 0.5. An empty block returns 0 to avoid dividing by zero.
	 */
	private float calcAmplify(short[] buffer, int len) {
		if (len == 0) return 0.0f;

		int sum = 0;
		for (int i = 0; i < len; ++i) {
			sum += Math.abs(buffer[i]);
		}
		return (float) sum / len / Short.MAX_VALUE;
	}

	public boolean isInSaingState() {
		// Any state other than actively playing, such as stalled or stopped, counts as not
		// playing.
		return lastPlaingStream != 0 && BASS.BASS_ChannelIsActive(lastPlaingStream) == BASS.BASS_ACTIVE_PLAYING;
	}

	public void freeResources() {
		BASS.BASS_SampleFree(oiAudioDataSourceSample);
	}

	public void setListener(AmplifyListener listener) {
		this.listener = listener;
	}

	private void prepareOiDataSource(Context context) {
		ByteBuffer buffer;
		try {
			// Loads the whole "oi" resource into memory and creates a BASS sample from it, using
			// the buffer capacity as its length.
			buffer = FileUtility.readRawToByteBuffer(context, R.raw.oi);
			// up to 5 simultaneous playbacks
			oiAudioDataSourceSample = BASS.BASS_SampleLoad(buffer, 0, buffer.capacity(), 5, 0);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public void playOiSnd() {
		// Takes a channel from the loaded sample on each call, so repeated calls can overlap up to
		// the sample's channel limit.
		BASS.BASS_ChannelPlay(BASS.BASS_SampleGetChannel(oiAudioDataSourceSample, false), true);
	}

	/**
	 * read returns the number of bytes written or -1 at the end. getFrequency returns 0 when the
	 * source is unusable.
	 */
	public interface AudioStream {
		int read(ByteBuffer buffer, int size) throws IOException;

		int getFrequency();

		boolean needAmplifyAnalizing();
	}

	public interface AmplifyListener {
		void onAmplifyDataReady(float maxAmplitude);
	}

	public class BassAudioDatSource implements AudioStream {
		public int channel;
		private BASS.BASS_CHANNELINFO chn_info;

		public BassAudioDatSource(Context context, PhraseData phraseData) {
			if (phraseData.isFileInAssets()) {
				new BASS.Asset(context.getAssets(), phraseData.getAssetsFileName());
				ByteBuffer buffer;
				try {
					// Builds the raw resource name by stripping the extension, e.g. "manamana.mp3"
					// becomes "manamana". It then decodes the file from memory.
					buffer = FileUtility.readRawToByteBuffer(context, context.getResources().getIdentifier(phraseData.getAssetsFileName().replaceFirst("\\.[^.]*$", ""), "raw", context.getPackageName()));// Load audio file into buffer
					channel = BASS.BASS_StreamCreateFile(buffer, 0, buffer.capacity(), BASS.BASS_STREAM_DECODE);
				} catch (IOException e) {
					e.printStackTrace();
				}
			} else {
				// A length of 0 tells BASS to use the whole file at that path.
				channel = BASS.BASS_StreamCreateFile(phraseData.file, 0, 0, BASS.BASS_STREAM_DECODE);
			}

			chn_info = new BASS.BASS_CHANNELINFO();
			BASS.BASS_ChannelGetInfo(channel, chn_info);
		}

		public int read(ByteBuffer buffer, int size) throws IOException {
			int ret = BASS.BASS_ChannelGetData(channel, buffer, size);
			// Frees the decode stream once its data ends. The playing stream is released
			// separately through AUTOFREE.
			if (ret == -1) BASS.BASS_StreamFree(channel);
			return ret;
		}

		public int getFrequency() {
			// Returns the source rate plus half, e.g. 44100 gives 44100 + 22050 = 66150.
			return chn_info.freq + (int) (chn_info.freq * 0.5);// Play 50% faster
		}

		/**
		 * Always true, so every block is analysed whenever a listener is set.
		 */
		public boolean needAmplifyAnalizing() {return true;}
	}
}
