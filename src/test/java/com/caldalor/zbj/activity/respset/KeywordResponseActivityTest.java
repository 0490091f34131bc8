/*
 * Walks from the room list to a script's keyword replies through TestSupport. It adds, edits and
 * deletes replies, and checks the backend's details and uploaded files through the stub's state.
 * open taps a control, takes the intent the source screen started and builds that screen from it,
 * remembering the intent in started. back waits for the editor to finish and replays its result
 * into the keyword list, which is what refreshes the list. Voice replies store a JSON array of
 * uploaded URLs under FILES; text replies with a good store dataType "3" and the good's cardId.
 */
package com.caldalor.zbj.activity.respset;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ClipData;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.caldalor.zbj.R;
import com.caldalor.zbj.TestSupport;
import com.caldalor.zbj.activity.ConfigRulesActivity;
import com.caldalor.zbj.dataentity.ZbScriptBean;
import com.caldalor.zbj.dataentity.ZbjInfoBean;
import com.caldalor.zbj.refresh.PullToRefreshLayout;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** A script's keyword replies, reached from the room list: voice and text replies saved, edited, deleted. */
@RunWith(RobolectricTestRunner.class)
public class KeywordResponseActivityTest {

    /**
     * Prefix every uploaded voice URL carries, scoped by the business id.
     */
    private static final String FILES = "https://preapp.vendor.example/live-assistant/" + TestSupport.BUSINESS_ID + "/";

    /**
     * Set by openKeywords; open uses it as the default source screen and back as the result's
     * target.
     */
    private KeywordResponseActivity keywords;
    private ListView list;

    @Before
    public void setUp() {
        TestSupport.freshStubs();
    }

    @Test
    public void voiceReplySavedWithItsUploadedFileWhichThenDownloads() throws IOException {
        // the user has allowed the microphone and storage, which the voice rows ask for before playing
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        openKeywords("0");
        // With a type "0" script the new button starts KeyWordAddActivity; with type "1", as
        // below, it starts EditTextReplyActivity, as open's class check shows.
        KeyWordAddActivity editor = open(KeyWordAddActivity.class, () -> keywords.findViewById(R.id.script_keyword_newa).performClick());
        TestSupport.tap(editor, "+ 添加关键词");
        ((EditText) editor.findViewById(R.id.keyword_text_tv)).setText("价格");
        byte[] clip = "ID3 a short voice clip".getBytes();
        Uri picked = Uri.parse("content://com.android.providers.downloads.documents/document/hello.mp3");
        // The resolver serves these bytes for the picked URI, so the editor can read and upload
        // them.
        shadowOf(editor.getContentResolver()).registerInputStream(picked, new ByteArrayInputStream(clip));
        TestSupport.tap(editor, "选择本地音频文件");
        // a single pick, which the picker names both as its data and in its clip data
        Intent pick = new Intent().setData(picked);
        pick.setClipData(ClipData.newRawUri("", picked));
        // The picker's result is replayed to the editor, which adds exactly one row under the
        // first voice parent.
        shadowOf(editor).receiveResult(shadowOf(editor).getNextStartedActivity(), Activity.RESULT_OK, pick);
        assertEquals(1, ((ViewGroup) editor.findViewById(R.id.keyword_voice_parent_1)).getChildCount());
        TestSupport.tap(editor, "保存");
        back(editor, "保存成功！");

        TestSupport.waitFor("the reply in the list", () -> list.getChildCount() == 1);
        assertEquals("价格", text(list.getChildAt(0), R.id.index_keyword_name));
        assertEquals("1条语音回复内容", text(list.getChildAt(0), R.id.index_keyword_voice));
        JsonObject detail = details().get(0).getAsJsonObject();
        String url = JsonParser.parseString(detail.get("dataValue").getAsString()).getAsJsonArray().get(0).getAsString();
        // The stored value is a JSON array whose first URL lies under FILES and keeps the picked
        // file's .mp3 extension.
        assertTrue(url, url.startsWith(FILES) && url.endsWith(".mp3"));
        // The stub keys each file by host and path and records its size, which must equal the
        // clip's length.
        assertEquals(clip.length, files().get(url.substring("https://".length())).getAsInt());

        // opened again, its clip plays from the upload host, pauses, plays again (a new player, the
        // paused one let go); saved unchanged, it stays
        List<MediaPlayer> players = new ArrayList<>();
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        // Every data source gets a 60000 ms clip with no preparation delay, so the shadow players
        // can start at once.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        editor = open(KeyWordAddActivity.class, () -> list.getChildAt(0).findViewById(R.id.index_keyword_enter_btn).performClick());
        assertEquals(url, text(editor.findViewById(R.id.keyword_voice_parent_1), R.id.keyword_voice_tv));
        View play = editor.findViewById(R.id.voice_start_1);
        play.performClick();
        File down = new File(editor.getCacheDir(), "down");
        // Playing first downloads the clip into cacheDir/down; the wait requires exactly one file,
        // at the clip's full length.
        TestSupport.waitFor("the clip downloaded", () -> down.list() != null && down.list().length == 1 && down.listFiles()[0].length() == clip.length);
        assertArrayEquals(clip, Files.readAllBytes(down.listFiles()[0].toPath()));
        TestSupport.waitFor("the clip playing", () -> players.size() == 1 && players.get(0).isPlaying());
        play.performClick();
        play.performClick();
        // After the pause and replay taps, the first player is in state END, released before a new
        // one plays.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(players.get(0)).getState());
        TestSupport.tap(editor, "保存");
        back(editor, "修改成功！");
        // Saved unchanged, the dataValue is identical, and the file count shows no second upload.
        assertEquals(detail.get("dataValue"), details().get(0).getAsJsonObject().get("dataValue"));
        assertEquals(1, files().size());

        // its clip removed and another picked: once saved, the removed clip's file is deleted
        editor = open(KeyWordAddActivity.class, () -> list.getChildAt(0).findViewById(R.id.index_keyword_enter_btn).performClick());
        editor.findViewById(R.id.keyword_voice_btn_del).performClick();
        Uri other = Uri.parse("content://com.android.providers.downloads.documents/document/bye.mp3");
        shadowOf(editor.getContentResolver()).registerInputStream(other, new ByteArrayInputStream(clip));
        TestSupport.tap(editor, "选择本地音频文件");
        // This pick carries only the data URI, with no clip data.
        shadowOf(editor).receiveResult(shadowOf(editor).getNextStartedActivity(), Activity.RESULT_OK, new Intent().setData(other));
        TestSupport.tap(editor, "保存");
        back(editor, "修改成功！");
        // The old clip's file is deleted only after the save; the new upload keeps the count at
        // one.
        TestSupport.waitFor("the removed clip's file deleted", () -> !files().has(url.substring("https://".length())));
        assertEquals(1, files().size());
    }

