/*
 * Shows a room's goods in a list, one row per ZbjGoodsBean, with name, current price, original
 * price and image. Tapping a row opens the goods detail screen with the goods and the room. The
 * row's delete button asks for confirmation and then hands the goods to GoodsListManageActivity's
 * goodsDel. The adapter reads the caller's list directly, so getCount and getView follow whatever
 * that list holds at the time of the call.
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
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.caldalor.zbj.R;
import com.caldalor.zbj.activity.GoodInfoDetailActivity;
import com.caldalor.zbj.activity.GoodsListManageActivity;
import com.caldalor.zbj.dataentity.ZbjGoodsBean;
import com.caldalor.zbj.dataentity.ZbjInfoBean;
import com.caldalor.zbj.utils.ImageLoaderUtil;

import org.apache.commons.lang3.StringUtils;

import java.util.ArrayList;

/**
 * @Description 直播间商品列表
 */
public class ZbjGoodsListAdapter extends BaseAdapter {
	private Context context;
	private ArrayList<ZbjGoodsBean> dataList;
	private ZbjInfoBean zbjInfo;

	/**
	 * Keeps the caller's list itself, so the activity's changes show after notifyDataSetChanged.
	 */
	public ZbjGoodsListAdapter(Context context, ArrayList<ZbjGoodsBean> dataList, ZbjInfoBean zbjInfo) {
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

	/**
	 * Ids are positions, so an item's id shifts when an earlier item is removed.
	 */
	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.item_list_goods, null);
			holder = new ViewHolder();
			holder.good_img = (ImageView) convertView.findViewById(R.id.good_img);
			holder.goods_name = (TextView) convertView.findViewById(R.id.goods_name);
			holder.price1 = (TextView) convertView.findViewById(R.id.price1);
			holder.price2 = (TextView) convertView.findViewById(R.id.price2);
			holder.del = (Button) convertView.findViewById(R.id.del);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		// Both listeners are set again on every bind because a recycled row must act on its
		// current item; each one captures this call's zbjGoodsBean, not the position.
		final ZbjGoodsBean zbjGoodsBean = dataList.get(position);

		// 单击查看商品关联的脚本
		convertView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The detail screen receives the goods under "zbjGood" and the room under
				// "zbjInfo".
				Intent intent = new Intent(context, GoodInfoDetailActivity.class);
				intent.putExtra("zbjGood", zbjGoodsBean);
				intent.putExtra("zbjInfo", zbjInfo);
				context.startActivity(intent);
			}
		});

		// 删除商品
		holder.del.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Deletion happens only on the positive button; the negative button has no
				// listener and just closes the dialog. The confirm handler reaches
				// GoodsListManageActivity through its static goodsListManageActivity field, which
				// must hold a live instance by the time the user confirms.
				final AlertDialog.Builder builder = new AlertDialog.Builder(context);
				builder.setTitle("提示！");
				builder.setMessage("确定删除？");
				builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						GoodsListManageActivity.goodsListManageActivity.goodsDel(zbjGoodsBean);
					}
				});
				builder.setNegativeButton("取消", null);
				builder.create().show();
			}
		});

		holder.goods_name.setText(StringUtils.defaultString(zbjGoodsBean.getSource()));
		// StringUtils.defaultString turns null into an empty string, so a goods with a null actual
		// amount shows "￥" alone rather than "￥null".
		holder.price1.setText("￥" + StringUtils.defaultString(zbjGoodsBean.getActualAmount()));
		holder.price2.setText("原价￥" + StringUtils.defaultString(zbjGoodsBean.getOriginAmount()));
		// 复用的条目先清掉上一个商品的图片
		holder.good_img.setImageDrawable(null);
		ImageLoaderUtil.loadImageFromUrl(zbjGoodsBean.getWebUrl(), holder.good_img, context);
		return convertView;
	}

	static class ViewHolder {
		ImageView good_img;
		TextView goods_name;
		TextView price1;
		TextView price2;
		Button del;
	}
}
