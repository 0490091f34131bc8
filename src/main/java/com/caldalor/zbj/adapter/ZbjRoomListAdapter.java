/*
 * Lists the merchant's live rooms, one row per ZbjInfoBean, showing name, platform label, account
 * name and online count. Each row has three buttons that open the script rules screen, the goods
 * management screen and the loading screen that enters the room. All three start their activity
 * through the fragment given to setFragment and pass the room bean as an extra. The list is the
 * caller's own and is read afresh on each getCount and getView.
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

import com.caldalor.zbj.R;
import com.caldalor.zbj.activity.ConfigRulesActivity;
import com.caldalor.zbj.activity.GoodsListManageActivity;
import com.caldalor.zbj.activity.LoadingActivity;
import com.caldalor.zbj.dataentity.ZbjInfoBean;
import com.caldalor.zbj.fragment.RoomManageFragment1;

import java.util.ArrayList;

/**
 * 直播间列表：名称、平台、账号、在线人数，以及话术、商品、进入直播间三个按钮。
 */
public class ZbjRoomListAdapter extends BaseAdapter {
	private Context context;
	private ArrayList<ZbjInfoBean> dataList;
	//所在的直播间列表页，用来打开各个页面
	private RoomManageFragment1 fragment;

	public ZbjRoomListAdapter(Context context, ArrayList<ZbjInfoBean> dataList) {
		super();
		this.context = context;
		this.dataList = dataList;
	}

	/**
	 * Must be called before any row button is tapped, since the click handlers call startActivity
	 * on this fragment rather than on context.
	 */
	public void setFragment(RoomManageFragment1 fragment) {
		this.fragment = fragment;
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
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.item_list_room, parent, false);
			holder = new ViewHolder();
			holder.zbj_name_tv = (TextView) convertView.findViewById(R.id.zbj_name_tv);
			holder.zbj_txt = (TextView) convertView.findViewById(R.id.zbj_txt);
			holder.nickname = (TextView) convertView.findViewById(R.id.nickname);
			holder.onlinepeople_count = (TextView) convertView.findViewById(R.id.onlinepeople_count);
			holder.script_txt = (Button) convertView.findViewById(R.id.script_txt);
			holder.goods = (Button) convertView.findViewById(R.id.goods);
			holder.btn_control = (Button) convertView.findViewById(R.id.btn_control);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		// Listeners are reattached on every bind so that a recycled row's buttons act on the room
		// now shown in that row.
		final ZbjInfoBean zbjInfo = dataList.get(position);
		holder.zbj_name_tv.setText(zbjInfo.getZbjName());
		holder.zbj_txt.setText(typeName(zbjInfo.getZbjType()));
		// A null account name shows as empty text and a null people count as "0"; any other count
		// is turned into text by concatenation, so 35 shows "35".
		holder.nickname.setText(zbjInfo.getZbjUsername() == null ? "" : zbjInfo.getZbjUsername());
		holder.onlinepeople_count.setText(zbjInfo.getRoomPeopleNumber() == null ? "0" : zbjInfo.getRoomPeopleNumber() + "");

		//话术
		holder.script_txt.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(context, ConfigRulesActivity.class);
				intent.putExtra("zbjInfo", zbjInfo);
				fragment.startActivity(intent);
			}
		});
		//商品
		holder.goods.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(context, GoodsListManageActivity.class);
				intent.putExtra("zbjInfo", zbjInfo);
				fragment.startActivity(intent);
			}
		});
		//进入直播间
		holder.btn_control.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The loading screen reads the room under "roomInfo" and its type code under
				// "type", while the other two screens read the room under "zbjInfo".
				Intent intent = new Intent(context, LoadingActivity.class);
				intent.putExtra("roomInfo", zbjInfo);
				intent.putExtra("type", zbjInfo.getZbjType());
				fragment.startActivity(intent);
			}
		});
		return convertView;
	}

	//直播间类型
	private static String typeName(String zbjType) {
		// Maps the type codes "0" to "4" to a platform label; any other code, including null,
		// gives an empty string, so "2" shows its label and "5" shows nothing. Calling equals on
		// the literal is what keeps a null code from throwing.
		if ("0".equals(zbjType)) {
			return "抖音";
		} else if ("1".equals(zbjType)) {
			return "抖音电商";
		} else if ("2".equals(zbjType)) {
			return "快手";
		} else if ("3".equals(zbjType)) {
			return "美团";
		} else if ("4".equals(zbjType)) {
			return "视频号";
		}
		return "";
	}

	static class ViewHolder {
		TextView zbj_name_tv;
		TextView zbj_txt;
		TextView nickname;
		TextView onlinepeople_count;
		Button script_txt;
		Button goods;
		Button btn_control;
	}
}