    @Test
    public void loadMoreBringsTheNextPageAndAFailedLoadSaysSo() {
        addScript("0");
        // Eleven details, one more than the first page of 10 shows.
        for (int i = 1; i <= 11; i++) {
            TestSupport.backend("detail/add", "scriptId", "1", "dataType", "0", "dataKey", "词" + i, "dataValue", "[]");
        }
        openKeywords();
        TestSupport.waitFor("the first page", () -> list.getAdapter().getCount() == 10);
        PullToRefreshLayout layout = keywords.findViewById(R.id.script_keyword_refresh_view);
        // Called directly rather than through a pull gesture; it asks for the next page, and the
        // list grows to 11.
        keywords.onLoadMore(layout);
        TestSupport.waitFor("the eleventh reply", () -> list.getAdapter().getCount() == 11);
        // A refresh against a failing backend must report the failure, which
        // TestSupport.listLoadFails checks.
        TestSupport.listLoadFails(() -> keywords.onRefresh(layout));
    }

    @Test
    public void textReplySavedWithAGoodThenEdited() {
        // A good for room 1 with card C100; it appears in the spinner after the placeholder entry.
        TestSupport.backend("goods/zbjGoodsAdd", "zbjId", "1", "cardId", "C100", "source", "鲜橙礼盒");
        openKeywords("1");
        EditTextReplyActivity editor = open(EditTextReplyActivity.class, () -> keywords.findViewById(R.id.script_keyword_newa).performClick());
        ((EditText) editor.findViewById(R.id.keyroot).findViewById(R.id.kw)).setText("发货");
        ((EditText) editor.findViewById(R.id.reproot).findViewById(R.id.kw)).setText("今天下单明天发货");
        Spinner goods = editor.findViewById(R.id.spin_goods_list);
        TestSupport.waitFor("the room's goods", () -> goods.getAdapter().getCount() == 2); // "请选择~" and the good
        goods.setSelection(1);
        TestSupport.tap(editor, "保存");
        back(editor, "添加完成");
        TestSupport.waitFor("the reply in the list", () -> list.getChildCount() == 1);
        assertEquals("发货", text(list.getChildAt(0), R.id.index_keyword_name));
        JsonObject detail = details().get(0).getAsJsonObject();
        // A text reply with a good is stored with dataType "3" and the good's cardId.
        assertEquals("3", detail.get("dataType").getAsString());
        assertEquals("C100", detail.get("cardId").getAsString());

        editor = open(EditTextReplyActivity.class, () -> list.getChildAt(0).findViewById(R.id.index_keyword_enter_btn).performClick());
        assertEquals("今天下单明天发货", text(editor.findViewById(R.id.reproot), R.id.kw));
        TestSupport.tap(editor, "+ 添加关键词");
        ((EditText) ((ViewGroup) editor.findViewById(R.id.keyroot)).getChildAt(1).findViewById(R.id.kw)).setText("快递");
        ((EditText) editor.findViewById(R.id.reproot).findViewById(R.id.kw)).setText("顺丰包邮");
        TestSupport.tap(editor, "保存");
        back(editor, "更新完成");
        // Several keywords show in the list joined by a comma.
        TestSupport.waitFor("the edited reply", () -> "发货,快递".equals(text(list.getChildAt(0), R.id.index_keyword_name)));
        detail = details().get(0).getAsJsonObject();
        // The reply is stored as a JSON array of strings; the cardId survives the edit, and the
        // edit updates the detail instead of adding one.
        assertEquals("[\"顺丰包邮\"]", detail.get("dataValue").getAsString());
        assertEquals("C100", detail.get("cardId").getAsString());
        assertEquals(1, details().size());
    }

