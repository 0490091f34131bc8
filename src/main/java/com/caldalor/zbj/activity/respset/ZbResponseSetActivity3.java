/*
 * Acts as a menu for one script, opening the keyword, scene, timed or sort reply screen. Each
 * handler passes on the same three values it received, zbScriptBean, zbjInfo and type, under the
 * same keys. No onActivityResult override is shown, so the 1002 results these screens send back
 * are not read here.
 */
package com.caldalor.zbj.activity.respset;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.caldalor.zbj.R;
import com.caldalor.zbj.activity.BaseActivity;
import com.caldalor.zbj.dataentity.ZbScriptBean;
import com.caldalor.zbj.dataentity.ZbjInfoBean;

public class ZbResponseSetActivity3 extends BaseActivity {
    private ZbScriptBean zbScriptBean;
    private ZbjInfoBean zbjInfo;
    /**
     * Read with getStringExtra, so it stays null when the launching intent has no "type" extra,
     * and is forwarded as null.
     */
    private String type;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.script_info_3);
        Intent intent = getIntent();
        zbScriptBean = (ZbScriptBean) intent.getSerializableExtra("zbScriptBean");
        zbjInfo = (ZbjInfoBean) intent.getSerializableExtra("zbjInfo");
        type = intent.getStringExtra("type");
    }


    /**
     * Takes a View and returns void, the signature Android needs for a handler bound from the
     * layout's onClick attribute; the other handlers below follow the same pattern.
     */
    public void script_info_back_click(View view) {
        finish();
    }

    public void resp_key_bg_click(View view) {
        Intent intent = new Intent();
        intent.putExtra("zbScriptBean", zbScriptBean);
        intent.putExtra("zbjInfo", zbjInfo);
        intent.putExtra("type", type);
        intent.setClass(ZbResponseSetActivity3.this,
                KeywordResponseActivity.class);
        // Uses request code 1002, the same code the target screens use when they open their own
        // editors.
        startActivityForResult(intent, 1002);
    }

    public void resp_scene_bg_click(View view) {
        Intent intent = new Intent();
        intent.putExtra("zbScriptBean", zbScriptBean);
        intent.putExtra("zbjInfo", zbjInfo);
        intent.putExtra("type", type);
        intent.setClass(ZbResponseSetActivity3.this,
                SceneResponseAvtivity.class);
        startActivityForResult(intent, 1002);
    }

    public void resp_time_bg_click(View view) {
        Intent intent = new Intent();
        intent.putExtra("zbScriptBean", zbScriptBean);
        intent.putExtra("zbjInfo", zbjInfo);
        intent.putExtra("type", type);
        // Opens the timed-reply list, which needs zbScriptBean in the intent to build its adapter.
        intent.setClass(ZbResponseSetActivity3.this,
                TimedResponseAvtivity.class);
        startActivityForResult(intent, 1002);
    }

    public void resp_sort_bg_click(View view) {
        Intent intent = new Intent();
        intent.putExtra("zbScriptBean", zbScriptBean);
        intent.putExtra("zbjInfo", zbjInfo);
        intent.putExtra("type", type);
        intent.setClass(ZbResponseSetActivity3.this,
                SortResponseAvtivity.class);
        // Differs from the other three handlers only in its target class.
        startActivityForResult(intent, 1002);
    }
}
