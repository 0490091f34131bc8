/*
 * Feeds a ListView with timed script rows, each showing its description and its data key as a
 * seconds interval. The edit button opens the hosting TimedResponseAvtivity's edit for that row.
 * Unless scType is "1", each play button reads the row's value as a JSON array, downloads the
 * first entry through DownVoiceTask and plays it in one MediaPlayer shared by all rows.
 * lastPosition remembers the last row whose play button was tapped, so a tap on another row first
 * resets that row's icon and stops the shared player.
 */
package com.caldalor.zbj.adapter;

import android.content.Context;
import android.media.MediaPlayer;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.caldalor.zbj.R;
import com.caldalor.zbj.activity.respset.TimedResponseAvtivity;
import com.caldalor.zbj.dataentity.ZbScriptDetailBean;
import com.caldalor.zbj.dataentity.ZbjInfoBean;
import com.caldalor.zbj.service.DownVoiceTask;
import com.caldalor.zbj.service.GetOneDownloadFinishedListener;

import java.util.ArrayList;

import org.apache.commons.lang3.StringUtils;

public class TimeScriptListAdapter extends BaseAdapter {
	/**
	 * Must be a TimedResponseAvtivity, because the edit button casts it to that class.
	 */
	private Context context;
	/**
	 * Replaced by the caller's list in the constructor, so it must not be null when getCount or
	 * getView runs.
	 */
	private ArrayList<ZbScriptDetailBean> dataList = new ArrayList<>();
	private ZbjInfoBean zbjInfo;
	/**
	 * One player for the whole list, so only the most recently tapped row has a live player.
	 */
	private MediaPlayer mPlayer;
	/**
	 * Fixed for the adapter's lifetime, so every row takes the same play-button branch in getView.
	 */
	private String scType;
	private ListView listView;
	/**
	 * -1 means no play button has been tapped yet.
	 */
	private int lastPosition = -1; // 刷新 UI


	public TimeScriptListAdapter(Context context, ZbjInfoBean zbjInfo,
			ArrayList<ZbScriptDetailBean> dataList, String scType, ListView listView) {
		super();
		this.context = context;
		this.zbjInfo = zbjInfo;
		this.dataList = dataList;
		this.scType = scType;
		this.listView = listView;
	}

	/**
	 * Stops without releasing or clearing the player. The next play tap then finds it not playing,
	 * releases it and builds a new one.
	 */
	public void voicePause() {
		if (mPlayer != null) {
			mPlayer.stop();
		}
	}

	@Override
	public int getCount() {
		return dataList.size();
	}