    @Test
    public void keywordReplyDeletedWithItsFiles() {
        // Registers both files at the stub so their deletion shows in files().
        TestSupport.stub("POST", "file?url=" + FILES + "a.mp3", "{}");
        TestSupport.stub("POST", "file?url=" + FILES + "b.mp3", "{}");
        addScript("0");
        TestSupport.backend("detail/add", "scriptId", "1", "dataType", "0", "dataKey", "你好",
                "dataValue", "[\"" + FILES + "a.mp3\",\"" + FILES + "b.mp3\"]");
        openKeywords();
        TestSupport.waitFor("the reply in the list", () -> list.getChildCount() == 1);

        // A long press near the first row's top left opens the delete confirmation.
        TestSupport.longPress(list, 5, list.getChildAt(0).getTop() + 5);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.waitFor("the list without it", () -> list.getAdapter().getCount() == 0);
        assertEquals("已删除", ShadowToast.getTextOfLatestToast());
        assertEquals(0, details().size());
        // The files are deleted after the detail, asynchronously.
        TestSupport.waitFor("both files deleted", () -> files().size() == 0);
    }

    @Test
    public void editorsRefuseWithoutKeywordOrVoice() {
        // Minimal beans parsed from JSON, enough for the editors' extras: room id 1 and a script
        // of the test business.
        ZbjInfoBean room = new Gson().fromJson("{id: 1}", ZbjInfoBean.class);
        ZbScriptBean script = new Gson().fromJson("{id: 1, businessId: " + TestSupport.BUSINESS_ID + "}", ZbScriptBean.class);
        Intent extras = new Intent().putExtra("zbjInfo", room).putExtra("zbScriptBean", script).putExtra("type", "1");

        KeyWordAddActivity voice = Robolectric.buildActivity(KeyWordAddActivity.class,
                new Intent(extras).setClass(RuntimeEnvironment.getApplication(), KeyWordAddActivity.class)).setup().get();
        TestSupport.tap(voice, "+ 添加语音");
        TestSupport.tap(voice, "保存");
        assertEquals("关键词和语音都必须有一条！", ShadowToast.getTextOfLatestToast()); // a voice, no keyword
        voice.findViewById(R.id.keyword_voice_btn_del).performClick();
        TestSupport.tap(voice, "+ 添加关键词");
        // Cleared so the next assertion cannot pass on the previous toast, whose text is the same.
        ShadowToast.reset();
        TestSupport.tap(voice, "保存");
        assertEquals("关键词和语音都必须有一条！", ShadowToast.getTextOfLatestToast()); // a keyword, no voice

        EditTextReplyActivity text = Robolectric.buildActivity(EditTextReplyActivity.class,
                new Intent(extras).setClass(RuntimeEnvironment.getApplication(), EditTextReplyActivity.class)).setup().get();
        ((EditText) text.findViewById(R.id.reproot).findViewById(R.id.kw)).setText("你好");
        TestSupport.tap(text, "保存");
        assertEquals("请先添加关键字", ShadowToast.getTextOfLatestToast());
        ((EditText) text.findViewById(R.id.keyroot).findViewById(R.id.kw)).setText("在吗");
        ((EditText) text.findViewById(R.id.reproot).findViewById(R.id.kw)).setText("一二三四五六七八九十一二三四五六七八九十一二三四五六七八九十一二三四五六七八九十一二三四五六七");
        TestSupport.tap(text, "保存"); // 47 characters, 51 with the JSON around them
        assertEquals("文字回复长度不能大于50个字！", ShadowToast.getTextOfLatestToast());
        // None of the refused saves reached the backend.
        assertEquals(0, details().size());
    }

