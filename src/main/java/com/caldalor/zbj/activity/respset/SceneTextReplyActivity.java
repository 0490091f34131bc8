/*
 * Edits the list of short text replies stored in one script detail entry and sends them to the
 * server. onCreate reads the room, script and detail beans and an edit flag from the launching
 * intent, then builds the reply rows through editInit. It hands the same beans to
 * ScriptGoodsChooseService, which binds the room and goods pickers under the content view. On
 * save, the rows are joined into a JSON array string and posted to the add or update endpoint; a
 * chosen room also fires a separate request that reassigns the script's room. A successful post
 * returns result code 1002 with a "ref" extra and closes the screen.
 */
package com.caldalor.zbj.activity.respset;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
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

public class SceneTextReplyActivity extends BaseActivity {

    /**
     * Holds one inflated item_text_rep row per reply, and the row order here becomes the order of
     * entries in the saved JSON array.
     */
    LinearLayout reproot;

    ZbjInfoBean zbjInfo;
    ZbScriptBean zbScriptBean;
    /**
     * Only the exact value "edit" pre-fills rows and routes save to the update endpoint; any other
     * value, including null, is treated as a new entry.
     */
    String editType;
    String dataType;
    /**
     * Its dataKey is read without a null check on both save paths, so saving requires the intent
     * to have carried this bean; onCreate itself tolerates null only for the title.
     */
    private ZbScriptDetailBean zbScriptDetailBean;