	@Override
	public Object getItem(int position) {
		return dataList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		// Rows are inflated once and their child views cached in the tag. Recycled rows keep old
		// text and listeners, so everything below is set on every call.
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(
					R.layout.item_list_time, null);
			holder = new ViewHolder();
			holder.voice_path = (TextView) convertView
					.findViewById(R.id.voice_path);
			holder.script_detail_name = (TextView) convertView
					.findViewById(R.id.script_detail_name);
			holder.script_time_data_tv = (TextView) convertView
					.findViewById(R.id.script_time_data_tv);
			holder.edit_enter_btn = (Button) convertView
					.findViewById(R.id.edit_enter_btn);
			holder.voice_play = (Button) convertView
					.findViewById(R.id.voice_play);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		// String concatenation shows a null data key as the text "null".
		holder.script_time_data_tv.setText("（" + dataList.get(position).getDataKey() + "秒一次）");

		String scriptDetailName = dataList.get(position).getDetailName();
		// A null, empty or whitespace-only name shows the placeholder in red.
		if (StringUtils.isNotBlank(scriptDetailName)) {
			holder.script_detail_name.setText(scriptDetailName);
			holder.script_detail_name.setTextColor(ContextCompat.getColor(context,
					R.color.contents_text));
		} else {
			holder.script_detail_name.setText("无简要描述");
			holder.script_detail_name.setTextColor(ContextCompat.getColor(context,
					R.color.style_red));
		}
		holder.edit_enter_btn
				.setOnClickListener(new android.view.View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Read at click time through the position captured on the latest bind of
						// this row.
						ZbScriptDetailBean scriptBean = dataList.get(position);
						((TimedResponseAvtivity) context).edit(scriptBean, context);
					}
				});
		if ("1".equals(scType)) {
			holder.voice_play.setBackgroundResource(R.mipmap.wb);
		} else {
			final Button start = holder.voice_play;
			holder.voice_play
					.setOnClickListener(new android.view.View.OnClickListener() {
						@Override
						public void onClick(View v) {
							try {
								int currentPosition = position;//提防position变化，刷不了UI
								// Example: row 1 played, then row 4 tapped. lastPosition 1 differs
								// from 4, so row 1's icon is reset and the player stopped if
								// playing; lastPosition becomes 4. Tapping row 4 again skips the
								// reset so it can pause.
								if (lastPosition != -1 && lastPosition != currentPosition) {//点击不同的播放条目，刷新上次播放的条目UI和播放器资源问题
									resetLastPositionUI();
								}
								lastPosition = currentPosition;
								// A paused player is not resumed. The next click lets it go, builds
								// a new player and downloads again.
								if (mPlayer != null && mPlayer.isPlaying()) {
									start.setBackgroundResource(R.mipmap.start);
									mPlayer.pause(); // 停掉
								} else {
									start.setBackgroundResource(R.mipmap.pause);
									// 使用下载了播放
									if (mPlayer != null) {
										// Released because a fresh player is built on every play.
										mPlayer.release();
									}
									final MediaPlayer player = new MediaPlayer();
									mPlayer = player;
									ZbScriptDetailBean bean = dataList
											.get(position);
									// Only a value starting with "[" is parsed. Otherwise no
									// download starts and the new player never gets a data source.
									if (StringUtils.isNotBlank(bean
											.getDataValue())
											&& bean.getDataValue().startsWith(
													"[")) {
										JSONArray jsonArray = JSON
												.parseArray(bean.getDataValue());
										if (jsonArray.size() > 0) {
											// Only the first array element is downloaded.
											DownVoiceTask downVoiceTask = new DownVoiceTask(
													jsonArray.getString(0),
													new GetOneDownloadFinishedListener() {
														@Override
														public void onDownFinished(
																String filePath) {
															// The player made for this click, even when a newer
															// one has replaced it since. A blank path plays
															// nothing, and errors are only logged.
															if (StringUtils
																	.isNotBlank(filePath)) {
																try {
																	player.setDataSource(filePath);
																	player.prepare();
																	player.start();
																} catch (Exception e) {
																	Log.i("mPlayer",
																			"语音播放异常"
																					+ e.getMessage(),
																			e);
																}
															}
														}
													});
											// The download is asynchronous; the player is prepared
											// later in onDownFinished.
											downVoiceTask.execute();// 执行异步下载
										}
									}

									// Attached before the download finishes, so it is in place
									// when playback starts. It resets the captured button's icon.
									mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
										@Override
										public void onCompletion(MediaPlayer mp) {
											start.setBackgroundResource(R.mipmap.start);
										}
									});
								}
							} catch (Exception e) {
								// Malformed JSON thrown by parseArray ends here, after the icon
								// has already switched to pause.
								e.printStackTrace();
							}
						}
					});
		}
		return convertView;
	}

	/**
	 * 重置上次播放条目的UI和音频播放器状态 点击不同的播放条目，刷新上次播放的条目UI和播放器资源问题
	 */
	private void resetLastPositionUI() {
		if (lastPosition != -1) {
			// Converts the adapter position to a visible-child index. Example: last row 6 with
			// first visible 3 gives child 3. A row scrolled off gives an index out of range, and
			// getChildAt returns null.
			View lastView = listView
					.getChildAt(lastPosition - listView.getFirstVisiblePosition());
			if (lastView != null) {
				Button buttonLast = (Button) lastView
						.findViewById(R.id.voice_play);
				buttonLast
						.setBackgroundResource(R.mipmap.start);
			}
		}

		// Only a playing player is released here. A paused one is let go by the next play click.
		if (mPlayer != null && mPlayer.isPlaying()) {// 释放资源，不影响播放其他条目
			mPlayer.stop();
			mPlayer.release();
			// Clearing the field makes the next play tap skip release and build a new player.
			mPlayer = null;
		}
	}

	static class ViewHolder {
		LinearLayout item_position;
		TextView script_time_data_tv;
		TextView voice_path;
		TextView script_detail_name;
		Button edit_enter_btn;
		Button voice_play;
	}
}
