/*
 * Lets the user create or edit a text-reply entry of a script: a comma-joined keyword list plus a
 * JSON array of reply strings, sent to the server. onCreate reads the script, detail and room
 * beans from the Intent, editInit builds the input rows, and ScriptGoodsChooseService binds the
 * room and goods pickers to the same content view. save chooses scriptSave or scriptUpdate from
 * the "type" extra. Both may first post the chosen room to the script, then validate the rows,
 * then post them, and on a SUCCESS result set result 1002 with "ref" = "true" and finish.
 */
package com.caldalor.zbj.activity.respset;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.caldalor.zbj.R;
import com.caldalor.zbj.activity.BaseActivity;
import com.caldalor.zbj.dataentity.ZbScriptBean;
import com.caldalor.zbj.dataentity.ZbScriptDetailBean;
import com.caldalor.zbj.dataentity.ZbjGoodsBean;
import com.caldalor.zbj.dataentity.ZbjInfoBean;
import com.caldalor.zbj.debug.HttpPath;
import com.caldalor.zbj.json.BaseResult;
import com.caldalor.zbj.json.ZbScriptDetailResult;
import com.caldalor.zbj.okhttp.FBSimpleCallBack;
import com.caldalor.zbj.okhttp.OkHttpHelper;
import com.caldalor.zbj.service.ScriptGoodsChooseService;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class EditTextReplyActivity extends BaseActivity {
    /**
     * keyroot holds one inflated item_text_key row per keyword and reproot one item_text_rep row
     * per reply; getKeys and getRep read them back in child order, so the on-screen order is the
     * order sent.
     */
    LinearLayout reproot, keyroot;
    ZbScriptBean zbScriptBean;
    private Button addkey;
    /**
     * Only the exact value "edit" selects the update path and prefilled rows; null or any other
     * value is treated as a new entry.
     */
    String editType;
    /**
     * Read from the Intent and used only by scriptSave, where "5" is sent as is and every other
     * value, null included, becomes "3".
     */
    String dataType;
    private View view_custom;
    private AlertDialog.Builder builder = null;
    private AlertDialog zbscriptTimeAddViewAlert = null;
    private ZbScriptDetailBean zbScriptDetailBean;
    private ZbjInfoBean zbjInfo;

    /**
     * Created in onCreate after editInit; the two picker getters below return null if it is still
     * unset.
     */
    private ScriptGoodsChooseService goodsChooseService;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_text_reply);
        keyroot = (LinearLayout) super.findViewById(R.id.keyroot);
        reproot = (LinearLayout) super.findViewById(R.id.reproot);

        Intent intent = getIntent();
        this.zbjInfo = (ZbjInfoBean) intent.getSerializableExtra("zbjInfo");
        zbScriptBean = (ZbScriptBean) intent.getSerializableExtra("zbScriptBean");
        zbScriptDetailBean = (ZbScriptDetailBean) intent.getSerializableExtra("zbScriptDetailBean");
        editType = intent.getStringExtra("type");
        dataType = intent.getStringExtra("dataType");
        addkey = (Button) findViewById(R.id.addkey);
        editInit();

        View rootView = findViewById(android.R.id.content);
        // The service receives the same beans read above and the content root, so its pickers live
        // in this layout and the save paths read the selected room and goods back from it.
        goodsChooseService = new ScriptGoodsChooseService(
                EditTextReplyActivity.this,
                OkHttpHelper.getInstance(EditTextReplyActivity.this),
                this.zbjInfo,
                zbScriptBean,
                zbScriptDetailBean
        );
        goodsChooseService.bindGoodsChooseView(rootView);

    }

    /**
     * In edit mode with a non-null detail, rows are rebuilt from the stored data; in edit mode
     * with a null detail no rows are added at all; otherwise one blank keyword row and one blank
     * reply row are added.
     */
    private void editInit() {
        if (StringUtils.isNotBlank(editType) && "edit".equals(editType)) {
            if (this.zbScriptDetailBean != null) {
                String dataKey = zbScriptDetailBean.getDataKey();
                String dataValue = zbScriptDetailBean.getDataValue();
                boolean isEdit = true;
                // Data types "2" and "5" lock the keyword set: keyword rows become read-only
                // without a delete button and the add-keyword button is hidden, while reply rows
                // stay editable.
                if ("2".equals(zbScriptDetailBean.getDataType()) || "5".equals(zbScriptDetailBean.getDataType())) {
                    isEdit = false;
                    addkey.setVisibility(View.GONE);

                }

                if (StringUtils.isNotBlank(dataKey)) {

                    // String.split keeps inner empty pieces, so "a,,b" gives three rows with a
                    // blank middle one; trailing empties are dropped, so "a,b," gives two.
                    String kws[] = dataKey.split(",");
                    for (int i = 0; i < kws.length; i++) {
                        addKey(isEdit, kws[i]);
                    }

                }

                if (StringUtils.isNotBlank(dataValue)) {
                    // dataValue must hold a JSON array text; each element becomes one reply row
                    // through getString.
                    JSONArray jsonArray = JSONArray.parseArray(dataValue);
                    for (int i = 0; i < jsonArray.size(); i++) {
                        String rep = jsonArray.getString(i);
                        addRep(rep);
                    }
                }
            }
        } else {
            addKey("");
            addRep("");
        }
    }

    public void back(View view) {
        this.finish();

    }

    private void addKey(String keyText) {
        addKey(true, keyText);
    }

    /**
     * The delete listener removes exactly this inflated row from keyroot; v is captured by the
     * anonymous class, so each button is tied to its own row.
     */
    private void addKey(boolean isedit, String keyText) {
        View v = LayoutInflater.from(this).inflate(R.layout.item_text_key, null);
        final EditText kw = (EditText) v.findViewById(R.id.kw);
        Button del = (Button) v.findViewById(R.id.del);
        if (keyText != null) {
            kw.setText(keyText);
        }
        del.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                keyroot.removeView(v);
            }
        });

        // Read-only rows can be neither focused nor deleted; editable rows take focus so the
        // newest blank row is ready for typing.
        if (!isedit) {
            kw.setFocusable(false);
            kw.setFocusableInTouchMode(false);
            del.setVisibility(View.GONE);
        } else {
            kw.requestFocus();
        }
        keyroot.addView(v);
    }

    private void addRep(String repText) {
        View v = LayoutInflater.from(this).inflate(R.layout.item_text_rep, null);
        final EditText rep = (EditText) v.findViewById(R.id.kw);
        if (repText != null) {
            rep.setText(repText);
        }
        v.findViewById(R.id.del).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                reproot.removeView(v);
            }
        });
        reproot.addView(v);
    }

    /**
     * Joins the text of every non-empty keyword row with commas, skipping empty rows; rows "a", ""
     * and "b" build "a,b," and the trailing comma is cut to give "a,b". All rows empty yields "",
     * which the save paths reject. Whitespace-only text counts as non-empty here.
     */
    private String getKeys() {
        String res = "";
        int len = keyroot.getChildCount();
        for (int i = 0; i < len; i++) {
            View v = keyroot.getChildAt(i);
            EditText key = (EditText) v.findViewById(R.id.kw);
            String kw = key.getText().toString();
            if (kw != null && kw.length() > 0) {
                res += kw + ",";
            }
        }
        if (res.length() > 0) {
            if (res.charAt(res.length() - 1) == ',') {
                res = res.substring(0, res.length() - 1);
            }
        }

        return res;
    }

    /**
     * Collects the non-empty reply texts into a JSON array, so rows "hi" and "ok" give
     * ["hi","ok"]; with no filled rows the result is an empty array text.
     */
    private String getRep() {
        JSONArray jsonArray = new JSONArray();

        int len = reproot.getChildCount();
        for (int i = 0; i < len; i++) {
            View v = reproot.getChildAt(i);
            EditText rep = (EditText) v.findViewById(R.id.kw);
            String repText = rep.getText().toString();
            if (repText != null && repText.length() > 0) {
                jsonArray.add(repText);
            }
        }
        return jsonArray.toJSONString();
    }

    /**
     * Returns the goods currently picked in the service, logging it, or null when the service was
     * not created.
     */
    private ZbjGoodsBean getSelectGoodIndexBean() {

        if (this.goodsChooseService != null) {
            ZbjGoodsBean zbjGoodsBean = this.goodsChooseService.getSelectGoodIndexBean();
            Log.i("商品选择下拉框",JSON.toJSONString(zbjGoodsBean));
            return zbjGoodsBean;
        }
        return null;
    }

    private ZbjInfoBean getSelectRoomIndexBean() {
        if (this.goodsChooseService != null) {
            ZbjInfoBean zbjInfoBean = this.goodsChooseService.getSelectRoomIndexBean();
            Log.i("直播间选择下拉框",JSON.toJSONString(zbjInfoBean));
            return zbjInfoBean;
        }
        return null;
    }

    /**
     * Click handlers for the add buttons; each appends one blank row to its list.
     */
    public void add1(View view) {
        addKey("");
    }

    public void add3(View view) {
        addRep("");
    }

    /**
     * Dispatch mirrors editInit: the same "edit" test decides whether the stored detail is updated
     * or a new one added.
     */
    public void save(View view) {

        if (StringUtils.isNotBlank(editType) && "edit".equals(editType)) {
            scriptUpdate(zbScriptDetailBean);
        } else {
            scriptSave();
        }
    }

    private void scriptSave() {

        // The room link is posted before any validation below, so it is sent even when this add is
        // then stopped by a check.
        ZbjInfoBean zbjInfoBean = getSelectRoomIndexBean();
        // A room id of 0 means no room was picked, so nothing is linked.
        if (zbjInfoBean != null && zbjInfoBean.getId() != 0) {
            scriptOwenShipZbjIdUpdate("" + zbjInfoBean.getId());
        }

        ZbjGoodsBean zbjGoodsBean = getSelectGoodIndexBean();
        // Goods with a card id are refused when no room is picked and the script has no room id
        // yet.
        if (zbjGoodsBean != null && StringUtils.isNotBlank(zbjGoodsBean.getCardId())
                && zbjInfoBean != null && zbjInfoBean.getId() == 0
                && StringUtils.isBlank(zbScriptBean.getZbjId())) {
            Toast.makeText(this, "请先选择直播间，再选择商品", Toast.LENGTH_LONG).show();
            return;
        }

        String keys = getKeys();
        if (keys == null || keys.length() == 0) {
            Toast.makeText(this, "请先添加关键字", Toast.LENGTH_LONG).show();
            return;
        }
        String reps = getRep();
        if (reps == null) {
            reps = "";
        }
        String url = HttpPath.mcPath() + "/mc/zb/detail/add";
        Map<String, String> params = new HashMap<>();
        params.put("businessId", zbScriptBean.getBusinessId());
        params.put("scriptId", "" + zbScriptBean.getId());
        // Only "5" is kept; every other dataType, null included, is stored as "3".
        if (dataType != null && "5".equals(dataType)) {
            params.put("dataType", "5");
        } else {
            params.put("dataType", "3");
        }

        // The limit is checked on the JSON text, quotes and brackets included: replies "hello" and
        // "world" give ["hello","world"], 17 characters, not 10.
        if (reps.length() > 50) {
            Toast.makeText(this, "文字回复长度不能大于50个字！", Toast.LENGTH_LONG).show();
            return;
        }

        params.put("dataKey", keys);
        params.put("dataValue", reps);

        // cardId is sent only when the picked goods has a non-zero id.
        if (zbjGoodsBean != null && zbjGoodsBean.getId() != 0) {

            params.put("cardId", zbjGoodsBean.getCardId());
        }

        OkHttpHelper okHttpHelper = OkHttpHelper.getInstance(EditTextReplyActivity.this);
        okHttpHelper.post(url, params, new FBSimpleCallBack<ZbScriptDetailResult>(this) {
            @Override
            public void onError(Response response, int errorCode, String msg, Exception e) {
                Log.i("Ex", msg + "," + e);
                Toast.makeText(EditTextReplyActivity.this, "添加失败" + msg, Toast.LENGTH_LONG).show();
            }

            @Override
            public void onSuccess(Response response, ZbScriptDetailResult result) {
                // Result code is compared ignoring case; the caller receives result code 1002 with
                // "ref" = "true", which it can use to reload its list.
                if (result.getResultCode().equalsIgnoreCase("SUCCESS")) {
                    Toast.makeText(EditTextReplyActivity.this, "添加完成", Toast.LENGTH_LONG).show();
                    Intent intent = new Intent();
                    intent.putExtra("ref", "true");
                    setResult(1002, intent);
                    finish();
                } else {
                    Toast.makeText(EditTextReplyActivity.this, "添加失败" + result.getResultMsg(), Toast.LENGTH_LONG).show();
                }
            }

            @Override
            public void onFail(Request request, IOException e) {
                e.printStackTrace();
                Toast.makeText(EditTextReplyActivity.this, "添加失败", Toast.LENGTH_LONG).show();
            }

            @Override
            public void onRequestBefore(Request request) {

            }
        });
    }

    /**
     * Same checks as scriptSave, but posts to the update path with the detail id. It sends no
     * scriptId or dataType and has no reply-length limit.
     */
    private void scriptUpdate(final ZbScriptDetailBean zbScriptDetailBean) {

        // A detail id of 0 means the entry was never stored, so it goes through the add path,
        // including its dataType choice and reply-length check.
        if (zbScriptDetailBean.getId() == 0) {
            scriptSave();
            return;
        }

        ZbjInfoBean zbjInfoBean = getSelectRoomIndexBean();
        if (zbjInfoBean != null && zbjInfoBean.getId() != 0) {
            scriptOwenShipZbjIdUpdate("" + zbjInfoBean.getId());
        }

        ZbjGoodsBean zbjGoodsBean = getSelectGoodIndexBean();
        if (zbjGoodsBean != null && StringUtils.isNotBlank(zbjGoodsBean.getCardId())
                && zbjInfoBean != null && zbjInfoBean.getId() == 0
                && StringUtils.isBlank(zbScriptBean.getZbjId())) {
            Toast.makeText(this, "请先选择直播间，再选择商品", Toast.LENGTH_LONG).show();
            return;
        }

        String keys = getKeys();
        if (keys == null || keys.length() == 0) {
            Toast.makeText(this, "请先添加关键字", Toast.LENGTH_LONG).show();
            return;
        }
        String reps = getRep();
        if (reps == null) {
            reps = "";
        }

        String url = HttpPath.mcPath() + "/mc/zb/detail/update";
        Map<String, String> params = new HashMap<>();
        // Here businessId comes from the detail, while the add path takes it from the script bean.
        params.put("businessId", zbScriptDetailBean.getBusinessId());
        params.put("id", "" + zbScriptDetailBean.getId());
        params.put("dataKey", keys);
        params.put("dataValue", reps);
        if (zbjGoodsBean != null && zbjGoodsBean.getId() != 0) {
            params.put("cardId", zbjGoodsBean.getCardId());
        }
        // Repeats the room check using the card id actually placed in params, which is only set
        // when the goods id is non-zero.
        if (StringUtils.isNotBlank(params.get("cardId"))
                && zbjInfoBean != null && zbjInfoBean.getId() == 0
                && StringUtils.isBlank(zbScriptBean.getZbjId())) {
            Toast.makeText(this, "请先选择直播间，再选择商品", Toast.LENGTH_LONG).show();
            return;
        }
        OkHttpHelper okHttpHelper = OkHttpHelper.getInstance(EditTextReplyActivity.this);
        okHttpHelper.post(url, params, new FBSimpleCallBack<BaseResult>(this) {
            @Override
            public void onError(Response response, int errorCode, String msg, Exception e) {
                Log.i("Ex", msg + "," + e);
                Toast.makeText(EditTextReplyActivity.this, "更新失败" + msg, Toast.LENGTH_LONG).show();
            }

            @Override
            public void onSuccess(Response response, BaseResult result) {
                if (result.getResultCode().equalsIgnoreCase("SUCCESS")) {
                    Toast.makeText(EditTextReplyActivity.this, "更新完成", Toast.LENGTH_LONG).show();
                    Intent intent = new Intent();
                    intent.putExtra("ref", "true");
                    // Same result contract as the add path, so the caller handles add and update
                    // alike.
                    EditTextReplyActivity.this.setResult(1002, intent);
                    EditTextReplyActivity.this.finish();
                } else {
                    Toast.makeText(EditTextReplyActivity.this, "更新失败" + result.getResultMsg(), Toast.LENGTH_LONG).show();
                }
            }

            @Override
            public void onFail(Request request, IOException e) {
                e.printStackTrace();
                Toast.makeText(EditTextReplyActivity.this, "更新失败", Toast.LENGTH_LONG).show();
            }

            @Override
            public void onRequestBefore(Request request) {

            }
        });


    }

    /**
     * Posts the picked room id as the script's zbjId. The call is asynchronous and the save paths
     * do not wait for it, so the detail post that follows can finish first; errors are only logged
     * and success is ignored.
     */
    private void scriptOwenShipZbjIdUpdate(String zbjId) {

        String url = HttpPath.mcPath() + "/mc/zb/script/update";
        Map<String, String> params = new HashMap<>();
        params.put("businessId", zbScriptBean.getBusinessId());
        params.put("id", "" + zbScriptBean.getId());
        params.put("zbjId", zbjId);

        OkHttpHelper okHttpHelper = OkHttpHelper.getInstance(EditTextReplyActivity.this);
        okHttpHelper.post(url, params, new FBSimpleCallBack<BaseResult>(this) {
            @Override
            public void onError(Response response, int errorCode, String msg, Exception e) {
                Log.i("Ex", msg + "," + e);
            }

            @Override
            public void onSuccess(Response response, BaseResult result) {

            }

            @Override
            public void onFail(Request request, IOException e) {
                e.printStackTrace();
            }

            @Override
            public void onRequestBefore(Request request) {

            }
        });

    }
}
