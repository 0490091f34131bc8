/*
 * Activity screen for adding or editing one timed-reply entry of a script, as either a text reply
 * or a recorded or picked audio file. The script type from the intent picks the branch; any other
 * value is treated as audio. onCreate reads the room, script and optional detail beans from the
 * intent, toggles the text or voice layouts, wires recording and file picking, and prefills the
 * fields when a detail is passed. Save goes to scriptAdd, which posts a text entry directly or
 * uploads audio through UploadVoiceFilesTask before timeScriptSave, or to timeScriptUpdate for an
 * existing detail. Both save paths read the room and goods picked in ScriptGoodsChooseService, may
 * post a separate room change for the script, and on a SUCCESS result return a "ref" extra with
 * result code 1002 and finish.
 */
package com.caldalor.zbj.activity.respset;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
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

public class TimeAddActivity extends BaseActivity {

    /**
     * Detail being edited; null means add mode, and every later null check on it chooses between
     * the add and update paths.
     */
    private ZbScriptDetailBean zbScriptDetailBean;
    /**
     * Script that owns the entry; it must be in the intent, since onCreate dereferences it at
     * once. Its type picks text or voice, and its business id and id go into every request.
     */
    private ZbScriptBean zbScriptBean;
    /**
     * Static helper set in onCreate and used by all three post requests and by the goods chooser.
     */
    private static OkHttpHelper mHttpHelper;
    /**
     * Created only on the voice branch and stays null for text scripts, which is why save and back
     * check it before stopping a recording.
     */
    private VoiceButtonEvent voiceButtonEvent;
    private View contentView;
    private ZbjInfoBean zbjInfo;
    /**
     * Matched in onActivityResult so that only the audio picker's result is handled there.
     */
    private static final int FILE_PICKER_REQUEST_CODE = 123; // 你可以设置任何喜欢的请求码
    /**
     * Holds the room and goods pickers bound to the content view; both save paths read their
     * current selections from it.
     */
    private ScriptGoodsChooseService goodsChooseService;

    /**
     * Static context set to this activity in onCreate and handed to the recorder, the chooser
     * service, the upload task and toasts.
     */
    private static Context context;

    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        setContentView(R.layout.zb_script_time_add);
        mHttpHelper = OkHttpHelper.getInstance(this);
        context = this;
        Intent intent = getIntent();
        zbjInfo = (ZbjInfoBean)intent.getSerializableExtra("zbjInfo");
        zbScriptBean = (ZbScriptBean)intent.getSerializableExtra("zbScriptBean");
        zbScriptDetailBean = (ZbScriptDetailBean)intent.getSerializableExtra("zbScriptDetailBean");
        // Root view passed to the recorder and chooser and searched again in onActivityResult for
        // the voice widgets.
        contentView = findViewById(android.R.id.content);

