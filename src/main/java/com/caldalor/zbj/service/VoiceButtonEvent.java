package com.caldalor.zbj.service;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.caldalor.zbj.R;

import org.apache.commons.lang3.StringUtils;

public class VoiceButtonEvent {
	private float downY;

	private RecordStrategy mAudioRecorder;
	private Context mContext;
	private View view;
	private static final int RECORD_OFF = 0;
	private static final int RECORD_ON = 1;
	/**
	 * The timing thread loops while this stays RECORD_ON; a release sets it to RECORD_OFF, which
	 * ends that loop.
	 */
	private int recordState = RECORD_OFF;
	private float recordTime = 0.0f;
	private double voiceValue = 0.0;

	/**
	 * In seconds. recordTime gains 0.1 per 100 ms tick, so about 10 ticks are needed to keep a
	 * recording.
	 */
	private static final int MIN_RECORD_TIME = 1; // 最小录音时间

	public interface RecordListener {
		public void recordEnd(String path);
	}

	private RecordListener listener;

	private MediaPlayer mPlayer;

	private Thread mRecordThread;

	/**
	 * Amplitude errors are swallowed, so the timer keeps counting even if sampling fails.
	 */
	private Runnable recordThread = new Runnable() {

		@Override
		public void run() {
			recordTime = 0.0f;
			while (recordState == RECORD_ON) {
				try {
					Thread.sleep(100);
					recordTime += 0.1;
					try {
						voiceValue = mAudioRecorder.getAmplitude();
					} catch (Exception e) {
					}
					// Each tick only signals the handler; the button image is changed on the
					// thread that owns the handler.
					recordHandler.sendEmptyMessage(1);
					Log.e("正在录音", "voiceValue" + voiceValue);
				} catch (Exception e) {
					e.printStackTrace();
					Log.e("recordThread", "recordThread InterruptedException异常");
				}
			}
		}
	};

	public void setAudioRecord(RecordStrategy record, Context context, View view) {
		TextView titleText = (TextView) view.findViewById(R.id.title_text);
		this.mAudioRecorder = record;
		this.mContext = context;
		this.view = view;
		// A player is created here so that the stop method's null check passes before any playback
		// has run.
		mPlayer = new MediaPlayer();
	}

	public void setRecordListener(RecordListener listener) {
		this.listener = listener;
	}

	private void showWarnToast(String toast) {
		Toast.makeText(mContext, toast, Toast.LENGTH_SHORT).show();
	}

	private void callRecordTimeThread() {
		mRecordThread = new Thread(recordThread);
		mRecordThread.start();
	}