    /** Room list → the room's scripts → the one script (of this type) → its reply menu → keyword replies. */
    private void openKeywords(String scriptType) {
        addScript(scriptType);
        openKeywords();
    }

    private static void addScript(String scriptType) {
        TestSupport.backend("script/add", "zbjId", "1", "scriptName", "话术", "scriptType", scriptType);
    }

    private void openKeywords() {
        ConfigRulesActivity scripts = TestSupport.roomScripts("直播间一");
        ListView scriptList = scripts.findViewById(R.id.script_content_view);
        // The room's single script must be listed before its row can be tapped.
        TestSupport.waitFor("the script", () -> scriptList.getChildCount() == 1);
        ZbResponseSetActivity3 menu = open(ZbResponseSetActivity3.class, () -> scriptList.getChildAt(0).performClick(), scripts);
        keywords = open(KeywordResponseActivity.class, () -> TestSupport.tap(menu, "关键词回复"), menu);
        list = keywords.findViewById(R.id.script_keyword_content_view);
        // Waits until the blank-state view is no longer GONE, taken here as the sign that the
        // first load has run.
        TestSupport.waitFor("the keyword list", () -> keywords.findViewById(R.id.script_keyword_ll_blank).getVisibility() != View.GONE);
    }

    /**
     * Intent of the screen opened last; back needs it to deliver the editor's result as the answer
     * to that start.
     */
    private Intent started;

    private <T extends Activity> T open(Class<T> screen, Runnable tap) {
        return open(screen, tap, keywords);
    }

    /** Taps what opens the screen on `from` and starts the screen with the intent it sent. */
    private <T extends Activity> T open(Class<T> screen, Runnable tap, Activity from) {
        tap.run();
        // getNextStartedActivity removes the intent from the shadow's queue, so each open consumes
        // exactly one start.
        started = shadowOf(from).getNextStartedActivity();
        assertEquals(screen.getName(), started.getComponent().getClassName());
        return Robolectric.buildActivity(screen, started).setup().get();
    }

    /** Waits for the editor to close with this toast and hands its result to the keyword list. */
    private void back(Activity editor, String toast) {
        TestSupport.waitFor(toast, editor::isFinishing);
        assertEquals(toast, ShadowToast.getTextOfLatestToast());
        // Replayed with the starting intent, so the keyword list receives the editor's result code
        // and data as if the editor had returned to it.
        shadowOf(keywords).receiveResult(started, shadowOf(editor).getResultCode(), shadowOf(editor).getResultIntent());
    }

    private static String text(View in, int id) {
        return ((TextView) in.findViewById(id)).getText().toString();
    }

    /** The stored details still in use (status not "0"). */
    private static JsonArray details() {
        JsonArray inUse = new JsonArray();
        // Deleted details stay in the state with status "0" and are filtered out here.
        for (var d : state().getAsJsonObject("backend").getAsJsonArray("details")) {
            if (!"0".equals(d.getAsJsonObject().get("status").getAsString())) {
                inUse.add(d);
            }
        }
        return inUse;
    }

    private static JsonObject files() {
        return state().getAsJsonObject("files");
    }

    private static JsonObject state() {
        // One GET returns the backend tables and the uploaded files together.
        return JsonParser.parseString(TestSupport.stub("GET", "state", "")).getAsJsonObject();
    }
}