        // "1".equals is null-safe, so a null script type falls to the voice branch instead of
        // throwing.
        if("1".equals(zbScriptBean.getScriptType())){
            //表示是文字回复
            // 定时回复
            LinearLayout voiceLay = (LinearLayout) findViewById(R.id.voice_lay);
            voiceLay.setVisibility(View.GONE);
            LinearLayout choiceFileLay = (LinearLayout) findViewById(R.id.time_choose_file_lay);
            choiceFileLay.setVisibility(View.GONE);
            //文字回复
            LinearLayout replyLay = (LinearLayout) findViewById(R.id.reply_lay_view);
            replyLay.setVisibility(View.VISIBLE);

        }else{
            //表示是录音回复
            //初始化录音
            voiceButtonEvent = new VoiceButtonEvent();
            // The recorder gets the root view; the stopVoiceEvent calls on save, back and file
            // picking end any recording in progress.
            voiceButtonEvent.setAudioRecord(
                    new AudioRecorder(),
                    TimeAddActivity.context, contentView);
// 绑定按钮点击事件
            findViewById(R.id.btn_control).setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    voiceButtonEvent.onTouchEvent(event);
                    // Returning true consumes every touch, so btn_control receives the whole down,
                    // move and up sequence and passes each event to the recorder.
                    return true;
                }
            });
            Button button = (Button) findViewById(R.id.mStartVoice);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    //开始录音
                    voiceButtonEvent.startVoiceEvent(v);
                }
            });
            //选择本地文件
            findViewById(R.id.time_choose_file_lay).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Any recording is stopped before the picker screen opens.
                    voiceButtonEvent.stopVoiceEvent(v);
                    Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
                    intent.setType("audio/*");
                    // setFlags replaces existing flags and asks for read, write and persistable
                    // grants on the returned document URI.
                    intent.setFlags(Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION
                            | Intent.FLAG_GRANT_READ_URI_PERMISSION
                            | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                    // The chosen file comes back in onActivityResult under this request code.
                    startActivityForResult(intent, FILE_PICKER_REQUEST_CODE);
                }
            });
        }
        //初始化商品选择器
        goodsChooseService = new ScriptGoodsChooseService(TimeAddActivity.context, mHttpHelper,
                zbjInfo, zbScriptBean, zbScriptDetailBean);
        // Binding now lets both save paths read the picked room and goods later.
        goodsChooseService.bindGoodsChooseView(contentView);
        // A passed detail switches the screen to edit mode, with the title changed and the fields
        // filled from the stored values.
        if(zbScriptDetailBean != null){
            //表示是修改的
            TextView textView = (TextView) findViewById(R.id.title_text);
            textView.setText("定时回复修改");
            EditText timeIntervalEditText = (EditText) findViewById(R.id.text_time_interval);
            timeIntervalEditText.setText(zbScriptDetailBean.getDataKey());
            Editable timeEditable = timeIntervalEditText.getText();
            // Moves the caret to the end of the prefilled interval text.
            timeIntervalEditText.setSelection(timeEditable.length());
            EditText voiceDescTxt = (EditText) findViewById(R.id.voice_desc_txt);
            voiceDescTxt.setText(zbScriptDetailBean.getDetailName());
            if("1".equals(zbScriptBean.getScriptType())){
                //表示是文字回复
                EditText replyEditText = (EditText) findViewById(R.id.reply_text);
                // Only a value starting with "[" is parsed as a JSON array and its first element
                // shown, so ["hi","x"] shows hi; a blank value, any other value or an empty array
                // leaves the field empty.
                if(StringUtils.isNotBlank(zbScriptDetailBean.getDataValue())
                        && zbScriptDetailBean.getDataValue().startsWith("[")){
                    JSONArray voiceList = JSON.parseArray(zbScriptDetailBean.getDataValue());
                    if(voiceList.size() > 0){
                        replyEditText.setText(voiceList.getString(0));
                    }
                }
            }else{
                //表示是录音回复
                TextView voiceUrl = (TextView) findViewById(R.id.voice_url);
                if(StringUtils.isNotBlank(zbScriptDetailBean.getDataValue())
                        && zbScriptDetailBean.getDataValue().startsWith("[")){
                    JSONArray voiceList = JSON.parseArray(zbScriptDetailBean.getDataValue());
                    if(voiceList.size() > 0){
                        voiceUrl.setText(voiceList.getString(0));
                    }
                }
                // Voice edit mode shows the voice_start row with the stored file and hides the
                // recorder and file picker rows.
                LinearLayout voiceStartLay = (LinearLayout) findViewById(R.id.voice_start);
                voiceStartLay.setVisibility(View.VISIBLE);
                LinearLayout voiceLay = (LinearLayout) findViewById(R.id.voice_lay);
                voiceLay.setVisibility(View.GONE);
                LinearLayout choiceFileLay = (LinearLayout) findViewById(R.id.time_choose_file_lay);
                choiceFileLay.setVisibility(View.GONE);
            }
        }
        // Stops any recording first, then updates when editing or adds when creating.
        findViewById(R.id.btn_save).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //停止录音
                if(voiceButtonEvent != null){
                    voiceButtonEvent.stopVoiceEvent(v);
                }
                if (zbScriptDetailBean != null) {
                    String dataKey = ((EditText) findViewById(R.id.text_time_interval)).getText().toString().trim();
                    String detailName = ((EditText) findViewById(R.id.voice_desc_txt)).getText().toString().trim();
                    // reply_text is read for voice scripts too; timeScriptUpdate uses it only when
                    // the script type is "1".
                    String replyText = ((EditText) findViewById(R.id.reply_text)).getText().toString().trim();
                    //编辑操作，更新脚本
                    timeScriptUpdate(zbScriptDetailBean, dataKey, detailName, replyText, TimeAddActivity.context);
                } else {
                    //添加操作，保存脚本
                    scriptAdd();
                }
            }
        });
        // 返回按钮点击事件
        findViewById(R.id.button_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(voiceButtonEvent != null){
                    //停止录音
                    voiceButtonEvent.stopVoiceEvent(v);
                }
                // Leaves without setting a result, so the caller gets no "ref" extra.
                finish();
            }
        });

    }

    @Override
    public void onBackPressed() {
        if(voiceButtonEvent != null){
            //停止录音
            contentView = findViewById(android.R.id.content);
            // The root view is fetched again and passed to stop the recording before the screen
            // closes.
            voiceButtonEvent.stopVoiceEvent(contentView);
        }
        finish();
        super.onBackPressed();
    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelling the picker returns another result code, so the fields stay as they were.
        if (requestCode == FILE_PICKER_REQUEST_CODE && resultCode == RESULT_OK) {
            Uri uri = data.getData();
            // The content URI is resolved to a path by FileUtils; scriptAdd later reads that path
            // from voice_url as the file to upload.
            String filePath = FileUtils.getFileFromContentUri(context, uri);
            LinearLayout voiceLay = (LinearLayout) contentView.findViewById(R.id.voice_lay);
            voiceLay.setVisibility(View.GONE);
            LinearLayout voiceStartLay = (LinearLayout)contentView.findViewById(R.id.voice_start);
            voiceStartLay.setVisibility(View.VISIBLE);
            TextView voiceUrl = contentView.findViewById(R.id.voice_url);
            voiceUrl.setText(filePath);
            // The path stays in voice_url's text while the view is hidden, so scriptAdd can still
            // read it.
            voiceUrl.setVisibility(View.GONE);
        }
    }
    /**
     * Reads all four fields. A text entry needs an interval and reply text, a voice entry needs an
     * interval and a path in voice_url, and the description may be blank.
     */
    private void scriptAdd(){

        EditText timeIntervalEditText = (EditText) findViewById(R.id.text_time_interval);
        EditText voiceDescTxt = (EditText) findViewById(R.id.voice_desc_txt);
        TextView voiceUrl = (TextView) findViewById(R.id.voice_url);
        EditText replyEditText = (EditText) findViewById(R.id.reply_text);

        String dataKey = timeIntervalEditText.getText().toString().trim();
        String detailName = voiceDescTxt.getText().toString().trim();
        String voiceUrlTxt = voiceUrl.getText().toString().trim();
        String replyText = replyEditText.getText().toString().trim();
        if("1".equals(zbScriptBean.getScriptType())){
            //表示是文字回复
            if(StringUtils.isBlank(dataKey) || StringUtils.isBlank(replyText)){
                Toast.makeText(this, "脚本信息不能为空！", Toast.LENGTH_SHORT).show();
                return;
            }
            //保存数据
            timeScriptSave(dataKey, detailName, null,"1", replyText);
        }else{
            if(StringUtils.isBlank(dataKey) || StringUtils.isBlank(voiceUrlTxt)){
                Toast.makeText(this, "脚本信息不能为空！", Toast.LENGTH_SHORT).show();
                return;
            }
            // The single path is wrapped in a list because the upload task takes a list of files.
            ArrayList<String> voiceUrlList = new ArrayList<>();
            voiceUrlList.add(voiceUrlTxt);
            //录音回复，先保存录音文件
            uploadVoiceFilesAndProceed(TimeAddActivity.context, mHttpHelper, dataKey, detailName, voiceUrlList);
        }
    }
    /**
     * 上传录音文件后保存回复信息
     */
    private void uploadVoiceFilesAndProceed(Context context,
                                            OkHttpHelper mHttpHelper,
                                            String dataKey,
                                            String detailName,
                                            ArrayList<String> voiceFiles) {

        // Uploads the files under the script's business id; the listener receives the list of
        // resulting URLs.
        UploadVoiceFilesTask task = new UploadVoiceFilesTask(context, mHttpHelper, voiceFiles,
                zbScriptBean.getBusinessId(),
                new OnUploadFinishedListener() {
                    @Override
                    public void onUploadFinished(List<String> voiceUrlList) {
                        // 这里是上传任务完成后的回调
                        if (voiceUrlList.size() == voiceFiles.size()) {
                            // 如果所有文件都成功上传，继续进行脚本保存
                            timeScriptSave(dataKey, detailName, voiceUrlList,"0", "");
                        }
                    }
                });
        // Starts the upload; the save happens later, inside the listener.
        task.execute();
    }
    /**
     * 文字回复直接保存
     * 录音回复，录音文件保存成功后，保存回复信息
     */
    private void timeScriptSave(String dataKey, String detailName, List<String> voiceUrlList,
                                String replyType, String replyText){
        // The room selection is read first, because both the goods check and the room change below
        // depend on it.
        ZbjInfoBean selectedZbj = getSelectRoomIndexBean();

        String scriptAddUrl = HttpPath.mcPath() + "/mc/zb/detail/add";
        Map<String,String> scriptData = new HashMap<>();
        scriptData.put("businessId", zbScriptBean.getBusinessId());
        // Concatenation turns the numeric id into a string, since every request parameter is a
        // String.
        scriptData.put("scriptId",zbScriptBean.getId()+"");
        scriptData.put("dataKey",dataKey);
        scriptData.put("detailName",detailName);
        // replyType "1" builds a text entry; any other value builds a voice entry from
        // voiceUrlList.
        if("1".equals(replyType)){
            //文字回复
            scriptData.put("dataType","4");
            // The limit counts Java chars. For example, 50 Chinese characters pass and 51 are
            // rejected, before the room update below is sent.
            if(replyText.length() > 50){
                Toast.makeText(TimeAddActivity.context, "文字回复长度不能大于50个字！",
                        Toast.LENGTH_LONG).show();
                return;
            }
            // The reply is wrapped in a one-element JSON array, e.g. hi becomes ["hi"], the same
            // shape the edit prefill in onCreate parses.
            JSONArray voiceList = new JSONArray();
            voiceList.add(replyText);
            scriptData.put("dataValue", voiceList.toString());
        }else{
            // 录音回复
            scriptData.put("dataType","1");
            // 提取voiceUrl列表中的所有字符串，并创建一个JSON数组
            scriptData.put("dataValue", JSON.toJSONString(voiceUrlList));
        }
        //商品选择, 需要先选择商品所属的直播间
        ZbjGoodsBean zbjGoodsBean = getSelectGoodIndexBean();
        //选中商品，保存商品的id
        if(zbjGoodsBean != null && zbjGoodsBean.getId() != 0){
            // cardId is set only for a goods item with a non-zero id; otherwise the key is absent,
            // get returns null and the room check below is skipped.
            scriptData.put("cardId", zbjGoodsBean.getCardId());
        }
        //如果商品id不为空，直播间未选择，提示用户选择一个直播间
        if(StringUtils.isNotBlank(scriptData.get("cardId"))
                && selectedZbj != null && selectedZbj.getId() == 0
                && StringUtils.isBlank(zbScriptBean.getZbjId())){
            // Reached when goods are picked, the room picker holds id 0 and the script has no
            // zbjId; with no chooser, selectedZbj is null and the save is not blocked.
            Toast.makeText(TimeAddActivity.context, "请先选择直播间，再选择商品",
                    Toast.LENGTH_LONG).show();
            return;
        }
        //更新脚本的所属直播间信息
        // A room id of 0 means no room was picked. The room reassignment is posted separately, and
        // the detail request below does not wait for its response.
        if(selectedZbj != null && selectedZbj.getId() != 0){
            // 进行脚本信息的更新操作
            scriptOwenShipZbjIdUpdate(selectedZbj.getId()+"");
        }
        // A SUCCESS result, compared ignoring case, returns "ref" = "true" with result code 1002
        // and closes; other results, errors and failures only log, and the screen stays open.
        mHttpHelper.post(scriptAddUrl, scriptData, new FBSimpleCallBack<ZbScriptDetailResult>(this) {
            @Override
            public void onSuccess(Response response, ZbScriptDetailResult data) {
                Log.i("请求结果：", JSON.toJSONString(data));
                if (data.getResultCode().equalsIgnoreCase("SUCCESS")) {
                    Intent result = new Intent();
                    result.putExtra("ref", "true");
                    setResult(1002, result);
                    finish();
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
            @Override
            public void onRequestBefore(Request request) {
            }
        });
    }

    /**
     * 获取选择器中选择的商品的信息
     */
    private ZbjGoodsBean getSelectGoodIndexBean(){
        // Stays null when no chooser exists; callers treat null like an unpicked item.
        ZbjGoodsBean zbjGoodsBean = null;
        if(goodsChooseService != null){
            zbjGoodsBean = goodsChooseService.getSelectGoodIndexBean();
            Log.i("商品选择下拉框", JSON.toJSONString(zbjGoodsBean));
        }
        return zbjGoodsBean;
    }
    /**
     * 获取选择器中选择的直播间的信息
     */
    private ZbjInfoBean getSelectRoomIndexBean(){
        // Stays null when no chooser exists; callers then skip both the room change and the goods
        // check.
        ZbjInfoBean zbjInfoBean = null;
        if(goodsChooseService != null){
            zbjInfoBean = goodsChooseService.getSelectRoomIndexBean();
            Log.i("直播间选择下拉框", JSON.toJSONString(zbjInfoBean));
        }
        return zbjInfoBean;
    }

    /**
     * 定时回复更新
     */
    private void timeScriptUpdate(ZbScriptDetailBean zbScriptDetailBean,
                         String dataKey, String detailName, String replyText, Context context) {
        //更新脚本的所属直播间信息
        ZbjInfoBean selectedZbj = getSelectRoomIndexBean();
        // In the update path the room change is posted before the goods check below, so it is sent
        // even when that check returns early.
        if(selectedZbj != null && selectedZbj.getId() != 0){
            // 进行脚本信息的更新操作
            scriptOwenShipZbjIdUpdate(selectedZbj.getId()+"");
        }
        // The update targets the detail's own id and business id, not the script's.
        String detailUpdateUrl = HttpPath.mcPath() + "/mc/zb/detail/update";
        Map<String,String> params = new HashMap<>();
        params.put("businessId", zbScriptDetailBean.getBusinessId());
        params.put("id",zbScriptDetailBean.getId()+"");
        params.put("dataKey", dataKey);
        params.put("detailName", detailName);
        // Only text scripts send dataValue; a voice edit sends no dataValue in this request.
        if("1".equals(zbScriptBean.getScriptType())){
            //文本类型
            JSONArray voiceList = new JSONArray();
            voiceList.add(replyText);
            params.put("dataValue", voiceList.toString());
        }
        //商品选择
        ZbjGoodsBean zbjGoodsBean = getSelectGoodIndexBean();
        //选中商品，保存商品的id
        if(zbjGoodsBean != null && zbjGoodsBean.getId() != 0){
            // Same rule as in timeScriptSave: only a goods item with a non-zero id adds cardId.
            params.put("cardId", zbjGoodsBean.getCardId());
        }
        //如果商品id不为空，直播间未选择，提示用户选择一个直播间
        if(StringUtils.isNotBlank(params.get("cardId"))
                && selectedZbj != null && selectedZbj.getId() == 0
                && StringUtils.isBlank(zbScriptBean.getZbjId())){
            // Stops before the update request when goods are picked but neither the picker nor the
            // script has a room.
            Toast.makeText(context, "请先选择直播间，再选择商品",
                    Toast.LENGTH_LONG).show();
            return;
        }
        // The callback is built with the context passed in, which onCreate supplies as this
        // activity.
        mHttpHelper.post(detailUpdateUrl, params, new FBSimpleCallBack<BaseResult>(context) {
            @Override
            public void onSuccess(Response response, BaseResult data) {
                if (data.getResultCode().equalsIgnoreCase("SUCCESS")) {
                    Intent result = new Intent();
                    result.putExtra("ref", "true");
                    setResult(1002, result);
                    finish();
                    // The toast uses the passed context after finish.
                    Toast.makeText(context, "更新完成", Toast.LENGTH_LONG).show();
                } else {
                    // A non-SUCCESS result shows the server message and keeps the screen open for
                    // another try.
                    Toast.makeText(context, "更新失败" + data.getResultMsg(),
                            Toast.LENGTH_LONG).show();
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

            @Override
            public void onRequestBefore(Request request) {
            }
        });
    }
    /**
     * 更新脚本的所属直播间信息
     */
    private void scriptOwenShipZbjIdUpdate(String zbjId){
        // Posts to the script-level endpoint, which sets the room id on the whole script rather
        // than on this detail.
        String updateScriptUrl = HttpPath.mcPath() + "/mc/zb/script/update";
        Map<String, String> updateData = new HashMap<>();
        updateData.put("businessId", zbScriptBean.getBusinessId()); // 商家ID
        updateData.put("id",zbScriptBean.getId()+"");
        updateData.put("zbjId",zbjId);
        // 发送请求更新脚本信息
        mHttpHelper.post(updateScriptUrl, updateData, new FBSimpleCallBack<BaseResult>(this) {
            // The success body is ignored and callers do not wait for it; errors and failures are
            // only logged.
            @Override
            public void onSuccess(Response response, BaseResult data) {
            }
            @Override
            public void onError(Response response, int errorCode, String msg, Exception e) {
                Log.i("Ex", msg + "," + e, e);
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
