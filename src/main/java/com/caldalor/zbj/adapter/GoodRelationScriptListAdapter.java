/*
 * Shows a script's detail entries in a ListView and lets timed voice entries be played in place.
 * getView picks a layout per row from dataType: "1" and "4" use the timer layout, and every other
 * value uses the keyword-reply layout. For a "1" row, the play button pauses the shared
 * MediaPlayer if it is playing. Otherwise it replaces that player with a new one, downloads the
 * first URL in the row's JSON dataValue, and plays the file from the download callback.
 * lastPosition and mPlayer are shared by all rows, and listView lets resetLastPositionUI find the
 * previously pressed row's button and reset its icon.
 */
package com.caldalor.zbj.adapter;

import android.content.Context;
import android.media.MediaPlayer;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.caldalor.zbj.R;
import com.caldalor.zbj.dataentity.ZbScriptDetailBean;
import com.caldalor.zbj.dataentity.ZbjInfoBean;
import com.caldalor.zbj.service.DownVoiceTask;
import com.caldalor.zbj.service.GetOneDownloadFinishedListener;

import java.util.ArrayList;

import org.apache.commons.lang3.StringUtils;

/**
 * @Description 好货关联脚本列表
 */
public class GoodRelationScriptListAdapter extends BaseAdapter {


    private Context context;
    /**
     * The constructor replaces this empty list with the caller's list object, so rows follow that
     * list's current contents; it must not be null because getCount calls size on it.
     */
    private ArrayList<ZbScriptDetailBean> dataList = new ArrayList<>();
    private ZbjInfoBean zbjInfo;
    /**
     * 上一次被点击的条目索引
     */
    private int lastPosition = -1;
    /**
     * Read only by resetLastPositionUI, which turns an adapter position into a visible child view.
     */
    private ListView listView;
    //播放器
    private MediaPlayer mPlayer;

