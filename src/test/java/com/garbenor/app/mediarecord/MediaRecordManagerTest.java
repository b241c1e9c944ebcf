package com.garbenor.app.mediarecord;

import static com.garbenor.app.OtherUser.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.garbenor.app.ChatApplication;
import com.garbenor.app.VoicePlayManager;
import com.garbenor.parse.AmrCodingTestRunner;
import com.garbenor.parse.AmrParse;

import java.io.File;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowAudioRecord;

@RunWith(AmrCodingTestRunner.class)
public class MediaRecordManagerTest {

	/**
	 * One second of sound at 8000 Hz.
	 */
	private static final int SAMPLES_SPOKEN = 8000;

	private MediaRecordManager mMediaRecordManager;
	private final AtomicBoolean mStarted = new AtomicBoolean();
	private final AtomicBoolean mStoped = new AtomicBoolean();
	private final AtomicInteger mSamplesRead = new AtomicInteger();
	private long mTimeFirstRead;

	/**
	 * A microphone in real time: each read gets the samples due since the first read, 8 per ms, up
	 * to SAMPLES_SPOKEN; after that the speaker is silent and nothing more comes.
	 */
	private final ShadowAudioRecord.AudioRecordSource mSource = new ShadowAudioRecord.AudioRecordSource() {
		@Override
		public int readInShortArray(short[] audioData, int offsetInShorts, int sizeInShorts, boolean isBlocking) {
			try {
				Thread.sleep(5);
			} catch (InterruptedException e) {
			}
			long lNow = System.currentTimeMillis();
			if (mTimeFirstRead == 0) {
				mTimeFirstRead = lNow;
			}
			int nDue = (int) Math.min(SAMPLES_SPOKEN, (lNow - mTimeFirstRead) * 8);
			int nRead = Math.min(sizeInShorts, nDue - mSamplesRead.get());
			for (int i = 0; i < nRead; i++) {
				audioData[offsetInShorts + i] = (short) (8000 * Math.sin((mSamplesRead.get() + i) * 2 * Math.PI * 440 / 8000));
			}
			mSamplesRead.addAndGet(nRead);
			return nRead;
		}
	};

	private final MediaRecordManager.OnMediaRecordListener mListener = new MediaRecordManager.OnMediaRecordListener() {
		@Override
		public void onStarted(boolean success) {
			mStarted.set(success);
		}

		@Override
		public void onStoped() {
			mStoped.set(true);
		}

		@Override
		public void onInterrupted() {
		}

		@Override
		public void onExceedMaxTime() {
		}
	};

	@Before
	public void setUp() {
		ShadowAudioRecord.setSource(mSource);
		// As ChatApplication.startSystem does for its Openables.
		VoicePlayManager.getInstance().open(ChatApplication.getInstance());
		mMediaRecordManager = MediaRecordManager.getInstance();
		// The singleton keeps the output path of the first test's storage directory.
		new File(mMediaRecordManager.getOutputCachePath()).getParentFile().mkdirs();
		mMediaRecordManager.open();
		mMediaRecordManager.setOnMediaRecordListener(mListener);
	}

	@After
	public void tearDown() {
		mMediaRecordManager.close();
		ShadowAudioRecord.clearSource();
	}

	@Test
	public void recordingGivesAmrFileOfTheSpokenDuration() throws Exception {
		mMediaRecordManager.requestRecord();
		await(mStarted::get);
		for (int i = 0; i < 500 && mSamplesRead.get() < SAMPLES_SPOKEN; i++) {
			Thread.sleep(10);
		}

		assertEquals(0, mMediaRecordManager.stopRecord());
		await(mStoped::get);

		String strPath = mMediaRecordManager.getOutputCachePath();
		assertTrue(AmrParse.isAmrFile(strPath));
		assertEquals(SAMPLES_SPOKEN / 8, AmrParse.parseDuration(strPath));
	}

	@Test
	public void recordingShorterThanMinimumIsRefused() throws Exception {
		mMediaRecordManager.requestRecord();
		await(mStarted::get);

		assertEquals(-1, mMediaRecordManager.stopRecord());
		await(mStoped::get);
	}

	// A screen left while recording (close), or a release before a start that then fails, leaves
	// the recorder free for the next request.
	@Test
	public void recorderIsFreeAfterCloseWhileRecordingAndAfterAFailedStart() throws Exception {
		mMediaRecordManager.requestRecord();
		await(mStarted::get);
		mMediaRecordManager.close();
		mMediaRecordManager.open();
		mMediaRecordManager.setOnMediaRecordListener(mListener);
		recordOnceMore();

		// The encoder cannot open the output (a folder is in its place), so the start fails.
		File output = new File(mMediaRecordManager.getOutputCachePath());
		assertTrue(output.delete() && output.mkdir());
		mMediaRecordManager.requestRecord();
		mMediaRecordManager.stopRecord();
		Thread.sleep(500);
		assertTrue(output.delete());
		recordOnceMore();
	}

	// The MediaRecorder variant too frees its recorder when closed while recording.
	@Test
	public void mediaRecorderVariantIsFreeAfterCloseWhileRecording() throws Exception {
		MediaRecordManager manager = new MediaRecordManagerImpl();
		for (int i = 0; i < 2; i++) {
			manager.open();
			manager.setOnMediaRecordListener(mListener);
			mStarted.set(false);
			manager.requestRecord();
			await(mStarted::get);
			manager.close();
		}
	}

	/** Once the worker has reported the end of the last run, records again. */
	private void recordOnceMore() throws InterruptedException {
		Thread.sleep(500);
		await(() -> true);
		mStarted.set(false);
		mStoped.set(false);
		mMediaRecordManager.requestRecord();
		await(mStarted::get);
		mMediaRecordManager.stopRecord();
		await(mStoped::get);
	}
}
