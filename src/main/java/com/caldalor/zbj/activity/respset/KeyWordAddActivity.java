/*
 * Screen for adding or editing one keyword reply, made of a list of keyword text rows and a list
 * of voice clip rows; in edit mode both lists are rebuilt from the incoming detail bean. A voice
 * row gets its clip by recording in a dialog, by picking audio files, or from a stored link, and
 * its play button plays that clip through the mPlayer field, downloading http(s) links first.
 * Saving collects both lists in screen order and hands the voice texts to UploadVoiceFilesTask.
 * When that task returns one link per row, the code posts an update or an add request. That
 * request can be preceded by a separate request that reassigns the script's live room, and it can
 * carry a card id taken from ScriptGoodsChooseService. A successful save returns result code 1002
 * with ref=true and finishes.
 */
package com.caldalor.zbj.activity.respset;

import android.Manifest;
import android.app.Activity;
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
import android.widget.EditText;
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

/**
 * The activity itself is passed as the context to the HTTP callbacks, the upload task and the
 * goods chooser.
 */
public class KeyWordAddActivity extends BaseActivity {


    /**
     * Set to this activity in onCreate; the dialogs, the recorder setup, the file path lookup and
     * the upload task all use it, so none of them work before onCreate.
     */
    private Context context;

    private LinearLayout addkey;
    /**
     * Holds one inflated row per keyword; on save its children, in order, become the comma-joined
     * dataKey.
     */
    private LinearLayout text_linearLayout;
    /**
     * Holds one row per clip. Each row's keyword_voice_tv text is the clip's local path, content
     * URI or http(s) link, and its is_play text marks whether that row is the one playing.
     */
    private LinearLayout voice_linearLayout;
    /**
     * Player from the most recent play press; a new one replaces it on each play, and the last one
     * is released in onDestroy.
     */
    private MediaPlayer mPlayer;

    /**
     * Recording dialog, rebuilt with a new view and VoiceButtonEvent each time the button of an
     * empty voice row is pressed.
     */
    private AlertDialog keywordVoiceDailog = null;
    private AlertDialog.Builder builder = null;
    private View view_custom;
    private VoiceButtonEvent voiceButtonEvent;

    // 选择音频文件的请求码
    private static final int FILE_PICKER_REQUEST_CODE = 123; // 可以是任何唯一的整数值
    /**
     * Used both for the runtime permission request and for the trip to AnQuanSetActivity, so
     * onRequestPermissionsResult and onActivityResult each branch on it.
     */
    private static final int PERMISSION_REQUEST_CODE = 456;

    // 用来存储选择的文件路径
    private ArrayList<String> selectedFilePaths = new ArrayList<>();

    // 完全获取权限的标识
    private boolean allPermissionsGranted = true;
    // 因为权限问题错误弹框判断
    private int getPermissionsIndex = 0;

    private String[] permissions = {
            Manifest.permission.RECORD_AUDIO,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };

    // 接收的数据
    private ZbjInfoBean zbjInfo;
    /**
     * Script the detail belongs to; its business id and id go into the upload task and into every
     * request.
     */
    private ZbScriptBean zbScriptBean;
    /**
     * Detail being edited; editInit reads it only when type is "edit", and its id decides between
     * update and add.
     */
    private ZbScriptDetailBean zbScriptDetailBean;

    /**
     * "edit" switches editInit to filling rows and the save path to keyword_update; any other
     * value, or none, means add.
     */
    private String editType;

    /**
     * Passed on to the add request: "2" is sent as is, and anything else, null included, is sent
     * as "0".
     */
    private String dataType;

    /**
     * Owns the room and product pickers bound to the root view; it is asked for the chosen beans
     * at save time.
     */
    private ScriptGoodsChooseService goodsChooseService;