    private ScriptGoodsChooseService goodsChooseService;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_scene_text_reply);
        reproot = (LinearLayout) super.findViewById(R.id.reproot);
        Intent intent = getIntent();
        zbjInfo = (ZbjInfoBean) intent.getSerializableExtra("zbjInfo");
        zbScriptBean = (ZbScriptBean) intent.getSerializableExtra("zbScriptBean");
        zbScriptDetailBean = (ZbScriptDetailBean) intent.getSerializableExtra("zbScriptDetailBean");
        editType = intent.getStringExtra("type");
        dataType = intent.getStringExtra("dataType");
        // The title shows the detail's key only when one exists; otherwise the layout's own text
        // stays.
        if(zbScriptDetailBean!=null&&zbScriptDetailBean.getDataKey()!=null) {
            TextView title = (TextView) super.findViewById(R.id.title);
            title.setText(zbScriptDetailBean.getDataKey());
        }
        editInit();
        View rootView = findViewById(android.R.id.content);
        // The service gets the same beans, and the room and goods selections later read through
        // getSelectRoomIndexBean and getSelectGoodIndexBean come from the pickers it binds here.
        goodsChooseService =  new ScriptGoodsChooseService(this, OkHttpHelper.getInstance(this),zbjInfo,zbScriptBean,zbScriptDetailBean);
        goodsChooseService.bindGoodsChooseView(rootView);
    }

    private void editInit() {
        // New entries start with one empty row, but edit mode with a null detail or a blank stored
        // value adds no row at all.
        if(StringUtils.isNotBlank(editType) && "edit".equals(editType)){
            if(zbScriptDetailBean!=null){
                String dataValue = zbScriptDetailBean.getDataValue();
                if(StringUtils.isNotBlank(dataValue)){
                    try {
                        // A stored value such as ["hi","ok"] yields two rows, "hi" and "ok".
                        JSONArray jsonArray = JSONArray.parseArray(dataValue);
                        for(int i=0;i<jsonArray.size();i++){
                            addRep(jsonArray.getString(i));
                        }
                    }catch (Exception e){
                        // Not a JSON array: treat the value as comma-separated replies
                        String[] parts = dataValue.split(",");
                        // String.split drops trailing empty pieces, so "a,b," gives two rows,
                        // while a comma inside a reply splits it into separate rows.
                        for(int n=0;n<parts.length;n++){
                            addRep(parts[n]);
                        }
                    }
                }
            }
        }else{
            addRep("");
        }
    }

    public void back(View view) {
        finish();
    }

    private void addRep(String s) {
        // Each row's delete button captures its own view v, so it removes the right row even after
        // other rows were added or deleted.
        final View v = LayoutInflater.from(this).inflate(R.layout.item_text_rep, null);
        EditText kw = (EditText) v.findViewById(R.id.kw);
        if(s!=null)
            kw.setText(s);
        v.findViewById(R.id.del).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                reproot.removeView(v);
            }
        });
        reproot.addView(v);
    }

    /**
     * Walks the rows in display order and collects their text into a JSON array string; with no
     * rows, or only empty ones, the result is "[]".
     */
    private String getRep() {
        JSONArray jsonArray = new JSONArray();
        int childCount = reproot.getChildCount();
        for(int i=0;i<childCount;i++) {
            View childView = reproot.getChildAt(i);
            EditText kw = (EditText) childView.findViewById(R.id.kw);
            String s = kw.getText().toString();
            // Only zero-length text is skipped, so a row holding just spaces is still saved.
            if(s!=null&&s.length()>0)
                jsonArray.add(s);
        }
        return jsonArray.toJSONString();
    }

    /**
     * Returns null when the service was never created; otherwise returns the service's current
     * goods choice after logging it as JSON.
     */
    private ZbjGoodsBean getSelectGoodIndexBean() {
        if(goodsChooseService!=null){
            ZbjGoodsBean zbjGoodsBean = goodsChooseService.getSelectGoodIndexBean();
            Log.i("商品选择下拉框", JSON.toJSONString(zbjGoodsBean));
            return zbjGoodsBean;
        }
        return null;
    }

    private ZbjInfoBean getSelectRoomIndexBean() {
        if(goodsChooseService!=null){
            ZbjInfoBean zbjInfoBean= goodsChooseService.getSelectRoomIndexBean();
            Log.i("直播间选择下拉框", JSON.toJSONString(zbjInfoBean));
            return zbjInfoBean;
        }
        return null;
    }

    /**
     * Click handler wired from the layout that appends one empty reply row.
     */
    public void add3(View view) {
        addRep("");
    }

    /**
     * Click handler: edit mode goes through scriptUpdate, which itself falls back to scriptSave
     * when the detail has no id yet.
     */
    public void save(View view) {
        if(StringUtils.isNotBlank(editType) && "edit".equals(editType)){
            scriptUpdate(zbScriptDetailBean);
        }else{
            scriptSave();
        }
    }

    private void scriptSave() {
        ZbjInfoBean selectRoomIndexBean = getSelectRoomIndexBean();
        // A non-zero room id sends the room reassignment request at once, before the checks below,
        // so it goes out even if this save then stops on the goods check or the length check.
        if(selectRoomIndexBean!=null&&selectRoomIndexBean.getId()!=0){
            scriptOwenShipZbjIdUpdate(selectRoomIndexBean.getId() + "");
        }
        ZbjGoodsBean selectGoodIndexBean = getSelectGoodIndexBean();
        if(selectGoodIndexBean!=null&&StringUtils.isNotBlank(selectGoodIndexBean.getCardId())){
            // Goods with a card id need a room: the save stops only when the picker sits on id 0
            // and the script has no zbjId yet; a null room bean passes this check.
            if(selectRoomIndexBean!=null&&selectRoomIndexBean.getId()==0&&StringUtils.isBlank(zbScriptBean.getZbjId())) {
                Toast.makeText(this,"请先选择直播间，再选择商品",Toast.LENGTH_LONG).show();
                return;
            }
        }
        String reps = getRep();
        if(reps==null)
            reps = "";
        String url = HttpPath.mcPath() + "/mc/zb/detail/add";
        HashMap<String,String> params = new HashMap<>();
        params.put("businessId", zbScriptBean.getBusinessId());
        params.put("scriptId", zbScriptBean.getId() + "");
        params.put("dataType", "5");
        params.put("dataKey", zbScriptDetailBean.getDataKey());
        params.put("dataValue", reps);
        // The 50-character limit counts the whole JSON string with brackets, quotes and commas,
        // e.g. replies "hello" and "world" give ["hello","world"], 17 characters. Only the add
        // path applies this limit.
        if(reps.length()>50){
            Toast.makeText(SceneTextReplyActivity.this, "文字回复长度不能大于50个字！", Toast.LENGTH_LONG).show();
            return;
        }
        // The card id is sent only when the goods id is non-zero, while the room check above keyed
        // on the card id being non-blank.
        if(selectGoodIndexBean!=null&&selectGoodIndexBean.getId()!=0){
            params.put("cardId", selectGoodIndexBean.getCardId());
        }
        // On a response whose resultCode equals SUCCESS, ignoring case, the screen returns 1002
        // with ref=true so the caller can reload and then finishes; any other code, a transport
        // failure or an error only shows a toast and keeps the rows for another try.
        OkHttpHelper.getInstance(this).post(url, params, new FBSimpleCallBack<ZbScriptDetailResult>(this) {
            @Override
            public void onRequestBefore(Request request) {

            }

            @Override
            public void onFail(Request request, IOException e) {
                e.printStackTrace();
                Toast.makeText(SceneTextReplyActivity.this, "添加失败", Toast.LENGTH_LONG).show();
            }

            @Override
            public void onSuccess(Response response, ZbScriptDetailResult result) {
                if (result.getResultCode().equalsIgnoreCase("SUCCESS")) {
                    Toast.makeText(SceneTextReplyActivity.this, "添加完成", Toast.LENGTH_LONG).show();
                    Intent intent=new Intent();
                    intent.putExtra("ref","true");
                    setResult(1002,intent);
                    finish();
                } else {
                    Toast.makeText(SceneTextReplyActivity.this, "添加失败" + result.getResultMsg(), Toast.LENGTH_LONG).show();
                }
            }

            @Override
            public void onError(Response response, int code, String msg, Exception e) {
                Log.i("Ex",msg+","+e);
                Toast.makeText(SceneTextReplyActivity.this, "添加失败" + msg, Toast.LENGTH_LONG).show();
            }
        });
    }
    /**
     * A detail id of 0 means the entry was never stored on the server, so it is created through
     * scriptSave instead of updated.
     */
    private void scriptUpdate(ZbScriptDetailBean detailBean) {
        if(detailBean.getId()==0){
            scriptSave();
            return;
        }
        ZbjInfoBean selectRoomIndexBean = getSelectRoomIndexBean();
        if(selectRoomIndexBean!=null&&selectRoomIndexBean.getId()!=0){
            scriptOwenShipZbjIdUpdate(selectRoomIndexBean.getId() + "");
        }
        ZbjGoodsBean selectGoodIndexBean = getSelectGoodIndexBean();
        if(selectGoodIndexBean!=null&&StringUtils.isNotBlank(selectGoodIndexBean.getCardId())){
            if(selectRoomIndexBean!=null&&selectRoomIndexBean.getId()==0&&StringUtils.isBlank(zbScriptBean.getZbjId())) {
                Toast.makeText(this,"请先选择直播间，再选择商品",Toast.LENGTH_LONG).show();
                return;
            }
        }
        String reps = getRep();
        if(reps==null)
            reps = "";
        String url = HttpPath.mcPath() + "/mc/zb/detail/update";
        HashMap<String,String> params = new HashMap<>();
        // The update identifies the record by the detail's own id and businessId; unlike add, it
        // sends neither scriptId nor dataType.
        params.put("businessId", detailBean.getBusinessId());
        params.put("id", detailBean.getId() + "");
        params.put("dataKey", zbScriptDetailBean.getDataKey());
        params.put("dataValue", reps);
        if(selectGoodIndexBean!=null&&selectGoodIndexBean.getId()!=0){
            params.put("cardId", selectGoodIndexBean.getCardId());
        }
        // Repeats the room check against the card id actually placed in params, which is set only
        // when the goods id is non-zero.
        if(StringUtils.isNotBlank(params.get("cardId"))){
            if(selectRoomIndexBean!=null&&selectRoomIndexBean.getId()==0&&StringUtils.isBlank(zbScriptBean.getZbjId())) {
                Toast.makeText(this,"请先选择直播间，再选择商品",Toast.LENGTH_LONG).show();
                return;
            }
        }
        OkHttpHelper.getInstance(this).post(url, params, new FBSimpleCallBack<BaseResult>(this) {
            @Override
            public void onRequestBefore(Request request) {

            }

            @Override
            public void onFail(Request request, IOException e) {
                e.printStackTrace();
                Toast.makeText(SceneTextReplyActivity.this, "更新失败", Toast.LENGTH_LONG).show();
            }

            @Override
            public void onSuccess(Response response, BaseResult result) {
                if (result.getResultCode().equalsIgnoreCase("SUCCESS")) {
                    Toast.makeText(SceneTextReplyActivity.this, "更新完成", Toast.LENGTH_LONG).show();
                    Intent intent=new Intent();
                    intent.putExtra("ref","true");
                    setResult(1002,intent);
                    finish();
                } else {
                    Toast.makeText(SceneTextReplyActivity.this, "更新失败" + result.getResultMsg(), Toast.LENGTH_LONG).show();
                }
            }

            @Override
            public void onError(Response response, int code, String msg, Exception e) {
                Log.i("Ex",msg+","+e);
                Toast.makeText(SceneTextReplyActivity.this, "更新失败" + msg, Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Posts the script's id together with the chosen room id; the outcome is only logged, and the
     * caller does not wait for it, so this request and the detail save may finish in either order.
     */
    private void scriptOwenShipZbjIdUpdate(String zbjId) {
        String url = HttpPath.mcPath() + "/mc/zb/script/update";
        HashMap<String,String> params = new HashMap<>();
        params.put("businessId", zbScriptBean.getBusinessId());
        params.put("id", zbScriptBean.getId() + "");
        params.put("zbjId", zbjId);
        OkHttpHelper.getInstance(this).post(url, params, new FBSimpleCallBack<BaseResult>(this) {
            @Override
            public void onRequestBefore(Request request) {

            }

            @Override
            public void onFail(Request request, IOException e) {
                e.printStackTrace();
            }

            @Override
            public void onSuccess(Response response, BaseResult result) {
            }

            @Override
            public void onError(Response response, int code, String msg, Exception e) {
                Log.i("Ex",msg+","+e);
            }
        });
    }
}