	/**
	 * A Handler made without a Looper binds to the thread that creates this object, so
	 * setDialogImage runs there and not on the recording thread.
	 */
	private Handler recordHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			setDialogImage();
		}
	};

	private Handler returnTosayHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			LinearLayout voice_lay = (LinearLayout) view.findViewById(R.id.voice_lay);
			TextView btnControlView = (TextView) view.findViewById(R.id.btn_control);
			btnControlView.setBackgroundResource(R.mipmap.press_say);
		}
	};

	/**
	 * 麦克风动态效果
	 */
	private void setDialogImage() {
		TextView btnControlView = (TextView) view.findViewById(R.id.btn_control);

		// For example, a value of 1500 picks voice5. Values exactly on a boundary such as 600 or
		// 1000, or 3000 and above, match no branch and leave the image unchanged.
		if (voiceValue < 600.0) {
			btnControlView.setBackgroundResource(R.drawable.voice1);
		} else if (voiceValue > 600.0 && voiceValue < 1000) {
			btnControlView.setBackgroundResource(R.drawable.voice2);
		} else if (voiceValue > 1000.0 && voiceValue < 1200) {
			btnControlView.setBackgroundResource(R.drawable.voice3);
		} else if (voiceValue > 1200.0 && voiceValue < 1400) {
			btnControlView.setBackgroundResource(R.drawable.voice4);
		} else if (voiceValue > 1400.0 && voiceValue < 1600) {
			btnControlView.setBackgroundResource(R.drawable.voice5);
		} else if (voiceValue > 1600.0 && voiceValue < 1800) {
			btnControlView.setBackgroundResource(R.drawable.voice6);
		} else if (voiceValue > 1800.0 && voiceValue < 2000) {
			btnControlView.setBackgroundResource(R.drawable.voice7);
		} else if (voiceValue > 2000.0 && voiceValue < 3000) {
			btnControlView.setBackgroundResource(R.drawable.voice8);
		}
	}

	// 触摸事件
	public boolean onTouchEvent(MotionEvent event) {
		LinearLayout voice_lay = (LinearLayout) view.findViewById(R.id.voice_lay);
		TextView btnControlView = (TextView) view.findViewById(R.id.btn_control);
		switch (event.getAction()) {
			case MotionEvent.ACTION_UP:
				Log.i("取消提示", "松开按钮提示！");
				Log.i("是否正在录音", "recordState==" + recordState);

				//当前是否在录音状态中
				if (recordState == RECORD_ON) {
					recordState = RECORD_OFF;
					mAudioRecorder.stop();
					// Resetting the level means the next recording starts from the quietest image.
					voiceValue = 0.0;
					// For example, a release after five ticks gives a recordTime near 0.5, which
					// is under 1, so the file is deleted.
					if (recordTime < MIN_RECORD_TIME) {
						showWarnToast("时间太短 录音失败！");
						mAudioRecorder.deleteOldFile();
						// The button is reset through a handler message, not set directly.
						returnTosayHandler.sendEmptyMessage(1);
					} else {
						voice_lay.setVisibility(View.GONE);
						LinearLayout voice_start = (LinearLayout) view.findViewById(R.id.voice_start);
						voice_start.setVisibility(View.VISIBLE);
						Log.i("录音地址", mAudioRecorder.getFilePath());
						TextView voice_url = (TextView) view.findViewById(R.id.voice_url);
						// This path is what startVoiceEvent later reads back as the source to
						// play.
						voice_url.setText(mAudioRecorder.getFilePath());
						voice_url.setVisibility(View.VISIBLE);
					}
				}
				break;
			case MotionEvent.ACTION_DOWN:
				Log.i("开始提示", "按下按钮提示！");
				// Repeated press events during a recording do not start a second timing thread.
				if (recordState != RECORD_ON) {
					Log.i("开始提示11111", "recordState==" + recordState);
					// Without a recorder, presses are ignored and the state stays off.
					if (mAudioRecorder != null) {
						Log.i("开始提示22222", "recordState==" + recordState);
						mAudioRecorder.ready();
						recordState = RECORD_ON;
						mAudioRecorder.start();
						callRecordTimeThread();
					}
				}
				break;
		}
		// Returning true for every action keeps the gesture's later events, such as the release,
		// coming to this handler.
		return true;
	}

	/**
	 * 停止播放语音
	 *
	 * @param view
	 */
	public void stopVoiceEvent(View view) {
		// The stored view is searched, not the parameter.
		Button btn = (Button) this.view.findViewById(R.id.mStartVoice);
		if (mPlayer != null && mPlayer.isPlaying()) {
			mPlayer.stop();
			btn.setBackgroundResource(R.mipmap.start);
		}
	}

	/**
	 * 开始播放语音
	 *
	 * @param view
	 */
	public void startVoiceEvent(View view) {
		final Button btn = (Button) this.view.findViewById(R.id.mStartVoice);
		try {
			TextView voice_url = (TextView) this.view.findViewById(R.id.voice_url);
			String filePath = voice_url.getText().toString();
			// A tap while playing pauses. The next tap builds a new MediaPlayer, so playback
			// starts again from the beginning.
			if (mPlayer != null && mPlayer.isPlaying()) {
				mPlayer.pause();
				btn.setBackgroundResource(R.mipmap.start);
			} else {
				btn.setBackgroundResource(R.mipmap.pause);
				mPlayer = new MediaPlayer();
				if (filePath.startsWith("http://") || filePath.startsWith("https://")) {
					// The download runs asynchronously, and the player is set up only when it
					// finishes with a non-blank local path.
					new DownVoiceTask(filePath, new GetOneDownloadFinishedListener() {
						@Override
						public void onDownFinished(String path) {
							if (StringUtils.isNotBlank(path)) {
								try {
									mPlayer.setDataSource(path);
									mPlayer.prepare();
									mPlayer.start();
								}catch (Exception e){
									Log.i("mPlayer", "语音播放异常" + e.getMessage(), e);
								}
							}
						}
					}).execute();
				} else {
					if (filePath.startsWith("content://")) {
						mPlayer.setDataSource(mContext, Uri.parse(filePath));
						mPlayer.prepare();
						mPlayer.start();
					} else {
						mPlayer.setDataSource(filePath);
						mPlayer.prepare();
						mPlayer.start();
					}
				}
				// The completion listener restores the play icon once the sound ends.
				mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
					@Override
					public void onCompletion(MediaPlayer mp) {
						btn.setBackgroundResource(R.mipmap.start);
					}
				});
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
