/*
 * Edits the ordered list of audio replies for one script detail entry. Each reply is a row in
 * reproot holding a URL, content URI or file path; a row can be played, removed, added from the
 * system file picker, or recorded in a dialog. On save, the text of every row is collected in
 * display order and passed to an upload task. When that task returns one result per row, the
 * results go as a JSON array to the detail update or add endpoint, chosen by the "type" extra. All
 * rows share the single mPlayer field, and the two permission fields decide which path rec takes.
 */
package com.caldalor.zbj.activity.respset;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.caldalor.zbj.R;
import com.caldalor.zbj.activity.AnQuanSetActivity;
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
import com.caldalor.zbj.service.DeleteOSSVoiceTask;
import com.caldalor.zbj.service.DownVoiceTask;
import com.caldalor.zbj.service.GetOneDownloadFinishedListener;
import com.caldalor.zbj.service.OnUploadFinishedListener;
import com.caldalor.zbj.service.ScriptGoodsChooseService;
import com.caldalor.zbj.service.UploadVoiceFilesTask;
import com.caldalor.zbj.service.VoiceButtonEvent;
import com.caldalor.zbj.utils.FileUtils;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class SceneReplyAudioActivity extends BaseActivity {
    private Context context;

    /**
     * Replaced by a new instance each time rec opens the recording dialog; onBackPressed stops
     * only the most recent one.
     */
    private VoiceButtonEvent voiceButtonEvent;
    private static final int FILE_PICKER_REQUEST_CODE = 123;
    /**
     * Used both for the runtime permission request and for launching AnQuanSetActivity, so
     * onActivityResult and onRequestPermissionsResult each see this code for different reasons.
     */
    private static final int PERMISSION_REQUEST_CODE = 456;
    private View view_custom;
    private AlertDialog zbscriptTimeAddViewAlert = null;
    private AlertDialog.Builder builder = null;
    private AlertDialog keywordVoiceDailog = null;
    private OkHttpHelper mHttpHelper;

    // 要删除的文件集合
    private ArrayList<String> toBeDelList = new ArrayList<>();
    /**
     * One player shared by every row, so starting a clip in any row replaces and releases whatever
     * player was there before.
     */
    private MediaPlayer mPlayer;
    /**
     * When this equals "edit", editInit fills rows from the stored value and the upload listener
     * calls keyword_update instead of keyword_save.
     */
    String editType;
    String dataType;
    private ZbScriptDetailBean zbScriptDetailBean;
    private ScriptGoodsChooseService goodsChooseService;
    private ZbjInfoBean zbjInfo;
    ZbScriptBean zbScriptBean;
    LinearLayout reproot;
    /**
     * Cleared on every file picker result and appended to by picks and recordings; saving reads
     * the rows in reproot rather than this list.
     */
    private ArrayList<String> selectedFilePaths = new ArrayList<>();
    /**
     * Starts true and is set false in onCreate if any entry of permissions is not yet granted.
     */
    private boolean allPermissionsGranted = true;
    /**
     * 0 means the runtime request has not been denied yet, so rec asks for it; 1 is set after a
     * denial, so rec offers the settings screen instead.
     */
    private int getPermissionsIndex = 0;
    private String[]permissions = new String[]{Manifest.permission.RECORD_AUDIO,Manifest.permission.WRITE_EXTERNAL_STORAGE};
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_scene_reply_audio);
        context = this;
        mHttpHelper = OkHttpHelper.getInstance(this);
        reproot = (LinearLayout)super.findViewById(R.id.reproot);

        // Stops at the first missing permission, which is enough to mark recording as not yet
        // allowed.
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
                // 权限未授予
                allPermissionsGranted = false;
                break;
            }
        }
        // 获取传递过来的 Intent
        Intent intent = getIntent();
        // 解析传递过来的数据
        zbjInfo = (ZbjInfoBean) intent.getSerializableExtra("zbjInfo");
        // 解析传递过来的数据
        zbScriptBean = (ZbScriptBean) intent.getSerializableExtra("zbScriptBean");
        // 解析传递过来的数据
        zbScriptDetailBean = (ZbScriptDetailBean) intent.getSerializableExtra("zbScriptDetailBean");
        editType = intent.getStringExtra("type");
        dataType = intent.getStringExtra("dataType");
        // The title shows the detail's dataKey only when one is present; otherwise the layout's
        // own title text stays.
        if(zbScriptDetailBean != null && zbScriptDetailBean.getDataKey() != null){
            TextView title = (TextView)super.findViewById(R.id.title);
            title.setText(zbScriptDetailBean.getDataKey());
        }
        // Rows are built before the goods chooser service is created, so reproot is already
        // populated when the chooser binds to the content view.
        this.editInit();
        View rootView = findViewById(android.R.id.content);
        // The chooser gets the same three beans from the intent; getSelectGoodIndexBean and
        // getSelectRoomIndexBean later read back the user's choices from it.
        goodsChooseService = new ScriptGoodsChooseService(this
                ,OkHttpHelper.getInstance(this)
                ,this.zbjInfo
                ,this.zbScriptBean
                ,this.zbScriptDetailBean);
        goodsChooseService.bindGoodsChooseView(rootView);
    }
    /**
     * In edit mode with a detail bean, dataValue is read as a JSON array, one row per element in
     * order. If parsing throws, the value is split on commas instead, so a.mp3,b.mp3 would give
     * two rows. A blank value or a missing bean gives no rows; outside edit mode one empty row is
     * added.
     */
    private void editInit(){
        if(StringUtils.isNotBlank(editType) && "edit".equals(editType)){
            if(zbScriptDetailBean != null){
                String value = zbScriptDetailBean.getDataValue();
                if(StringUtils.isNotBlank(value)){
                    try{
                        JSONArray array = JSONArray.parseArray(value);
                        for(int i = 0; i < array.size(); i ++){
                            this.addRep(array.getString(i));
                        }
                    }catch (Exception ex){
                        String[] parts = value.split(",");
                        for(int i = 0; i < parts.length; i ++){
                            this.addRep(parts[i]);
                        }
                    }
                }
            }


        }else{
            // One empty row gives a new entry a first slot; its play button does nothing while the
            // text stays blank.
            this.addRep("");
        }
    }
    public void back(View view){
        this.finish();
    }
    @Override
    protected void onDestroy() {
        // A clip that is still playing is stopped, and the player let go, before the activity is
        // torn down.
        if(mPlayer != null && mPlayer.isPlaying())
            mPlayer.stop();
        if(mPlayer != null)
            mPlayer.release();
        super.onDestroy();
    }
    /**
     * Inflates one reply row, shows content in it, wires its play/pause and delete buttons, and
     * appends it to reproot. The order rows are added is the order they are saved. With a null
     * content, the play button gets no listener and the warning text stays visible.
     */
    private void addRep(String content){
        final View v = LayoutInflater.from(this).inflate(R.layout.activity_keword_add_voice_item, null);
        TextView voicePathText = (TextView)v.findViewById(R.id.keyword_voice_tv);
        TextView warnText = (TextView)v.findViewById(R.id.voice_text_warn_1);
        if(content != null){
            voicePathText.setText(content);
            Button start = (Button)v.findViewById(R.id.voice_start_1);
            start.setBackgroundResource(R.mipmap.start);
            start.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The row's views are looked up at click time, so playback uses whatever text
                    // the row shows at that moment.
                    TextView textView = (TextView)v.findViewById(R.id.keyword_voice_tv);
                    Button button = (Button)v.findViewById(R.id.voice_start_1);
                    TextView tv = (TextView)v.findViewById(R.id.voice_text_warn_1);
                    String fileName = textView.getText().toString();
                    Log.i("文件内容",fileName);
                    if(StringUtils.isNotBlank(fileName)){
                        try{
                            // If any clip is playing, including one started from another row, this
                            // click only pauses it and resets this row's icon instead of starting
                            // a new clip.
                            if(mPlayer != null && mPlayer.isPlaying()){
                                mPlayer.pause();
                                button.setBackgroundResource(R.mipmap.start);
                            }else{
                                button.setBackgroundResource(R.mipmap.pause);
                                // The old player is released before a new one takes its place, so
                                // at most one MediaPlayer is held by the activity.
                                if(mPlayer != null)
                                    mPlayer.release();
                                final MediaPlayer player = new MediaPlayer();
                                mPlayer = player;
                                if(fileName.startsWith("http://") || fileName.startsWith("https://")){
                                    // The callback uses the player created for this click rather
                                    // than mPlayer, so it prepares and starts that player once the
                                    // download reports a non-blank local path.
                                    DownVoiceTask task = new DownVoiceTask(fileName,new GetOneDownloadFinishedListener(){
                                        @Override
                                        public void onDownFinished(String localPath) {
                                            //一旦需要立即播放的话 需要先获取远程音频文件

                                            if(StringUtils.isNotBlank(localPath)){
                                                try{
                                                    player.setDataSource(localPath);
                                                    player.prepare();
                                                    player.start();
                                                }catch(Exception ex){
                                                    Log.i("mPlayer","语音播放异常"+ex.getMessage(),ex);
                                                }
                                            }

                                        }
                                    });
                                    task.execute();
                                }else if(fileName.startsWith("content://")){
                                    mPlayer.setDataSource(context, Uri.parse(fileName));
                                    mPlayer.prepare();
                                    mPlayer.start();
                                }else{
                                    mPlayer.setDataSource(fileName);
                                    mPlayer.prepare();
                                    mPlayer.start();
                                }

                                // When the clip ends, this row's button goes back to the start
                                // icon.
                                mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                                    @Override
                                    public void onCompletion(MediaPlayer mp) {
                                        button.setBackgroundResource(R.mipmap.start);
                                    }
                                });
                            }

                        }catch (Exception e){
                            Log.i("mPlayer","语音播放异常"+e.getMessage(),e);
                        }
                    }


                }
            });
            warnText.setVisibility(View.GONE);
        }
        // Removing the row from reproot also removes its entry from what save collects, since
        // saving reads only the rows still present.
        v.findViewById(R.id.keyword_voice_btn_del).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                reproot.removeView(v);
            }
        });
        reproot.addView(v);
    }


    /**
     * Returns the chooser's selected goods, or null when no chooser exists; callers treat an id of
     * 0 as no selection.
     */
    private ZbjGoodsBean getSelectGoodIndexBean(){
        if(goodsChooseService != null){
            ZbjGoodsBean goods = goodsChooseService.getSelectGoodIndexBean();
            Log.i("商品选择下拉框",JSON.toJSONString(goods));
            return goods;
        }
        return null;
    }
    /**
     * Returns the chooser's selected room, or null when no chooser exists; callers treat an id of
     * 0 as no selection.
     */
    private ZbjInfoBean getSelectRoomIndexBean(){
        if(goodsChooseService != null){
            ZbjInfoBean room = goodsChooseService.getSelectRoomIndexBean();
            Log.i("直播间选择下拉框",JSON.toJSONString(room));
            return room;
        }
        return null;
    }
    public void add1(View view){
        choose_file_area_click_enent(view);
    }
    /**
     * Any playing clip is stopped before the picker opens. The picker allows several audio files,
     * and its result arrives in onActivityResult under FILE_PICKER_REQUEST_CODE.
     */
    public void choose_file_area_click_enent(View view){
        if(mPlayer != null && mPlayer.isPlaying())
            mPlayer.stop();
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        intent.setType("audio/*");
        intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true); // 允许选择多个音频文件
        intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
        startActivityForResult(intent, FILE_PICKER_REQUEST_CODE);
    }
    public void add2(View view){
        rec(view);
    }
    public void save(View view){
        keyword_resp_set_save_click_enent();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == PERMISSION_REQUEST_CODE) {
            // Only grantResults[0] is checked; it matches permissions[0], RECORD_AUDIO, so that
            // entry alone decides the outcome.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // 权限被授予，执行录音操作
                allPermissionsGranted = true;
            } else {
                // 权限被拒绝，可以提示用户重新授权
                allPermissionsGranted = false;
                // After a denial the next rec call shows the settings dialog rather than asking
                // the system again.
                getPermissionsIndex = 1;
            }
        }
    }

    /**
     * Works in three stages. If permissions are missing and were never denied, it requests them
     * and returns. After a denial, it shows a dialog leading to AnQuanSetActivity. Otherwise it
     * builds and shows the recording dialog.
     */
    public void rec(View view){

        if(!allPermissionsGranted && getPermissionsIndex == 0){
            ActivityCompat.requestPermissions(this, this.permissions, PERMISSION_REQUEST_CODE);
            return;
        }
        if(!allPermissionsGranted && getPermissionsIndex == 1){
            // 创建 AlertDialog
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("提示！");
            builder.setMessage("获取权限失败，因此该功能无法使用。点击确定重新设置权限！");
            builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // 用户点击确定按钮后执行的操作
                    Intent intent = new Intent();
                    //指定包名和目标Activity的全路径名
                    intent.setClass(SceneReplyAudioActivity.this, AnQuanSetActivity.class);
                    // Started for a result under PERMISSION_REQUEST_CODE, so returning from that
                    // screen makes onActivityResult check RECORD_AUDIO again.
                    startActivityForResult(intent, PERMISSION_REQUEST_CODE);
                }
            });
            builder.setNegativeButton("取消", null);

            // 显示 AlertDialog
            AlertDialog alertDialog = builder.create();
            alertDialog.show();
            return;
        }

        // A new builder, dialog view and dialog are made on every call; being non-cancelable, the
        // dialog closes only through its own buttons.
        builder = new AlertDialog.Builder(context);
        view_custom = LayoutInflater.from(context).inflate(R.layout.dailog_keyword_voice,null,false);
        builder.setView(view_custom);
        builder.setCancelable(false);

        keywordVoiceDailog = builder.create();
        voiceButtonEvent = new VoiceButtonEvent();
        // The recorder is tied to this dialog's view; the save button later reads the recorded
        // path back from that view's voice_url text.
        voiceButtonEvent.setAudioRecord(new AudioRecorder(),context,view_custom);



        // Closing dismisses the dialog and stops recording; no row is added.
        view_custom.findViewById(R.id.btn_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                keywordVoiceDailog.dismiss();
                voiceButtonEvent.stopVoiceEvent(v);
                TextView app_url = (TextView)view_custom.findViewById(R.id.voice_url);
                if(StringUtils.isNotBlank(app_url.getText().toString())){
                    File afile = new File(app_url.getText().toString());
                }
            }
        });

        // Every touch on the control button goes to voiceButtonEvent, and returning true consumes
        // the event so the button's own click handling does not run.
        view_custom.findViewById(R.id.btn_control).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                Log.i("按下录音的按钮的时候",""+allPermissionsGranted);
                voiceButtonEvent.onTouchEvent(event);
                return true;
            }
        });
        // 开始
        Button mStartVoice = (Button)view_custom.findViewById(R.id.mStartVoice);
        mStartVoice.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                voiceButtonEvent.startVoiceEvent(v);
            }
        });
        view_custom.findViewById(R.id.btn_save).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Recording is stopped before the path is read, so the file is finished when its
                // length is shown and its row is added.
                voiceButtonEvent.stopVoiceEvent(v);
                TextView tv = (TextView)view_custom.findViewById(R.id.voice_url);
                String path = tv.getText().toString();
                // With no recorded path, a message is shown and the dialog stays open for another
                // try.
                if(StringUtils.isBlank(path)){
                    Toast.makeText(SceneReplyAudioActivity.this,"未找到语音！",Toast.LENGTH_SHORT).show();
                    return;
                }
                File voiceFile = new File(path);
                // Shows the recorded file's size in bytes.
                Toast.makeText(SceneReplyAudioActivity.this,""+voiceFile.length(),Toast.LENGTH_LONG).show();

                SceneReplyAudioActivity.this.selectedFilePaths.add(voiceFile.getAbsolutePath());

                // The recording becomes a new row with its absolute path, played later through the
                // plain file-path branch.
                SceneReplyAudioActivity.this.addRep(voiceFile.getAbsolutePath());
                keywordVoiceDailog.dismiss();


            }
        });
        // Behaves like the close button: dismisses, stops recording, and adds nothing.
        view_custom.findViewById(R.id.btn_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                keywordVoiceDailog.dismiss();
                voiceButtonEvent.stopVoiceEvent(v);
                TextView app_url = (TextView)view_custom.findViewById(R.id.voice_url);
                if(StringUtils.isNotBlank(app_url.getText().toString())){
                    File afile = new File(app_url.getText().toString());
                }
            }
        });
        keywordVoiceDailog.show();
    }

    @Override
    public void onBackPressed() {
        // Stops any recording from the last opened dialog; view_custom is that dialog's view.
        if(voiceButtonEvent != null)
            voiceButtonEvent.stopVoiceEvent(view_custom);
        finish();
        super.onBackPressed();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Reached on return from AnQuanSetActivity. If RECORD_AUDIO is now granted, recording is
        // allowed; otherwise the runtime request is made again and its answer lands in
        // onRequestPermissionsResult.
        if (requestCode == PERMISSION_REQUEST_CODE) {
            // 检查权限请求的结果
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
                // 权限被接受，可以执行相应的操作
                // 这里是录音权限被接受的代码
                allPermissionsGranted = true;
            } else {
                // 权限被拒绝，提示用户重新请求权限
                ActivityCompat.requestPermissions(this,
                        this.permissions,
                        PERMISSION_REQUEST_CODE);
            }
        }
        // resultCode is not checked; a null data adds nothing. Multi-select results come as
        // ClipData items, a single pick through getData, and both are handled. Each URI is turned
        // into a path by FileUtils, and a null path is skipped.
        if (requestCode == FILE_PICKER_REQUEST_CODE) {
            selectedFilePaths.clear();
            if (data != null && data.getClipData() != null) { // 多个文件被选中
                for (int i = 0; i < data.getClipData().getItemCount(); i++) {
                    Uri audioUri = data.getClipData().getItemAt(i).getUri();
                    String filePath = FileUtils.getFileFromContentUri(context, audioUri);
                    if (filePath != null) {
                        selectedFilePaths.add(filePath);
                        this.addRep(filePath);
                    }
                }
            }
            if (data != null && data.getData() != null) { // 单个文件被选中
                Uri audioUri = data.getData();
                String filePath = FileUtils.getFileFromContentUri(context, audioUri);
                if (filePath != null) {
                    selectedFilePaths.add(filePath);
                    this.addRep(filePath);
                }
            }
            // selectedFilePaths 存放着选中的所有音频文件的路径
            Log.i("selectedFilePaths", String.join(",\n", selectedFilePaths));
        }
    }
    public void keyword_voice_dailog_event(View view){

    }




    /**
     * Every row's text is collected in display order, blank rows included, so N rows give an
     * N-entry list. Remote URLs queued in toBeDelList get a delete task each, and then the list is
     * uploaded.
     */
    public void keyword_resp_set_save_click_enent(){

        ArrayList<String> voiceUrlList = new ArrayList<>();
        ArrayList<String> voiceList = new ArrayList<>();
        for(int i = 0; i < reproot.getChildCount(); i ++){
            View v = reproot.getChildAt(i);
            TextView tv = (TextView)v.findViewById(R.id.keyword_voice_tv);
            voiceList.add(tv.getText().toString());
        }

        if(toBeDelList.size() > 0){
            for(String url : toBeDelList){
                if(url.startsWith("http://") || url.startsWith("https://")){
                    DeleteOSSVoiceTask task = new DeleteOSSVoiceTask(mHttpHelper,context,url);
                    task.execute();
                }
            }
        }
        //先把文件都上传文件服务器拿到http链接
        uploadVoiceFilesAndProceed(context, mHttpHelper, voiceUrlList, voiceList);
    }
    /**
     * The upload task gets the row list and the script's businessId. Save only proceeds when the
     * result has as many entries as there were rows; for example, 3 rows and 2 results sends
     * nothing and shows no message.
     */
    private void uploadVoiceFilesAndProceed(Context context,OkHttpHelper mHttpHelper, ArrayList<String> localVoiceList, ArrayList<String> voiceList) {
        UploadVoiceFilesTask uploadTask = new UploadVoiceFilesTask(context, mHttpHelper, voiceList, zbScriptBean.getBusinessId(), new OnUploadFinishedListener() {
            @Override
            public void onUploadFinished(List<String> result) {

                if(result.size() == voiceList.size()){
                    if(StringUtils.isNotBlank(editType) && "edit".equals(editType)){
                        keyword_update(result);
                    }else{
                        keyword_save(result);
                    }

                }
            }
        });
        uploadTask.execute();
    }

    /**
     * With no detail bean nothing is sent. An id of 0 means the detail was never stored, so the
     * add path is used instead.
     */
    private void keyword_update(List<String> voiceList){
        if(this.zbScriptDetailBean == null){
            return;
        }
        if(this.zbScriptDetailBean.getId() == 0){
            this.keyword_save(voiceList);
            return;
        }
        // A chosen room with a non-zero id triggers a separate script update first; it is not
        // awaited, so the two requests run independently.
        ZbjInfoBean zbjInfo = getSelectRoomIndexBean();
        //如果选择了直播间 重新维护一下直播间信息
        if(zbjInfo != null && zbjInfo.getId() != 0)
            scriptOwenShipZbjIdUpdate(""+zbjInfo.getId());
        String spath = HttpPath.mcPath()+"/mc/zb/detail/update";
        Map<String,String> params = new HashMap<>();
        params.put("businessId",this.zbScriptDetailBean.getBusinessId());
        params.put("id",""+this.zbScriptDetailBean.getId());
        params.put("dataType","2");
        Log.i("voiceList- oss http链接", JSON.toJSONString(voiceList));
        params.put("dataKey",this.zbScriptDetailBean.getDataKey());
        //要设置的语音放在了这里了喔
        params.put("dataValue", JSON.toJSONString(voiceList));
        ZbjGoodsBean goods = getSelectGoodIndexBean();
        if(goods != null && goods.getId() != 0){
            params.put("cardId",goods.getCardId());
        }
        // When a goods card is chosen but the chosen room has id 0 and the script has no zbjId,
        // the user is told to pick a room first and no request is sent. A null room skips this
        // check.
        if(StringUtils.isNotBlank(params.get("cardId"))){
            //关联了商品 但是没有选择直播间
            if(zbjInfo != null && zbjInfo.getId() == 0 && StringUtils.isBlank(this.zbScriptBean.getZbjId())){
                Toast.makeText(context,"请先选择直播间，再选择商品",Toast.LENGTH_LONG).show();
                return;
            }
        }


        // Only a SUCCESS result code, compared case-insensitively, shows a message, returns result
        // code 1002 with ref=true, and closes the screen; other outcomes only log or do nothing,
        // so the screen stays open.
        mHttpHelper.post(spath, params, new FBSimpleCallBack<BaseResult>(this) {
            @Override
            public void onSuccess(Response response, BaseResult result) {
                Log.i("请求结果：",JSON.toJSONString(result));
                if(result.getResultCode().equalsIgnoreCase("SUCCESS")){
                    Toast.makeText(SceneReplyAudioActivity.this,"修改成功！",Toast.LENGTH_SHORT).show();
                    Intent intent = new Intent();
                    intent.putExtra("ref","true");
                    SceneReplyAudioActivity.this.setResult(1002,intent);
                    SceneReplyAudioActivity.this.finish();
                }
            }

            @Override
            public void onError(Response response, int errorCode, String msg, Exception e) {
                Log.i("Ex",msg+","+e);
            }

            @Override
            public void onFail(Request request, IOException e) {

            }

            @Override
            public void onRequestBefore(Request request) {

            }

        });
    }
    /**
     * Same steps as keyword_update, but it posts to the add endpoint with scriptId from the script
     * bean instead of the detail id, still taking dataKey from the detail bean.
     */
    private void keyword_save(List<String> voiceList){
        ZbjInfoBean zbjInfo = getSelectRoomIndexBean();
        //如果选择了直播间 重新维护一下直播间信息
        if(zbjInfo != null && zbjInfo.getId() != 0)
            scriptOwenShipZbjIdUpdate(""+zbjInfo.getId());
        String spath = HttpPath.mcPath()+"/mc/zb/detail/add";
        Map<String,String> params = new HashMap<>();
        params.put("businessId",zbScriptBean.getBusinessId());
        params.put("scriptId",""+zbScriptBean.getId());
        params.put("dataType","2");
        Log.i("voiceList- oss http链接", JSON.toJSONString(voiceList));
        params.put("dataKey",zbScriptDetailBean.getDataKey());
        //要设置的语音放在了这里了喔
        params.put("dataValue", JSON.toJSONString(voiceList));
        ZbjGoodsBean goods = getSelectGoodIndexBean();
        if(goods != null && goods.getId() != 0){
            params.put("cardId",goods.getCardId());
        }
        if(StringUtils.isNotBlank(params.get("cardId"))){
            //关联了商品 但是没有选择直播间
            if(zbjInfo != null && zbjInfo.getId() == 0 && StringUtils.isBlank(zbScriptBean.getZbjId())){
                Toast.makeText(context,"请先选择直播间，再选择商品",Toast.LENGTH_LONG).show();
                return;
            }
        }


        // On SUCCESS the caller gets result code 1002 with ref=true and the screen closes; other
        // codes leave it open.
        mHttpHelper.post(spath, params, new FBSimpleCallBack<ZbScriptDetailResult>(this) {
            @Override
            public void onSuccess(Response response, ZbScriptDetailResult result) {
                Log.i("请求结果：",JSON.toJSONString(result));
                if(result.getResultCode().equalsIgnoreCase("SUCCESS")){
                    Toast.makeText(SceneReplyAudioActivity.this,"保存成功！",Toast.LENGTH_SHORT).show();
                    Intent intent = new Intent();
                    intent.putExtra("ref","true");
                    SceneReplyAudioActivity.this.setResult(1002,intent);
                    SceneReplyAudioActivity.this.finish();
                }
            }
            @Override
            public void onError(Response response, int errorCode, String msg, Exception e) {
                Log.i("Ex",msg+","+e);
            }

            @Override
            public void onFail(Request request, IOException e) {

            }

            @Override
            public void onRequestBefore(Request request) {

            }

        });
    }

    /**
     * Posts the script's businessId and id with the new zbjId. A successful reply is ignored, and
     * errors and failures are only logged.
     */
    private void scriptOwenShipZbjIdUpdate(String zbjId){
        String spath = HttpPath.mcPath()+"/mc/zb/script/update";
        Map<String,String> params = new HashMap<>();
        params.put("businessId",zbScriptBean.getBusinessId());
        params.put("id",""+zbScriptBean.getId());
        params.put("zbjId",zbjId);
        mHttpHelper.post(spath, params, new FBSimpleCallBack<BaseResult>(this) {
            @Override
            public void onSuccess(Response response, BaseResult result) {

            }

            @Override
            public void onError(Response response, int errorCode, String msg, Exception e) {
                Log.i("Ex",msg+","+e, e);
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
