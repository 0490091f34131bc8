/*
 * Lets the user add a new entry to a sort-reply script or edit an existing one, where each entry
 * is either a text reply (script type "1") or a voice file. onCreate reads the zbjInfo,
 * zbScriptBean and zbScriptDetailBean extras, shows the text or voice controls by script type and
 * pre-fills the form when a detail bean is given. Saving goes to scriptUpdate for an existing
 * entry. A new entry goes through scriptAdd, then an optional voice upload, then
 * getScriptTotalSize to obtain a dataKey, and finally scriptSave. Both save paths may also post
 * the selected room to the script. On a SUCCESS reply both set result 1002 with extra "ref" =
 * "true" and finish.
 */
package com.caldalor.zbj.activity.respset;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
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
import com.caldalor.zbj.json.ZbScriptDetailListResult;
import com.caldalor.zbj.json.ZbScriptDetailResult;
import com.caldalor.zbj.okhttp.FBSimpleCallBack;
import com.caldalor.zbj.okhttp.OkHttpHelper;
import com.caldalor.zbj.service.AudioRecorder;
import com.caldalor.zbj.service.OnUploadFinishedListener;
import com.caldalor.zbj.service.ScriptGoodsChooseService;
import com.caldalor.zbj.service.UploadVoiceFilesTask;
import com.caldalor.zbj.service.VoiceButtonEvent;
import com.caldalor.zbj.utils.FileUtils;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class SortAddActivity extends BaseActivity {

    /**
     * Holds the activity itself, set in onCreate, for toasts, the recorder and the goods chooser.
     */
    private Context context = null;
    /**
     * Request code that onActivityResult matches to recognise the audio file picker's answer.
     */
    private static final int FILE_PICKER_REQUEST_CODE = 123;
    /**
     * Static, but reassigned from OkHttpHelper.getInstance on every onCreate and used for every
     * post in this class.
     */
    private static OkHttpHelper mHttpHelper = null;
    private ZbjInfoBean zbjInfo;
    private ZbScriptBean zbScriptBean;
    /**
     * Null means add mode; non-null means the form edits this existing entry and save calls
     * scriptUpdate.
     */
    private ZbScriptDetailBean zbScriptDetailBean;
    private View contentView;
    private ScriptGoodsChooseService goodsChooseService;
    /**
     * Created only for non-text scripts, so every use below is null-checked for text scripts.
     */
    private VoiceButtonEvent voiceButtonEvent;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.zb_script_sort_add);
        // The helper must be set before the goods chooser is built at the end of onCreate, which
        // receives it.
        mHttpHelper = OkHttpHelper.getInstance(this);
        context = this;
        Intent intent = getIntent();
        zbjInfo = (ZbjInfoBean) intent.getSerializableExtra("zbjInfo");
        zbScriptBean =
                (ZbScriptBean) intent.getSerializableExtra("zbScriptBean");
        zbScriptDetailBean = (ZbScriptDetailBean) intent
                .getSerializableExtra("zbScriptDetailBean");
        contentView = findViewById(android.R.id.content);


        // zbScriptBean is dereferenced without a null check, so the launching intent must always
        // carry it. Type "1" is a text script: recording and file picking are hidden and only the
        // reply box is shown.
        if ("1".equals(zbScriptBean.getScriptType())) {
            ((LinearLayout) findViewById(R.id.voice_lay))
                    .setVisibility(View.GONE);
            ((LinearLayout) findViewById(R.id.choose_file_lay))
                    .setVisibility(View.GONE);
            ((LinearLayout) findViewById(R.id.reply_lay_view))
                    .setVisibility(View.VISIBLE);
        } else {
            //语音监听事件
            voiceButtonEvent = new VoiceButtonEvent();
            voiceButtonEvent.setAudioRecord(new AudioRecorder(), context,
                    contentView);
            findViewById(R.id.btn_control)
                    .setOnTouchListener(new View.OnTouchListener() {
                        @Override
                        public boolean onTouch(View view, MotionEvent event) {
                            // Returning true consumes every touch event, so the recorder sees the
                            // whole press, move and release sequence and the view's own click
                            // handling never runs.
                            voiceButtonEvent.onTouchEvent(event);
                            return true;
                        }
                    });

            ((Button) findViewById(R.id.mStartVoice))
                    .setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            voiceButtonEvent.startVoiceEvent(view);
                        }
                    });

            findViewById(R.id.choose_file_lay)
                    .setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // Recording is stopped first so a recording in progress does not keep
                            // running while the picker is open.
                            voiceButtonEvent.stopVoiceEvent(view);
                            Intent intent =
                                    new Intent(Intent.ACTION_OPEN_DOCUMENT);
                            intent.setType("audio/*");
                            intent.setFlags(
                                    Intent.FLAG_GRANT_READ_URI_PERMISSION
                                            | Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                                            | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
                            startActivityForResult(intent,
                                    FILE_PICKER_REQUEST_CODE);
                        }
                    });
        }

        // The chooser gets the same beans and helper as this activity, and the save paths later
        // read the selected room and goods back from it.
        goodsChooseService = new ScriptGoodsChooseService(context, mHttpHelper,
                zbjInfo, zbScriptBean, zbScriptDetailBean);

        goodsChooseService.bindGoodsChooseView(contentView);

        // Edit mode: the title and description are filled from the existing entry, with the cursor
        // placed after the text.
        if (zbScriptDetailBean != null) {
            ((TextView) findViewById(R.id.title_text)).setText("排序回复修改");
            EditText txtDescText =
                    ((EditText) findViewById(R.id.voice_desc_txt));
            txtDescText.setText(zbScriptDetailBean.getDetailName());
            txtDescText.setSelection(txtDescText.getText().length());

            if ("1".equals(zbScriptBean.getScriptType())) {
                EditText replyEditText = (EditText) findViewById(R.id.reply_text);
                // The stored value is expected to be a JSON array string. Only its first element
                // is shown, so '["hello"]' puts hello in the box. A blank value, or one not
                // starting with "[", leaves the box empty.
                if (StringUtils.isNotBlank(zbScriptDetailBean.getDataValue())
                        && zbScriptDetailBean.getDataValue().startsWith("[")) {
                    JSONArray voiceList =
                            JSON.parseArray(zbScriptDetailBean.getDataValue());

                    if (voiceList.size() > 0)
                        replyEditText.setText(voiceList.getString(0));

                }
            } else {
                // For a voice entry the stored file value goes into voice_url, and recording and
                // picking are both hidden, so edit mode offers no way to choose another file.
                TextView txtPlayFile = (TextView) findViewById(R.id.voice_url);
                if (StringUtils.isNotBlank(zbScriptDetailBean.getDataValue())
                        && zbScriptDetailBean.getDataValue().startsWith("[")) {
                    JSONArray voiceList =
                            JSON.parseArray(zbScriptDetailBean.getDataValue());

                    if (voiceList.size() > 0) {
                        txtPlayFile.setText(voiceList.getString(0));
                    }
                }
                findViewById(R.id.voice_start).setVisibility(View.VISIBLE);
                findViewById(R.id.voice_lay).setVisibility(View.GONE);
                findViewById(R.id.choose_file_lay).setVisibility(View.GONE);

            }

        }

        findViewById(R.id.btn_save).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Any active recording is stopped before saving, so the upload does not read a
                // file that is still being written by this screen.
                if(voiceButtonEvent!=null)
                {
                    voiceButtonEvent.stopVoiceEvent(v);
                }
                if (zbScriptDetailBean != null) {
                    String voiceDescTxt = ((EditText) findViewById(R.id.voice_desc_txt)).getText().toString().trim();
                    // reply_text is read for both script types, but scriptUpdate only sends it for
                    // text scripts.
                    String replyTxt = ((EditText) findViewById(R.id.reply_text)).getText().toString().trim();
                    scriptUpdate(SortAddActivity.this.zbScriptDetailBean, voiceDescTxt, replyTxt, context);
                } else {
                    scriptAdd();
                }
            }
        });

        findViewById(R.id.button_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(voiceButtonEvent!=null)
                {
                    voiceButtonEvent.stopVoiceEvent(v);
                }
                finish();
            }
        });
    }

    @Override
    public void onBackPressed() {
        if(voiceButtonEvent!=null)
        {
            // The content view is looked up again and handed to the recorder, which stops
            // recording before the screen closes.
            contentView = findViewById(android.R.id.content);
            voiceButtonEvent.stopVoiceEvent(contentView);
        }
        finish();
        super.onBackPressed();
    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful answer from the audio picker is handled; a cancelled pick leaves the
        // form unchanged.
        if (requestCode == FILE_PICKER_REQUEST_CODE && resultCode == RESULT_OK) {
            Uri audioUri = data.getData();
            // The content Uri from the picker is turned into a file path, which scriptAdd later
            // reads from voice_url as the file to upload.
            String absolutePath = FileUtils.getFileFromContentUri(context, audioUri);
            ((LinearLayout) contentView.findViewById(R.id.voice_lay)).setVisibility(View.GONE);
            ((LinearLayout) contentView.findViewById(R.id.voice_start)).setVisibility(View.VISIBLE);
            TextView txtPlayFile = (TextView) contentView.findViewById(R.id.voice_url);
            txtPlayFile.setText(absolutePath);
            // The path is stored in a hidden text view, which acts as the form's holder for the
            // chosen file rather than as visible text.
            txtPlayFile.setVisibility(View.GONE);
        }
    }

    /**
     * Validates the form and starts the add chain: text goes straight to the count request, voice
     * is uploaded first.
     */
    private void scriptAdd() {
        final EditText txtDescText = (EditText) findViewById(R.id.voice_desc_txt);
        final TextView txtPlayFile = (TextView) findViewById(R.id.voice_url);
        final EditText replyEditText = (EditText) findViewById(R.id.reply_text);

        final String voiceDescTxt = txtDescText.getText().toString().trim();
        final String txtPlayFileVal = txtPlayFile.getText().toString().trim();
        String replyTxt = replyEditText.getText().toString().trim();
        final ArrayList<String> voiceList = new ArrayList<String>();
        if ("1".equals(zbScriptBean.getScriptType())) {
            // An empty reply stops the save with a "script info cannot be empty" toast before any
            // request is made.
            if (StringUtils.isBlank(replyTxt)) {
                Toast.makeText(this, "脚本信息不能为空！", Toast.LENGTH_SHORT).show();
                return;
            }
            // A null upload list and dataType "1" make scriptSave take its text branch.
            getScriptTotalSize(voiceDescTxt, null, "1", replyTxt);

        } else {
            // Without a file path in voice_url there is nothing to upload, so the save stops here.
            if (StringUtils.isBlank(txtPlayFileVal)) {
                Toast.makeText(this, "脚本信息不能为空！", Toast.LENGTH_SHORT).show();
                return;
            }
            // The list always holds exactly one path, so the upload must return one value for the
            // chain to continue.
            voiceList.add(txtPlayFileVal);

            //语音上传任务
            uploadVoiceFilesAndProceed(context, mHttpHelper, voiceDescTxt, voiceList);
        }
    }

    /**
     * Uploads the listed voice files under the script's businessId and continues only after the
     * upload task reports its results.
     */
    private void uploadVoiceFilesAndProceed(Context context, OkHttpHelper mHttpHelper, final String voiceDescTxt, final ArrayList<String> voiceList) {
        new UploadVoiceFilesTask(context, mHttpHelper, voiceList, zbScriptBean.getBusinessId(), new OnUploadFinishedListener() {
            @Override
            public void onUploadFinished(List<String> uploadList) {
                //语音上传结果
                if (uploadList.size() == voiceList.size()) {
                    // "0" is simply not "1", so scriptSave takes its voice branch and stores the
                    // uploaded values.
                    String dataType = "0";
                    String replyTxt = "";
                    getScriptTotalSize(voiceDescTxt, uploadList, dataType, replyTxt);
                }
            }
        }).execute();
    }

    /**
     * Fetches the current entries of this script and uses their count as the new entry's dataKey.
     * For example, 3 existing entries give dataKey 3. A failed request says 添加失败; a non-SUCCESS
     * code drops the save.
     */
    private void getScriptTotalSize(final String voiceDescTxt, final List<String> uploadList, final String dataType, final String replyTxt) {
        String loadUrl = HttpPath.mcPath() + "/mc/zb/detail/list";
        Map<String, String> params = new HashMap<String, String>();
        params.put("businessId", zbScriptBean.getBusinessId());
        params.put("scriptId", "" + zbScriptBean.getId());
        // The count is taken per entry kind with the same mapping scriptSave uses: "7" for text
        // scripts, "6" for voice.
        params.put("dataType", "1".equals(zbScriptBean.getScriptType()) ? "7" : "6");

        mHttpHelper.post(loadUrl, params, new FBSimpleCallBack<ZbScriptDetailListResult>(this) {
            @Override
            public void onRequestBefore(Request request) {

            }

            @Override
            public void onSuccess(Response response, ZbScriptDetailListResult zbScriptDetailListResult) {

                if (zbScriptDetailListResult.getResultCode().equalsIgnoreCase("SUCCESS")) {
                    // Entries are keyed from zero, so the current count is the next free key when
                    // existing keys are 0 to count minus one.
                    int dataKey = zbScriptDetailListResult.getResultData().getCount();
                    scriptSave(voiceDescTxt, uploadList, dataType, replyTxt, dataKey);
                }
            }

            @Override
            public void onFail(Request request, IOException e) {
                Toast.makeText(context, "添加失败", Toast.LENGTH_LONG).show();
            }

            @Override
            public void onError(Response response, int errorCode, String msg, Exception e) {
                Log.i("Ex", msg + "," + e);
                Toast.makeText(context, "添加失败", Toast.LENGTH_LONG).show();
            }
        });

    }

    /**
     * Builds and posts the add request. For text the reply is checked and wrapped here, which
     * happens only after the count request has already returned.
     */
    private void scriptSave(final String detailName, final List<String> voiceList, final String dataType, final String dataValue, final int dataKey) {
        ZbjInfoBean selectedRoom = getSelectRoomIndexBean();

        String loadUrl = HttpPath.mcPath() + "/mc/zb/detail/add";
        Map<String, String> params = new HashMap<String, String>();
        params.put("businessId", zbScriptBean.getBusinessId());
        params.put("scriptId", "" + zbScriptBean.getId());
        params.put("detailName", detailName);
        params.put("dataKey", "" + dataKey);
        if ("1".equals(dataType)) {
            params.put("dataType", "7");
            // The 50 limit counts Java chars (UTF-16 units). A longer reply shows the "must not
            // exceed 50 characters" toast and nothing is posted.
            if (dataValue.length() > 50) {
                Toast.makeText(context, "文字回复长度不能大于50个字！", Toast.LENGTH_LONG).show();
                return;
            }
            JSONArray jsonArray = new JSONArray();
            // The single reply is wrapped in a one-element JSON array, so "hi" is sent as ["hi"],
            // the same shape onCreate parses back in edit mode.
            jsonArray.add(dataValue);
            params.put("dataValue", jsonArray.toString());
        } else {
            params.put("dataType", "6");
            // The uploaded values are sent as a JSON array of strings, for example one upload
            // gives a one-element array.
            params.put("dataValue", JSON.toJSONString(voiceList));
        }
        ZbjGoodsBean selectedGoods = getSelectGoodIndexBean();
        // A goods bean with id 0 counts as no selection, so cardId is only sent for a real choice.
        if (selectedGoods != null && selectedGoods.getId() != 0) {
            params.put("cardId", selectedGoods.getCardId());
        }
        // Goods cannot be linked without a room: the save is blocked when a card is chosen, the
        // room selection has id 0 and the script has no zbjId yet. A null room bean does not
        // block.
        if (StringUtils.isNotBlank(params.get("cardId")) && selectedRoom != null && selectedRoom.getId() == 0 && StringUtils.isBlank(zbScriptBean.getZbjId())) {
            Toast.makeText(context, "请先选择直播间，再选择商品", Toast.LENGTH_LONG).show();
            return;
        }
        // The script's room is updated once the checks above have passed.
        if (selectedRoom != null && selectedRoom.getId() != 0) {
            // This post is not awaited; it runs alongside the add request, and its outcome does
            // not affect the add.
            this.scriptOwenShipZbjIdUpdate("" + selectedRoom.getId());
        }

        mHttpHelper.post(loadUrl, params, new FBSimpleCallBack<ZbScriptDetailResult>(this) {
            @Override
            public void onRequestBefore(Request request) {

            }

            @Override
            public void onSuccess(Response response, ZbScriptDetailResult zbScriptDetailResult) {
                Log.i("请求结果：", JSON.toJSONString(zbScriptDetailResult));
                // On any other result code nothing is shown and the screen stays open, so the user
                // can retry.
                if (zbScriptDetailResult.getResultCode().equalsIgnoreCase("SUCCESS")) {
                    Intent intent = new Intent();
                    intent.putExtra("ref", "true");
                    setResult(1002, intent);
                    SortAddActivity.this.finish();
                }
            }

            // Errors and network failures are only logged, so the user gets no message and the
            // screen stays open.
            @Override
            public void onError(Response response, int errorCode, String msg, Exception e) {
                Log.i("Ex", msg + "," + e, e);
            }

            @Override
            public void onFail(Request request, IOException e) {
                e.printStackTrace();
            }
        });
    }

    /**
     * Returns null when the chooser is missing; callers treat null and id 0 both as no goods
     * chosen.
     */
    private ZbjGoodsBean getSelectGoodIndexBean() {
        ZbjGoodsBean goods = null;
        if (goodsChooseService != null) {

            goods = goodsChooseService.getSelectGoodIndexBean();
            Log.i("商品选择下拉框", JSON.toJSONString(goods));
        }
        return goods;
    }

    /**
     * Returns null when the chooser is missing. The save paths then skip the room update, and the
     * goods check cannot block.
     */
    private ZbjInfoBean getSelectRoomIndexBean() {
        ZbjInfoBean room = null;
        if (goodsChooseService != null) {

            room = goodsChooseService.getSelectRoomIndexBean();
            Log.i("直播间选择下拉框", JSON.toJSONString(room));
        }
        return room;
    }

    /**
     * Updates an existing entry by id. The description goes as "detailName". dataValue is only
     * sent for text scripts, so a voice entry keeps its file.
     */
    private void scriptUpdate(ZbScriptDetailBean zbScriptDetailBean, String voiceDescTxt, String replyTxt, final Context context) {
        // A real room selection (id not 0) is posted to the script before the entry update is
        // built.
        ZbjInfoBean selectedRoom = getSelectRoomIndexBean();
        if (selectedRoom != null && selectedRoom.getId() != 0) {
            this.scriptOwenShipZbjIdUpdate("" + selectedRoom.getId());
        }

        String loadUrl = HttpPath.mcPath() + "/mc/zb/detail/update";
        Map<String, String> params = new HashMap<String, String>();
        // Uses the detail bean's own businessId and id, so the update targets exactly the entry
        // passed in from the launching intent.
        params.put("businessId", zbScriptDetailBean.getBusinessId());
        params.put("id", "" + zbScriptDetailBean.getId());

        params.put("detailName", voiceDescTxt);
        // Text replies are re-wrapped as a one-element JSON array. The 50-character limit from
        // scriptSave is not applied on this path.
        if ("1".equals(zbScriptBean.getScriptType())) {
            JSONArray jsonArray = new JSONArray();
            jsonArray.add(replyTxt);
            params.put("dataValue", jsonArray.toString());
        }
        ZbjGoodsBean selectedGoods = getSelectGoodIndexBean();
        if (selectedGoods != null && selectedGoods.getId() != 0) {
            params.put("cardId", selectedGoods.getCardId());
        }
        // The same room-before-goods rule as in scriptSave; when it blocks, the room update above
        // has already been posted.
        if (StringUtils.isNotBlank(params.get("cardId")) && selectedRoom != null && selectedRoom.getId() == 0 && StringUtils.isBlank(zbScriptBean.getZbjId())) {
            Toast.makeText(context, "请先选择直播间，再选择商品", Toast.LENGTH_LONG).show();
            return;
        }
        mHttpHelper.post(loadUrl, params, new FBSimpleCallBack<BaseResult>(context) {
            @Override
            public void onRequestBefore(Request request) {

            }

            @Override
            public void onSuccess(Response response, BaseResult baseResult) {

                if (baseResult.getResultCode().equalsIgnoreCase("SUCCESS")) {
                    Intent intent = new Intent();
                    intent.putExtra("ref", "true");
                    setResult(1002, intent);
                    SortAddActivity.this.finish();
                    Toast.makeText(context, "更新完成", Toast.LENGTH_LONG).show();
                } else {
                    // The server's result message is appended to the "update failed" toast, and
                    // the screen stays open.
                    Toast.makeText(context, "更新失败" + baseResult.getResultMsg(), Toast.LENGTH_LONG).show();
                }
            }

            @Override
            public void onError(Response response, int errorCode, String msg, Exception e) {
                Log.i("Ex", msg + "," + e, e);
            }

            @Override
            public void onFail(Request request, IOException e) {
                e.printStackTrace();
            }
        });
    }

    /**
     * Posts the room id given as zbjId for the current script, identified by the script bean's
     * businessId and id. Success is ignored and failures are only logged, so callers never learn
     * whether it worked.
     */
    private void scriptOwenShipZbjIdUpdate(final String zbjId) {
        String loadUrl = HttpPath.mcPath() + "/mc/zb/script/update";
        Map<String, String> params = new HashMap<String, String>();
        params.put("businessId", zbScriptBean.getBusinessId());
        params.put("id", "" + zbScriptBean.getId());
        params.put("zbjId", zbjId);

        mHttpHelper.post(loadUrl, params, new FBSimpleCallBack<BaseResult>(this) {
            @Override
            public void onRequestBefore(Request request) {

            }

            @Override
            public void onSuccess(Response response, BaseResult result) {


            }


            @Override
            public void onFail(Request request, IOException e) {
                e.printStackTrace();
            }

            @Override
            public void onError(Response response, int errorCode, String msg, Exception e) {
                Log.i("Ex", msg + "," + e, e);
            }
        });
    }
}