    private OkHttpHelper mHttpHelper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_keyword_add);
        // Must be set before the goods chooser is built, because the chooser receives it.
        mHttpHelper = OkHttpHelper.getInstance(this);

        context = KeyWordAddActivity.this;
        // 检查是否具有录音权限
        for (String permission : permissions) {
            // Stops at the first missing permission and leaves allPermissionsGranted false;
            // nothing is requested here, only on the first press of a voice button.
            if (ContextCompat.checkSelfPermission(this, permission)
                    != PackageManager.PERMISSION_GRANTED) {
                allPermissionsGranted = false;
                break;
            }
        }
        Log.i("进入页面检查权限的时候",""+allPermissionsGranted);

        Intent intent = getIntent();
        // Absent extras stay null; editInit skips a null detail bean.
        zbjInfo = (ZbjInfoBean) intent.getSerializableExtra("zbjInfo");
        zbScriptBean = (ZbScriptBean) intent.getSerializableExtra("zbScriptBean");
        zbScriptDetailBean = (ZbScriptDetailBean) intent.getSerializableExtra("zbScriptDetailBean");
        editType = intent.getStringExtra("type");
        dataType = intent.getStringExtra("dataType");

        // 获取根布局
        View rootView = findViewById(android.R.id.content);

        this.addkey = (LinearLayout) findViewById(R.id.addkey);

        // 获取文本-关键词的布局
        this.text_linearLayout = (LinearLayout) this.findViewById(R.id.keyword_text_parent_1);

        // 获取语音-关键词的布局
        this.voice_linearLayout = (LinearLayout) this.findViewById(R.id.keyword_voice_parent_1);

        // 编辑初始化
        editInit();

        // Built after editInit has filled the rows, and handed the room and both script beans.
        goodsChooseService = new ScriptGoodsChooseService(context, mHttpHelper, zbjInfo, zbScriptBean, zbScriptDetailBean);

        goodsChooseService.bindGoodsChooseView(rootView);
    }

    /**
     * Split on commas, a dataKey of "hi,price" gives two text rows. A dataValue that starts with
     * "[" is parsed as a JSON array and gives one voice row per element's string form; any other
     * dataValue is ignored.
     */
    private void editInit(){
        if(StringUtils.isNotBlank(editType) && "edit".equals(editType)){
            if(zbScriptDetailBean!=null){
                String dataKey = zbScriptDetailBean.getDataKey();
                String dataValue = zbScriptDetailBean.getDataValue();

                boolean isEdit = true;
                // For detail data type "2" or "5", the text rows are locked and the add-keyword
                // button is hidden; voice rows are still built normally and can still be deleted.
                if("2".equals(zbScriptDetailBean.getDataType()) || "5".equals(zbScriptDetailBean.getDataType()) ){
                    isEdit = false;
                    addkey.setVisibility(View.GONE);
                }
                if(StringUtils.isNotBlank(dataKey)){
                    String[] keyArr = dataKey.split(",");
                    for (int i = 0; i < keyArr.length; i++) {
                        text_addRow(isEdit, keyArr[i]);
                    }
                }

                if(StringUtils.isNotBlank(dataValue)){
                    if(dataValue.startsWith("[")){
                        JSONArray voiceArr = JSON.parseArray(dataValue);
                        for (int i = 0; i < voiceArr.size(); i++) {
                            voice_addRow(voiceArr.get(i).toString());
                        }
                    }
                }
            }
        }
    }

    // 单个添加一行数据 (文本关键词)
    private void text_addRow(String keyword) {
        // Rows the user adds are always editable.
        text_addRow(true, keyword);
    }

    // 单个添加一行数据 (文本关键词)
    private void text_addRow(boolean alterState, String keyword) {

        // 加载文本的资源布局
        final View rowView = LayoutInflater.from(KeyWordAddActivity.this).inflate(R.layout.activity_keword_add_text_item, null);

        // 获取关键词的文本框
        final EditText keyword_text_tv = (EditText) rowView.findViewById(R.id.keyword_text_tv);

        // 获取关键词的删除按钮
        final Button keyword_text_btn_del = (Button) rowView.findViewById(R.id.keyword_text_btn_del);
        // A null keyword leaves the field empty, as for the add button.
        if (keyword != null){
            keyword_text_tv.setText(keyword);
        }

        // Only the view is removed; the keyword drops out of the next save because save reads the
        // layout's current children.
        keyword_text_btn_del.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                text_linearLayout.removeView(rowView);
            }
        });

        // A locked row cannot take focus or be deleted, so its keyword is sent unchanged on every
        // save.
        if(!alterState){
            keyword_text_tv.setFocusable(false);// 禁止编辑状态
            keyword_text_tv.setFocusableInTouchMode(false);
            keyword_text_btn_del.setVisibility(View.GONE);
        }else {
            // Focus moves to the newest editable row; during editInit each added row takes it in
            // turn.
            keyword_text_tv.requestFocus(); // 设置编辑框获得焦点 可以输入状态
        }
        this.text_linearLayout.addView(rowView);
    }

    // 单个添加一行数据 (语音关键词)
    private void voice_addRow(String voicePath) {
        // 加载语音的资源布局
        final View rowView = LayoutInflater.from(this).inflate(R.layout.activity_keword_add_voice_item, null);

        // 获取关键词的文本框
        final TextView textView = (TextView) rowView.findViewById(R.id.keyword_voice_tv);

        // 获取关键词的删除按钮
        final Button keyword_voice_btn_del = (Button) rowView.findViewById(R.id.keyword_voice_btn_del);

        // A row with a path shows the start icon and hides the warning. A null path gives an empty
        // row whose button opens the recorder instead.
        if (voicePath != null){
            textView.setText(voicePath);
            Button startView = rowView.findViewById(R.id.voice_start_1);
            startView.setBackgroundResource(R.mipmap.start);

            TextView voice_text_warn = rowView.findViewById(R.id.voice_text_warn_1);
            voice_text_warn.setVisibility(View.GONE);
        }
        keyword_voice_btn_del.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                voice_linearLayout.removeView(rowView);

                String deleteVoice = textView.getText().toString();

                // The text is recorded even for blank or local rows. Only http(s) entries are
                // acted on, and only once the edited reply is saved, so leaving without saving, or
                // a save that fails, deletes no remote clip.
                toBeDelList.add(deleteVoice);
            }
        });
        this.voice_linearLayout.addView(rowView);
    }

    // 关闭当前页面
    public void keyword_resp_add_lay_back_click(View v) {
        // Sets the same 1002/ref result as a successful save, so the caller gets the same result
        // whether or not anything was saved.
        Intent intent = new Intent();
        intent.putExtra("ref", "true");
        this.setResult(1002, intent);
        KeyWordAddActivity.this.finish();

        // 页面关闭了 音频也跟着停止
        if(mPlayer!=null && mPlayer.isPlaying()){
            // finish() only schedules teardown, so stopping here still silences playback at once;
            // the player is released in onDestroy.
            mPlayer.stop();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases the player created last; each earlier one was released when a new play replaced
        // it.
        if(mPlayer!=null){
            mPlayer.release();
        }
    }

    // 在ScrollView里面的布局点击添加按钮-添加一个文本数据栏
    public void keyword_text_add_click_event(View view) {
        // null gives an empty, editable row that takes focus for typing.
        text_addRow(null);
    }

    // 在ScrollView里面的布局点击添加按钮-添加一个语音数据栏
    public void keyword_voice_add_click_enent(View view) {
        // null gives an empty row, and pressing its voice button opens the recording dialog.
        voice_addRow( null);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the first grant result, which belongs to RECORD_AUDIO, is read. A denial sets
        // getPermissionsIndex to 1, so the next voice press shows the settings dialog instead of
        // asking again.
        if (requestCode == PERMISSION_REQUEST_CODE) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                allPermissionsGranted = true;
            }  else {
                allPermissionsGranted = false;
                getPermissionsIndex = 1;
            }
        }
    }

    //语音框的语音点击事件
    public void keyword_voice_dailog_event(View view) {
        // There are three states. Never asked (index 0) shows the system request and returns.
        // Denied (index 1) offers AnQuanSetActivity. Granted falls through to play or record. In
        // the first two cases the press is used up, so the user must press again.
        if (!allPermissionsGranted && getPermissionsIndex == 0) {
            ActivityCompat.requestPermissions(this, permissions, PERMISSION_REQUEST_CODE);
            return;
        }else if(!allPermissionsGranted && getPermissionsIndex == 1){
            AlertDialog.Builder builder = new AlertDialog.Builder(KeyWordAddActivity.this);
            builder.setTitle("提示！");
            builder.setMessage("获取权限失败，因此该功能无法使用。点击确定重新设置权限！");
            builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // 安全设置路径
                    Intent intent = new Intent();
                    intent.setClass(KeyWordAddActivity.this, AnQuanSetActivity.class);
                    // Started with the permission request code so that onActivityResult rechecks
                    // RECORD_AUDIO on return.
                    startActivityForResult(intent, PERMISSION_REQUEST_CODE);
                }
            });
            builder.setNegativeButton("取消", null);
            builder.create().show();
            return;
        }

        // The pressed button's parent is the row, so this one handler serves every voice row.
        View view_parent = (View) view.getParent();
        TextView is_play = view_parent.findViewById(R.id.is_play);
        final TextView voice_text_tv = view_parent.findViewById(R.id.keyword_voice_tv);
        final Button voice_start_btn = view_parent.findViewById(R.id.voice_start_1);
        final TextView voice_text_warn = view_parent.findViewById(R.id.voice_text_warn_1);
        String name = voice_text_tv.getText().toString();
        Log.i("文件内容", name);
        // A row with text plays its clip; an empty row opens the recording dialog below.
        if(StringUtils.isNotBlank(name)){
            try {
                // The toggle reads each row's is_play text. "true" on the pressed row pauses it
                // and returns. Otherwise every row marked "true" is reset to the start icon, and
                // playback moves to the pressed row.
                if(mPlayer!=null && mPlayer.isPlaying()){

                    if("true".equals(is_play.getText().toString())){
                        System.out.println("点击的是同一个");
                        // 查看按钮的文字 true --> 当前是播放状态 点击就是停止状态
                        mPlayer.pause();
                        voice_start_btn.setBackgroundResource(R.mipmap.start);
                        is_play.setText("false");
                        return;
                    }
                    else {
                        System.out.println("不同");
                        // 点击的是不同的语音，就把之前的语音暂停

                        // 首先获取所有的语音都是暂停的
                        int childViewCount = voice_linearLayout.getChildCount();
                        System.out.println("childViewCount=="+childViewCount);
                        for (int i = 0; i < childViewCount; i++) {
                            View childView = voice_linearLayout.getChildAt(i);
                            Button child_start_btn = childView.findViewById(R.id.voice_start_1);
                            TextView child_is_play = childView.findViewById(R.id.is_play);
                            String positionIsPlay = child_is_play.getText().toString();
                            System.out.println("positionIsPlay=="+positionIsPlay);
                            if("true".equals(positionIsPlay)){
                                mPlayer.pause();
                                child_start_btn.setBackgroundResource(R.mipmap.start);
                                child_is_play.setText("false");
                            }
                        }
                    }
                }

                // The row is marked as playing before the player is ready. If preparing throws,
                // the catch only logs, and the row keeps its pause icon and "true" mark.
                is_play.setText("true");
                voice_start_btn.setBackgroundResource(R.mipmap.pause);

                // A new player is made for each play, the previous one let go. The download
                // callback plays this one, even when a newer play has replaced it since.
                if(mPlayer != null){
                    mPlayer.release();
                }
                // The player is always new, so pressing a paused row again plays from the start
                // rather than resuming.
                final MediaPlayer player = new MediaPlayer();
                mPlayer = player;

                // An http(s) link is downloaded first and played from the local copy in the
                // callback. A content URI goes through the content resolver, and anything else is
                // treated as a file path. Both local cases prepare synchronously on this thread.
                if (name.startsWith("http://") || name.startsWith("https://")) {
                    // 创建下载任务
                    DownVoiceTask downVoiceTask = new DownVoiceTask(name, new GetOneDownloadFinishedListener() {
                        @Override
                        public void onDownFinished(String targetPath) {
                            // 下载完成，这里您可以处理下载完成后的操作
                            // targetPath 就是下载的本地地址，接下来的播放操作就在这里了
                            if (StringUtils.isNotBlank(targetPath)) {
                                try {
                                    player.setDataSource(targetPath);
                                    player.prepare();
                                    player.start();
                                }
                                catch (Exception e) {
                                    Log.i("mPlayer", "语音播放异常" + e.getMessage(), e);
                                }
                            }
                        }
                    });

                    // 执行任务
                    downVoiceTask.execute();
                } else if (name.startsWith("content://")) {
                    mPlayer.setDataSource(context, Uri.parse(name));
                    mPlayer.prepare();
                    mPlayer.start();
                } else {
                    mPlayer.setDataSource(name);
                    mPlayer.prepare();
                    mPlayer.start();
                }

                // Set after start, and for a remote clip before its download finishes; on
                // completion the row goes back to the start icon and "false".
                mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mp) {
                        voice_start_btn.setBackgroundResource(R.mipmap.start);
                        is_play.setText("false");
                    }
                });
            }
            catch (Exception e){
                Log.i("mPlayer", "语音播放异常" + e.getMessage(), e);
            }
        }
        else {
            // 创建Dialog
            builder = new AlertDialog.Builder(context);
            // A new dialog view and recorder are made each time the dialog opens. The button
            // handlers capture the pressed row's views, so a save writes into that row.
            view_custom = LayoutInflater.from(context).inflate(R.layout.dailog_keyword_voice, null, false);
            builder.setView(view_custom);
            builder.setCancelable(false);

            // 获取每个按钮信息
            keywordVoiceDailog = builder.create();
            Button mStartVoice;
            voiceButtonEvent = new VoiceButtonEvent();
            voiceButtonEvent.setAudioRecord(new AudioRecorder(), context, view_custom);

            // 获取关闭的按钮
            view_custom.findViewById(R.id.btn_close).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // 隐藏dialog
                    keywordVoiceDailog.dismiss();

                    // 停止录音
                    voiceButtonEvent.stopVoiceEvent(view);

                    // Closing stops recording and dismisses the dialog, and the row stays
                    // unchanged whatever path was recorded.
                    TextView voice_url = view_custom.findViewById(R.id.voice_url);
                    String voiceUrlStr = voice_url.getText().toString();
                    if (StringUtils.isNotBlank(voiceUrlStr)){
                        File file = new File(voice_url.getText().toString());
                    }
                }
            });

            // 获取控制录音和停止的按钮
            view_custom.findViewById(R.id.btn_control).setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    Log.i("按下录音的按钮的时候",""+allPermissionsGranted);
                    // 控制开始和停止功能
                    voiceButtonEvent.onTouchEvent(event);

                    // Returning true takes the whole gesture, so both the press and the release
                    // reach voiceButtonEvent.
                    return true;
                }
            });

            // 获取开始按钮
            mStartVoice = (Button) view_custom.findViewById(R.id.mStartVoice);
            mStartVoice.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // 开始录音
                    voiceButtonEvent.startVoiceEvent(view);
                }
            });

            // 获取保存按钮
            view_custom.findViewById(R.id.btn_save).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // 停止录音
                    voiceButtonEvent.stopVoiceEvent(view);

                    // Reads the path left in the dialog's voice_url view. A blank path shows a
                    // toast and keeps the dialog open; otherwise the row shows the path with the
                    // start icon and the warning hidden.
                    TextView voice_url = view_custom.findViewById(R.id.voice_url);
                    String voiceUrlStr = voice_url.getText().toString();

                    if(StringUtils.isNotBlank(voiceUrlStr)){
                        // 播放键要改成开始
                        voice_start_btn.setBackgroundResource(R.mipmap.start);
                        voice_text_warn.setVisibility(View.GONE);

                        // 保存数据
                        File file = new File(voiceUrlStr);
                        voice_text_tv.setText(voiceUrlStr);
                        keywordVoiceDailog.dismiss();
                    }
                    else {
                        Toast.makeText(KeyWordAddActivity.this, "未找到语音！", Toast.LENGTH_SHORT).show();
                        return;
                    }
                }
            });

            // 获取取消按钮
            view_custom.findViewById(R.id.btn_cancel).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // 隐藏dialog
                    keywordVoiceDailog.dismiss();

                    // 停止录音
                    voiceButtonEvent.stopVoiceEvent(view);

                    // Cancel, like close, stops recording and dismisses the dialog without writing
                    // the path into the row.
                    TextView voice_url = view_custom.findViewById(R.id.voice_url);
                    String voiceUrlStr = voice_url.getText().toString();
                    if(StringUtils.isNotBlank(voiceUrlStr)){
                        File file = new File(voice_url.getText().toString());
                    }
                }
            });

            keywordVoiceDailog.show();
        }
    }

    ///////////////////////////////
    //选择文件区域
    ///////////////////////////////
    public void choose_file_area_click_enent(View v) {
        // Stops playback before the picker covers the screen.
        if(mPlayer!=null && mPlayer.isPlaying()){
            mPlayer.stop();
        }

        // ACTION_OPEN_DOCUMENT with EXTRA_ALLOW_MULTIPLE lets the user choose several audio files;
        // the result comes back to onActivityResult under FILE_PICKER_REQUEST_CODE.
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        intent.setType("audio/*");
        intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
        intent.setFlags(Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        startActivityForResult(intent, FILE_PICKER_REQUEST_CODE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == PERMISSION_REQUEST_CODE) {
            // On return from AnQuanSetActivity the result code is not read and only RECORD_AUDIO
            // is rechecked; if it is still missing, the system request is shown again.
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
                allPermissionsGranted = true;
            } else {
                // 权限未授予，请求权限
                ActivityCompat.requestPermissions(this, permissions, PERMISSION_REQUEST_CODE);
            }
        }

        // A cancelled pick, meaning any result other than RESULT_OK, changes nothing.
        if (requestCode == FILE_PICKER_REQUEST_CODE && resultCode == Activity.RESULT_OK) {

            // The list keeps only the latest pick and is used here only for the log; the added
            // rows are what save reads.
            selectedFilePaths.clear();

            // 检查用户是否选择了多个文件
            if (data.getClipData() != null) {
                // Several files come back as clip data and one file as getData; clip data is
                // checked first.
                for (int i = 0; i < data.getClipData().getItemCount(); i++) {
                    Uri fileUri = data.getClipData().getItemAt(i).getUri();
                    // 处理每个选择的文件
                    // 添加到 selectedFilePaths 列表中
                    String filePath = FileUtils.getFileFromContentUri(context, fileUri);
                    // A URI that FileUtils cannot turn into a path is skipped without notice; each
                    // other file becomes a playable row, in pick order.
                    if(filePath!=null){
                        selectedFilePaths.add(filePath);
                        voice_addRow(filePath);
                    }
                }
            }

            // 检查用户是否选择了单个文件
            else if (data.getData() != null) {
                Uri fileUri = data.getData();
                // 处理选择的文件
                // 添加到 selectedFilePaths 列表中
                String filePath = FileUtils.getFileFromContentUri(context, fileUri);
                if(filePath!=null){
                    selectedFilePaths.add(filePath);
                    voice_addRow( filePath);
                }
            }

            Log.i("selectedFilePaths", String.join(",\n", selectedFilePaths));
        }
    }

    ///////////////////////////////
    // 保存按钮的点击事件
    ///////////////////////////////
    private ArrayList<String> toBeDelList = new ArrayList<>();
    /**
     * Reads every row in screen order, requires at least one of each kind, then uploads and saves;
     * the removed remote clips are deleted once an edit is saved.
     */
    public void keyword_resp_set_save_click_enent(View view) {

        // Every row is read, blank ones included, so one empty text row plus one empty voice row
        // passes the count check.
        ArrayList<String> textList = new ArrayList<>();
        for (int i = 0; i < text_linearLayout.getChildCount(); i++) {
            View childView = text_linearLayout.getChildAt(i);
            final TextView textView  = (EditText) childView.findViewById(R.id.keyword_text_tv);
            String text = textView.getText().toString();
            textList.add(text);
        }

        ArrayList<String> voiceList = new ArrayList<>();
        for (int i = 0; i < voice_linearLayout.getChildCount(); i++) {
            View childView = voice_linearLayout.getChildAt(i);
            final TextView textView  = (TextView) childView.findViewById(R.id.keyword_voice_tv);
            String text = textView.getText().toString();
            voiceList.add(text);
        }

        if(textList.size() == 0 || voiceList.size() == 0){
            Toast.makeText(this, "关键词和语音都必须有一条！", Toast.LENGTH_SHORT).show();
            return;
        }

        uploadVoiceFilesAndProceed(context, mHttpHelper, textList, voiceList);
    }

    /**
     * Hands every voice row's text to the upload task and goes on only if one link comes back per
     * row. A shortfall only writes a log: two links for three rows logs "1112/3", and the screen
     * stays open with nothing saved.
     */
    private void uploadVoiceFilesAndProceed(Context context, OkHttpHelper mHttpHelper, ArrayList<String> textList, ArrayList<String> voiceList) {
        // 先上传音频文件到OSS，然后再执行关键词保存/更新
        UploadVoiceFilesTask uploadVoiceFilesTask = new UploadVoiceFilesTask(context, mHttpHelper, voiceList, zbScriptBean.getBusinessId(), new OnUploadFinishedListener() {
            @Override
            public void onUploadFinished(List<String> ossHttpList) {
                if(ossHttpList.size() == voiceList.size()){
                    // 编辑状态则更新数据，否则新增
                    if(StringUtils.isNotBlank(editType) && "edit".equals(editType)){
                        keyword_update(textList, ossHttpList);
                    }
                    else {
                        keyword_save(textList, ossHttpList);
                    }
                }
                else {
                    Log.i("UploadVoiceFilesTask 上传异常", "111"+ossHttpList.size()+"/"+voiceList.size());
                }
            }
        });
        uploadVoiceFilesTask.execute();
    }

    /**
     * Returns null if the chooser is missing; callers treat a product with id 0 as no product
     * chosen.
     */
    private ZbjGoodsBean getSelectGoodIndexBean(){
        ZbjGoodsBean selectGoodIndexBean = null;
        if(goodsChooseService != null){
            selectGoodIndexBean = goodsChooseService.getSelectGoodIndexBean();
            Log.i("商品选择下拉框",JSON.toJSONString(selectGoodIndexBean));
        }
        return selectGoodIndexBean;
    }

    /**
     * Returns null if the chooser is missing; callers treat a room with id 0 as no room chosen.
     */
    private ZbjInfoBean getSelectRoomIndexBean(){
        ZbjInfoBean selectRoomIndexBean = null;
        if(goodsChooseService != null){
            selectRoomIndexBean = goodsChooseService.getSelectRoomIndexBean();
            Log.i("直播间选择下拉框",JSON.toJSONString(selectRoomIndexBean));
        }
        return selectRoomIndexBean;
    }

    private void keyword_update(List<String> textList, List<String> voiceList) {
        // 没有id时按新增处理
        if(zbScriptDetailBean.getId() == 0){
            keyword_save(textList, voiceList);
            return;
        }

        // The room change is a separate request that is sent at once and not waited for, so it may
        // finish before or after the detail update.
        ZbjInfoBean selectRoomIndexBean = getSelectRoomIndexBean();
        if(selectRoomIndexBean != null){
            if(selectRoomIndexBean.getId() != 0){
                scriptOwenShipZbjIdUpdate(selectRoomIndexBean.getId() + "");
            }
        }

        String url_update = HttpPath.mcPath() + "/mc/zb/detail/update";
        Map<String, String> params = new HashMap<>();
        params.put("businessId", zbScriptDetailBean.getBusinessId());
        params.put("id", zbScriptDetailBean.getId() + "");

        Log.i("textList", String.join(",", textList));
        Log.i("voiceList- oss http链接", JSON.toJSONString(voiceList));

        // Keywords go out comma-joined, so [hi, price] is sent as "hi,price", which editInit
        // splits back into rows; the links go out as a JSON array string.
        params.put("dataKey", String.join(",", textList));
        params.put("dataValue", JSON.toJSONString(voiceList));

        ZbjGoodsBean selectGoodIndexBean = getSelectGoodIndexBean();
        if(selectGoodIndexBean!=null){
            // A chosen product with id 0 adds no cardId.
            if(selectGoodIndexBean.getId() != 0) {
                // 卡券id
                params.put("cardId", selectGoodIndexBean.getCardId());
            }
        }


        // A card id needs a room. If the chosen room has id 0 and the script has no zbjId, the
        // save stops with a toast after the clips were already uploaded. The room reassignment
        // above runs only for a non-zero room, so it was not sent in this case.
        if (StringUtils.isNotBlank(params.get("cardId"))
                && selectRoomIndexBean!=null
                && selectRoomIndexBean.getId() == 0
                && StringUtils.isBlank(zbScriptBean.getZbjId())) {
            Toast.makeText(context,"请先选择直播间，再选择商品", Toast.LENGTH_LONG).show();
            return;
        }

        // Only a resultCode of SUCCESS, in any letter case, counts; any other code shows nothing
        // and keeps the screen open.
        mHttpHelper.post(url_update, params, new FBSimpleCallBack<BaseResult>(this) {
            @Override
            public void onSuccess(Response response, BaseResult result) {
                Log.i("请求结果：", JSON.toJSONString(result));

                if (result.getResultCode().equalsIgnoreCase("SUCCESS")) {

                    Toast.makeText(KeyWordAddActivity.this, "修改成功！", Toast.LENGTH_SHORT).show();

                    // 通过url地址删除oss的语音文件
                    if(toBeDelList.size() > 0){
                        for (String deleteVoice : toBeDelList) {
                            // Each http(s) entry gets its own DeleteOSSVoiceTask, started without
                            // waiting, just before the screen finishes.
                            if(deleteVoice.startsWith("http://") || deleteVoice.startsWith("https://")){
                                // 保存-通过url去删除源文件
                                new DeleteOSSVoiceTask(mHttpHelper, context, deleteVoice).execute();
                            }
                        }
                    }

                    // 以下是返回上一页面参数的处理
                    Intent intent = new Intent();
                    intent.putExtra("ref", "true");
                    KeyWordAddActivity.this.setResult(1002, intent);
                    KeyWordAddActivity.this.finish();
                }
            }

            @Override
            public void onError(Response response, int code, String message, Exception e) {
                // Errors only write a log, and failures do nothing; the screen stays open, so
                // pressing save again uploads and posts anew.
                Log.i("Ex", message + "," + e);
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
     * Add path with the same room reassignment, card id and room check as keyword_update, plus
     * scriptId and dataType; removed clips are not deleted here.
     */
    private void keyword_save(List<String> textList, List<String> voiceList) {

        ZbjInfoBean selectRoomIndexBean = getSelectRoomIndexBean();
        if(selectRoomIndexBean != null){
            if(selectRoomIndexBean.getId() != 0){
                scriptOwenShipZbjIdUpdate(selectRoomIndexBean.getId() + "");
            }
        }

        String url_save = HttpPath.mcPath() + "/mc/zb/detail/add";
        Map<String, String> params = new HashMap<>();
        params.put("businessId", zbScriptBean.getBusinessId());
        params.put("scriptId", zbScriptBean.getId() + "");
        // For example, dataType "2" sends "2", while "5" or null sends "0".
        if(dataType!=null && "2".equals(dataType)) {
            params.put("dataType", "2");
        }
        else {
            params.put("dataType", "0");
        }

        Log.i("textList", String.join(",", textList));
        Log.i("voiceList- oss http链接", JSON.toJSONString(voiceList));

        params.put("dataKey", String.join(",", textList));
        params.put("dataValue", JSON.toJSONString(voiceList));

        ZbjGoodsBean selectGoodIndexBean = getSelectGoodIndexBean();

        if(selectGoodIndexBean!=null){
            if(selectGoodIndexBean.getId() != 0) {
                // 卡券id
                params.put("cardId", selectGoodIndexBean.getCardId());
            }
        }

        if (StringUtils.isNotBlank(params.get("cardId"))
                && selectRoomIndexBean!=null
                && selectRoomIndexBean.getId() == 0
                && StringUtils.isBlank(zbScriptBean.getZbjId())) {
            Toast.makeText(context,"请先选择直播间，再选择商品", Toast.LENGTH_LONG).show();
            return;
        }

        // The add endpoint answers with a ZbScriptDetailResult, and only its result code is read.
        mHttpHelper.post(url_save, params, new FBSimpleCallBack<ZbScriptDetailResult>(this) {
            @Override
            public void onSuccess(Response response, ZbScriptDetailResult result) {
                Log.i("请求结果：", JSON.toJSONString(result));

                if (result.getResultCode().equalsIgnoreCase("SUCCESS")) {

                    Toast.makeText(KeyWordAddActivity.this, "保存成功！", Toast.LENGTH_SHORT).show();

                    // 以下是返回上一页面参数的处理
                    Intent intent = new Intent();
                    intent.putExtra("ref", "true");
                    KeyWordAddActivity.this.setResult(1002, intent);
                    KeyWordAddActivity.this.finish();
                }
            }

            @Override
            public void onError(Response response, int code, String message, Exception e) {
                Log.i("Ex", message + "," + e);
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
     * 更新话术所属的直播间
     */
    private void scriptOwenShipZbjIdUpdate(String zbjId) {

        // Posts the script's business id, id and new zbjId. The response body is not read and
        // failures only log, so the detail save goes ahead regardless.
        String url = HttpPath.mcPath() + "/mc/zb/script/update";
        Map<String, String> params = new HashMap<>();
        params.put("businessId", zbScriptBean.getBusinessId());
        params.put("id", zbScriptBean.getId() + "");
        params.put("zbjId", zbjId);

        mHttpHelper.post(url, params, new FBSimpleCallBack<BaseResult>(this) {
            @Override
            public void onSuccess(Response response, BaseResult result) {

            }

            @Override
            public void onError(Response response, int code, String message, Exception e) {
                Log.i("Ex", message + "," + e, e);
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
