/*
 * Feeds a ListView with script rows, each showing the script's name, its modified time and an icon
 * chosen by script type. A tap on a row starts ZbResponseSetActivity3 for that script, expecting a
 * result. A long press asks for confirmation, then deletes through ConfigRulesActivity's static
 * instance. The hosting context must be a ConfigRulesActivity, since the tap casts it to that
 * class.
 */
package com.caldalor.zbj.adapter;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.caldalor.zbj.R;
import com.caldalor.zbj.activity.ConfigRulesActivity;
import com.caldalor.zbj.activity.respset.ZbResponseSetActivity3;
import com.caldalor.zbj.dataentity.ZbScriptBean;
import com.caldalor.zbj.dataentity.ZbjInfoBean;

import java.util.ArrayList;

public class ZbScriptListAdapter extends BaseAdapter {
	private Context context;
	/**
	 * Must not be null; getCount reads its size directly.
	 */
	private ArrayList<ZbScriptBean> dataList;
	private ZbjInfoBean zbjInfo;

	public ZbScriptListAdapter(Context context, ArrayList<ZbScriptBean> dataList, ZbjInfoBean zbjInfo) {
		super();
		this.context = context;
		this.dataList = dataList;
		this.zbjInfo = zbjInfo;
	}

	

	@Override
	public int getCount() {
		return this.dataList.size();
	}

	@Override
	public Object getItem(int position) {
		return this.dataList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		// Rows are inflated once and their child views cached in the tag. Recycled rows are
		// rebound with fresh listeners and text on every call.
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.item_list_rules, null);
			holder = new ViewHolder();
			holder.record_lay = (LinearLayout)convertView.findViewById(R.id.record_lay);
			holder.zbj_txt = (TextView)convertView.findViewById(R.id.zbj_txt);
			holder.m = (ImageView)convertView.findViewById(R.id.m);
			holder.zb_script_name_tv = (TextView)convertView.findViewById(R.id.zb_script_name_tv);
			holder.time = (TextView)convertView.findViewById(R.id.time);
			holder.ic = (ImageView)convertView.findViewById(R.id.ic);
			holder.second_row_layout = (RelativeLayout)convertView.findViewById(R.id.second_row_layout);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		// Set on the whole row view. Each bind replaces the listener, so the captured position
		// always matches the row's current item.
		convertView.setOnClickListener(new View.OnClickListener() { // 单击编辑
					@Override
					public void onClick(View v) {
						Intent intent = new Intent(context, ZbResponseSetActivity3.class);
						// The result returns to ConfigRulesActivity with request code 1002, so context must
						// be that activity.
						intent.putExtra("zbScriptBean", dataList.get(position));
						// The bean objects must be Serializable or Parcelable for these putExtra
						// calls to compile.
						intent.putExtra("zbjInfo", zbjInfo);
						intent.putExtra("type", "1");
						((ConfigRulesActivity) context).startActivityForResult(intent, 1002);
					}
				});

		convertView.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				final AlertDialog.Builder builder = new AlertDialog.Builder(context);
				builder.setTitle("提示！");
				builder.setMessage("确定删除？");
				builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Deletes through the static instance field rather than context, so that
						// field must be set when the dialog is confirmed.
						ConfigRulesActivity.configRulesActivity.scriptDel(dataList.get(position));
					}
				});
				builder.setNegativeButton("取消", null);
				builder.create().show();
				// Returning true consumes the long press, so no click follows when the finger lifts.
				return true;
			}
		});
		// Script type "1" gets the wb image; any other value, null included, gets yy.
		if ("1".equals(dataList.get(position).getScriptType())) {
			holder.ic.setImageResource(R.mipmap.wb);
		} else {
			holder.ic.setImageResource(R.mipmap.yy);
		}
		holder.zb_script_name_tv.setText(dataList.get(position).getScriptName());
		// The modified time is shown exactly as the bean returns it, with no formatting.
		holder.time.setText(dataList.get(position).getGmtModified());
		return convertView;
	}

	/**
	 * Caches each row's child views so findViewById runs only when a row is inflated.
	 */
	static class ViewHolder {
		LinearLayout record_lay;
		TextView zbj_txt;
		ImageView m;
		TextView zb_script_name_tv;
		TextView time;
		ImageView ic;

		RelativeLayout first_row_layout;
		RelativeLayout second_row_layout;
	}
}
