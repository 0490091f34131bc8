/*
 * Lists the entries of one scene script with each entry's key and the number of voice replies held
 * in its JSON dataValue. Each row's enter button opens an editor for that entry. The editor is
 * chosen by the script's scriptType, so every row of one list opens the same editor. The entry,
 * the script, the room info, a dataType extra and type "edit" are passed along. The editor is
 * started for result code 1002 from the hosting activity, which must be a SceneResponseAvtivity.
 */
package com.caldalor.zbj.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.caldalor.zbj.R;
import com.caldalor.zbj.activity.respset.SceneReplyAudioActivity;
import com.caldalor.zbj.activity.respset.SceneResponseAvtivity;
import com.caldalor.zbj.activity.respset.SceneTextReplyActivity;
import com.caldalor.zbj.dataentity.ZbScriptBean;
import com.caldalor.zbj.dataentity.ZbScriptDetailBean;
import com.caldalor.zbj.dataentity.ZbjInfoBean;

import java.util.ArrayList;

import org.apache.commons.lang3.StringUtils;

/**
 * @Description 场景列表
 */
public class SceneScriptListAdapter extends BaseAdapter {

	
	private Context context;
	/**
	 * The caller's list replaces this empty one, so rows follow that list's current contents.
	 */
	private ArrayList<ZbScriptDetailBean> dataList = new ArrayList<>();
	/**
	 * Its scriptType decides which editor every row opens, and it is passed to that editor as an
	 * extra.
	 */
	private ZbScriptBean zbScriptBean;
	private ZbjInfoBean zbjInfo;
	
	public SceneScriptListAdapter(Context context, ArrayList<ZbScriptDetailBean> dataList, ZbScriptBean zbScriptBean, ZbjInfoBean zbjInfo) {
		this.context = context;
		this.dataList = dataList;
		this.zbScriptBean = zbScriptBean;
		this.zbjInfo = zbjInfo;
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
	public View getView(final int pos, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		// New rows store their views in a ViewHolder tag; recycled rows read it back.
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(
					R.layout.item_list_keyword, null);
			holder = new ViewHolder();
			holder.index_keyword_name = (TextView) convertView.findViewById(R.id.index_keyword_name);
			holder.index_keyword_voice = (TextView) convertView.findViewById(R.id.index_keyword_voice);
			holder.index_keyword_enter_btn = (Button) convertView.findViewById(R.id.index_keyword_enter_btn);
			
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		// Rows are filled only when the list has entries; the edit listener is bound either way.
		if (dataList.size() > 0) {
			holder.index_keyword_name.setText(dataList.get(pos).getDataKey());
			// The count is the JSON array's length, e.g. ["a","b","c"] shows "3条语音回复内容", while
			// blank or non-array values show 0.
			if (StringUtils.isNotBlank(dataList.get(pos).getDataValue()) && dataList.get(pos).getDataValue().startsWith("[")) {
				JSONArray jsonArray =  JSON.parseArray(dataList.get(pos).getDataValue());
				holder.index_keyword_voice.setText(jsonArray.size()+"条语音回复内容");
			} else {
				holder.index_keyword_voice.setText("0条语音回复内容");
			}
		}
		//进入编辑页面
		holder.index_keyword_enter_btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = null;
				// Decided by the script, not by the entry: scriptType "1" opens the text editor
				// with dataType "5", and any other value opens the audio editor with dataType "2".
				if ("1".equals(zbScriptBean.getScriptType())) {
					//文本回复(输入文字)
					intent = new Intent(context, SceneTextReplyActivity.class);
					intent.putExtra("dataType", "5");
				} else {
					//语音回复(语音)
					intent = new Intent(context, SceneReplyAudioActivity.class);
					intent.putExtra("dataType", "2");
				}
				// These extras require the beans to be Serializable or Parcelable for the putExtra
				// overloads to apply.
				intent.putExtra("zbjInfo", zbjInfo);
				intent.putExtra("zbScriptBean", zbScriptBean);
				intent.putExtra("zbScriptDetailBean", dataList.get(pos));
				// The editor is started through the host so its result arrives there with request
				// code 1002; any context other than a SceneResponseAvtivity makes the cast fail.
				intent.putExtra("type", "edit");
				((SceneResponseAvtivity)context).startActivityForResult(intent, 1002);
			}
		});
		return convertView;
	}
	
   /**
    * Caches the row's key text, reply-count text and edit button.
    */
   static class ViewHolder {
	   TextView index_keyword_name;
	   TextView index_keyword_voice;
	   Button index_keyword_enter_btn;
   }
}
