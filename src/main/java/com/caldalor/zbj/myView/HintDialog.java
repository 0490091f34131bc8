/*
 * Wraps a Dialog that shows the hintdialog layout with no title bar, and touches outside it do not
 * close it. setTitle changes the text and returns this, so a caller can write new
 * HintDialog(ctx).setTitle(text).show() and later call dismiss on the same object.
 */
package com.caldalor.zbj.myView;

import android.app.Dialog;
import android.content.Context;
import android.view.Window;
import android.widget.TextView;

import com.caldalor.zbj.R;

/**
 * 加载提示框：转圈加一行提示文字。
 */
public class HintDialog {
    private Dialog dialog;
    private TextView titleTv;

    public HintDialog(Context context) {
        dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.hintdialog);
        dialog.setCanceledOnTouchOutside(false);
        titleTv = (TextView) dialog.findViewById(R.id.title);
    }

    public HintDialog setTitle(String title) {
        titleTv.setText(title);
        return this;
    }

    public void show() {
        dialog.show();
    }

    public void dismiss() {
        dialog.dismiss();
    }
}