    public GoodRelationScriptListAdapter(Context context, ArrayList<ZbScriptDetailBean> dataList,
                                         ZbjInfoBean zbjInfo,ListView listView) {
        this.context = context;
        this.dataList = dataList;
        this.zbjInfo = zbjInfo;
        this.listView = listView;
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
        // Ids are plain positions, so they are not stable when the list is reordered.
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;

        // New rows get a ViewHolder stored as the view's tag, and recycled rows reuse it, so
        // findViewById runs once per inflated view.
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(
                    R.layout.item_list_good_relation_script, null);
            holder = new ViewHolder();

            //普通关键词回复内容
            holder.relation_script_detail_keyword = (LinearLayout) convertView.findViewById(R.id.relation_script_detail_keyword);
            holder.ic2 = (ImageView) convertView.findViewById(R.id.ic2);
            holder.index_keyword_name = (TextView) convertView.findViewById(R.id.index_keyword_name);
            holder.index_keyword_voice = (TextView) convertView.findViewById(R.id.index_keyword_voice);

            //定时器内容
            holder.relation_script_detail_time = (LinearLayout) convertView.findViewById(R.id.relation_script_detail_time);
            holder.ic = (ImageView) convertView.findViewById(R.id.ic);
            holder.list_index_voice = (Button) convertView.findViewById(R.id.list_index_voice);
            holder.list_index_voice_url = (TextView) convertView
                    .findViewById(R.id.list_index_voice_url);
            holder.script_time_data_tv = (TextView) convertView
                    .findViewById(R.id.script_time_data_tv);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        // Recycled views may have shown the other layout before, so both layouts' visibility is
        // set on every bind.
        if("1".equals(dataList.get(position).getDataType()) || "4".equals(dataList.get(position).getDataType())) {
            //定时器
            holder.relation_script_detail_keyword.setVisibility(View.GONE);
            holder.relation_script_detail_time.setVisibility(View.VISIBLE);
            if("4".equals(dataList.get(position).getDataType())) {
                holder.ic.setImageResource(R.mipmap.wb);
                holder.list_index_voice.setVisibility(View.GONE);
                // dataKey is shown as a minute interval, e.g. "5" gives "5分钟一次".
                holder.script_time_data_tv.setText(dataList.get(position).getDataKey()+"分钟一次");
            } else {
                holder.ic.setImageResource(R.mipmap.yy);
                holder.list_index_voice.setVisibility(View.VISIBLE);
                holder.script_time_data_tv.setText(dataList.get(position).getDataKey()+"分钟一次");
                //语音播放片段
                final Button start = holder.list_index_voice;
                // The listener is set again on every bind so that it captures this row's position
                // rather than the position of the row the view was recycled from.
                start.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        try {
                            //更换上一次被点击的条目ui，保存本次被点击的条目
                            int currentPosition = position;
                            // Only a different, earlier-pressed row needs its icon reset; pressing
                            // the same row again falls through to the pause/play toggle below.
                            if (lastPosition != -1 && lastPosition != currentPosition) {
                                //重置上一次被点击的条目ui
                                resetLastPositionUI();
                            }
                            lastPosition = currentPosition;
                            // The player is paused, and its icon goes back to start; the next play
                            // lets it go.
                            if (mPlayer != null && mPlayer.isPlaying()) {
                                //播放器正在播放
                                start.setBackgroundResource(R.mipmap.start);
                                mPlayer.pause();
                            } else {
                                //播放语音配音文件
                                start.setBackgroundResource(R.mipmap.pause);
                                // Each press that starts playback lets the previous player go and
                                // creates a new one, which the download callback then plays.
                                if (mPlayer != null) {
                                    // The old player is released before it is replaced.
                                    mPlayer.release();
                                }
                                // The player is kept in a final local so the download callback
                                // starts the player created for this press, even if mPlayer has
                                // been replaced or cleared by then.
                                final MediaPlayer player = new MediaPlayer();
                                mPlayer = player;
                                ZbScriptDetailBean zbScriptDetailBean = dataList.get(position);
                                // Only a dataValue that starts with "[" is parsed, and only its
                                // first element is played, e.g. ["a.mp3","b.mp3"] plays a.mp3; a
                                // blank, non-array or empty value starts no download and leaves
                                // the new player idle.
                                if (StringUtils.isNotBlank(zbScriptDetailBean.getDataValue()) && zbScriptDetailBean.getDataValue().startsWith("[")) {
                                    JSONArray jsonArray = JSON.parseArray(zbScriptDetailBean.getDataValue());
                                    if (jsonArray.size() > 0) {
                                        String tempVoiceUrl = jsonArray.getString(0);
                                        DownVoiceTask task = new DownVoiceTask(tempVoiceUrl, new GetOneDownloadFinishedListener() {
                                            @Override
                                            public void onDownFinished(String filePath) {
                                                // A blank path leaves nothing to play, so the player
                                                // is left unprepared.
                                                if (StringUtils.isNotBlank(filePath)) {
                                                    try {
                                                        // prepare is synchronous, so the file must already
                                                        // be on disk; any failure here is logged, not
                                                        // rethrown.
                                                        player.setDataSource(filePath);
                                                        player.prepare();
                                                        player.start();
                                                    } catch (Exception e1) {
                                                        Log.i("mPlayer", "语音播放异常" + e1.getMessage(), e1);
                                                    }
                                                }
                                            }
                                        });
                                        // Starts the download; onDownFinished later receives the
                                        // local file path.
                                        task.execute();
                                    }
                                }
                                // At this point mPlayer is the new player, so the start icon comes
                                // back when this recording finishes.
                                mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                                    @Override
                                    public void onCompletion(MediaPlayer mediaPlayer) {
                                        start.setBackgroundResource(R.mipmap.start);
                                    }
                                });
                            }
                        } catch (Exception e) {
                            // Any failure during the press is printed and the row keeps whatever
                            // icon was last set.
                            e.printStackTrace();
                        }
                    }
                });
            }
        } else {
            //普通关键词回复内容
            holder.relation_script_detail_time.setVisibility(View.GONE);
            holder.relation_script_detail_keyword.setVisibility(View.VISIBLE);
            // In the keyword layout, types "0" and "2" get the voice icon and every other type
            // gets the text icon.
            if("0".equals(dataList.get(position).getDataType())||"2".equals(dataList.get(position).getDataType())) {
                holder.ic2.setImageResource(R.mipmap.yy);
            } else {
                holder.ic2.setImageResource(R.mipmap.wb);
            }
            holder.index_keyword_name.setText(dataList.get(position).getDataKey());
            // The count is the JSON array's size, e.g. ["x","y"] shows "2条语音回复内容"; blank or
            // non-array values show 0.
            if (StringUtils.isNotBlank(dataList.get(position).getDataValue()) && dataList.get(position).getDataValue().startsWith("[")) {
                JSONArray jsonArray = JSON.parseArray(dataList.get(position).getDataValue());
                holder.index_keyword_voice.setText(jsonArray.size() + "条语音回复内容");
            } else {
                holder.index_keyword_voice.setText("0条语音回复内容");

            }
        }
        return convertView;
    }

    /**
     * Resets the icon of the row at lastPosition, whose view is null when that row is off
     * screen. The player is stopped and released only while it is playing.
     */
    private void resetLastPositionUI() {
        if (lastPosition != -1) {
            //重置上一个被点击的条目
            View lastView = listView.getChildAt(lastPosition - listView.getFirstVisiblePosition());
            if (lastView != null) {
                // Every row uses the same layout, so this button exists in any row view found.
                Button bt = (Button) lastView.findViewById(R.id.list_index_voice);
                bt.setBackgroundResource(R.mipmap.start);
            }
        }
        if (mPlayer != null && mPlayer.isPlaying()) {
            mPlayer.stop();
            mPlayer.release();
            // Clearing the field makes the next play press create a fresh player instead of
            // releasing this one again.
            mPlayer = null;
        }
    }

    /**
     * Holds both layouts' views so one inflated row can be rebound as either a timer row or a
     * keyword row.
     */
    static class ViewHolder {
        LinearLayout relation_script_detail_time;
        ImageView ic;
        Button list_index_voice;
        TextView script_time_data_tv;
        TextView list_index_voice_url;
        LinearLayout relation_script_detail_keyword;
        ImageView ic2;
        TextView index_keyword_name;
        TextView index_keyword_voice;
        Button index_keyword_enter_btn;
    }
}
