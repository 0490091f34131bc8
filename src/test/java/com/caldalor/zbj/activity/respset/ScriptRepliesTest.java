/*
 * Drives the script reply screens through Robolectric the way a user would, and checks both the
 * views and what the backend stub then lists. Each test opens a script's reply menu with
 * openScript, then taps into the scene, timed or ordered reply lists and their editors. follow
 * chains the screens: it reads the activity the caller started for a result and builds it from
 * that same intent. closes passes an editor's result back to its opener, because the activities
 * are built separately. Backend state is seeded and read through TestSupport.backend, whose JSON
 * answers count, first and resultData unwrap. The permission helpers set the application's
 * microphone and storage grants before a screen asks for them.
 */
package com.caldalor.zbj.activity.respset;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.DragEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.caldalor.zbj.R;
import com.caldalor.zbj.TestSupport;
import com.caldalor.zbj.activity.AnQuanSetActivity;
import com.caldalor.zbj.dataentity.ZbScriptBean;
import com.caldalor.zbj.dataentity.ZbjInfoBean;
import com.caldalor.zbj.refresh.PullToRefreshLayout;
import com.caldalor.zbj.utils.FileUtils;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/** A script's scene, timed and ordered replies, from the script's reply menu (ZbResponseSetActivity3). */
@RunWith(RobolectricTestRunner.class)
public class ScriptRepliesTest {

    @Before
    public void setUp() {
        // Runs before each test; the bodies assume a fresh backend, taking first("zbj/list") as
        // the room just added and expecting count("detail/list") to reach 0 after a delete.
        TestSupport.freshStubs();
        TestSupport.behindLicence();
    }

    /**
     * The bytes the fake audio picker serves as the chosen file; a saved reply's voice file must
     * read back exactly this text.
     */
    private static final String VOICE = "#!AMR voice";

    @Test
    public void sceneSlotFilledThenCleared() {
        Activity menu = openScript("0");
        // Script type "0"; the scene list must show four slots, the fourth named 关注.
        SceneResponseAvtivity scene = follow(menu, () -> click(menu, "场景回复"), SceneResponseAvtivity.class);
        ListView list = scene.findViewById(R.id.script_scene_content_view);
        TestSupport.waitFor("the four slots", () -> list.getChildCount() == 4);
        assertEquals("关注", text(list.getChildAt(3), R.id.index_keyword_name));

        SceneReplyAudioActivity editor = follow(scene,
                () -> list.getChildAt(0).findViewById(R.id.index_keyword_enter_btn).performClick(), SceneReplyAudioActivity.class);
        // The pick happens before the player listeners are set, so only players made by the play
        // button are counted.
        pick(editor, () -> click(editor, "选择本地音频文件"));
        // played, paused, played again: a new player, the paused one let go
        List<MediaPlayer> players = new ArrayList<>();
        // Records every MediaPlayer the editor creates, in creation order, so a new player can be
        // told apart from a reused one.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        // Every data source reports a 60000 ms duration and no preparation delay, so prepare
        // succeeds on the shadow player.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        View play = ((ViewGroup) editor.findViewById(R.id.reproot)).getChildAt(0).findViewById(R.id.voice_start_1);
        // Three clicks give play, pause, play; the third must create a second player and release
        // the first, so exactly 2 are recorded and the first is in END.
        for (int i = 0; i < 3; i++) {
            play.performClick();
        }
        assertEquals(2, players.size());
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(players.get(0)).getState());
        click(editor, "保存");
        // Saving finishes the editor, and the scene list then reloads to show one voice reply in
        // slot 0.
        closes(editor, scene);
        TestSupport.waitFor("the slot filled", () -> "1条语音回复内容".equals(text(list.getChildAt(0), R.id.index_keyword_voice)));
        // The scene reply is stored with dataType 2, its dataKey naming the slot; dataValue is a
        // JSON array whose first entry is the uploaded file's URL.
        JsonObject slot = first("detail/list", "dataType", "2");
        assertEquals("进入直播间", slot.get("dataKey").getAsString());
        assertEquals(VOICE, TestSupport.get(voiceFile(slot)));

        // A long press at x=2, five pixels into row 0, offers to clear the slot; confirming must
        // remove the detail from the backend.
        TestSupport.longPress(list, 2, list.getChildAt(0).getTop() + 5);
        confirm("清空数据内容？");
        TestSupport.waitFor("the slot cleared", () -> "0条语音回复内容".equals(text(list.getChildAt(0), R.id.index_keyword_voice)));
        assertEquals(0, count("detail/list"));
    }

    @Test
    public void timedReplyAddedShownThenDeletedWithItsVoiceFile() {
        // Granted up front so that 新增 opens the editor directly instead of asking for the
        // permission.
        grantMicrophone();
        Activity menu = openScript("0");
        TimedResponseAvtivity timed = follow(menu, () -> click(menu, "定时回复"), TimedResponseAvtivity.class);
        ListView list = timed.findViewById(R.id.script_time_content_view);
        TimeAddActivity editor = follow(timed, () -> click(timed, "新增"), TimeAddActivity.class);
        ((EditText) editor.findViewById(R.id.text_time_interval)).setText("30");
        ((EditText) editor.findViewById(R.id.voice_desc_txt)).setText("整点提醒");
        pick(editor, () -> editor.findViewById(R.id.time_choose_file_lay).performClick());
        editor.findViewById(R.id.btn_save).performClick();
        closes(editor, timed);
        TestSupport.waitFor("the new row", () -> list.getChildCount() == 1);
        // The interval is shown as (seconds) per time, so 30 renders as （30秒一次）.
        assertEquals("（30秒一次）", text(list.getChildAt(0), R.id.script_time_data_tv));
        assertEquals("整点提醒", text(list.getChildAt(0), R.id.script_detail_name));
        // Editing the same row must update it in place: the interval becomes 60 and the
        // description stays.
        TimeAddActivity edit = follow(timed, () -> list.getChildAt(0).findViewById(R.id.edit_enter_btn).performClick(), TimeAddActivity.class);
        ((EditText) edit.findViewById(R.id.text_time_interval)).setText("60");
        edit.findViewById(R.id.btn_save).performClick();
        closes(edit, timed);
        TestSupport.waitFor("the new interval", () -> "（60秒一次）".equals(text(list.getChildAt(0), R.id.script_time_data_tv)));
        assertEquals("整点提醒", text(list.getChildAt(0), R.id.script_detail_name));
        // Timed replies are stored with dataType 1.
        String file = voiceFile(first("detail/list", "dataType", "1"));
        assertEquals(VOICE, TestSupport.get(file));

        TestSupport.longPress(list, 2, list.getChildAt(0).getTop() + 5);
        confirm("确定删除？");
        // Deleting the row must also remove its voice file, which shows as TestSupport.get
        // returning null for its URL.
        TestSupport.waitFor("the voice file deleted", () -> TestSupport.get(file) == null);
        TestSupport.waitFor("the row gone", () -> list.getChildCount() == 0);
        assertEquals(0, count("detail/list"));
    }

    @Test
    public void orderedRepliesAddedThenReorderedByDragAndByMode() {
        grantMicrophone();
        // Script type "1"; two replies are seeded with dataKey 0 and 1, so the editor's new reply
        // lands third.
        Activity menu = openScript("1");
        TestSupport.backend("detail/add", "scriptId", "1", "dataType", "7", "dataKey", "0", "detailName", "甲", "dataValue", "[\"甲\"]");
        TestSupport.backend("detail/add", "scriptId", "1", "dataType", "7", "dataKey", "1", "detailName", "乙", "dataValue", "[\"乙\"]");
        SortResponseAvtivity sort = follow(menu, () -> click(menu, "排序回复"), SortResponseAvtivity.class);
        ListView list = sort.findViewById(R.id.script_time_content_view);
        SortAddActivity editor = follow(sort, () -> click(sort, "新增"), SortAddActivity.class);
        ((EditText) editor.findViewById(R.id.voice_desc_txt)).setText("丙");
        ((EditText) editor.findViewById(R.id.reply_text)).setText("欢迎新朋友");
        editor.findViewById(R.id.btn_save).performClick();
        closes(editor, sort);
        TestSupport.waitFor("three rows", () -> list.getChildCount() == 3);
        assertEquals("甲乙丙", names(list));
        assertEquals("2", text(list.getChildAt(2), R.id.script_data_sort)); // the next index: the list's count

        drag(list, 2, 0); // in random order a long press moves nothing
        assertEquals("甲乙丙", names(list));
        // Custom order stores dataSort 1 on the details, and only after that does a drag move
        // rows.
        click(sort, "自定义排序");
        TestSupport.waitFor("custom order stored", () -> "1".equals(first("detail/list").get("dataSort").getAsString()));
        // Dropping row 2 on row 0 moves it to the top, and the backend's order must follow.
        drag(list, 2, 0);
        assertEquals("丙甲乙", names(list));
        TestSupport.waitFor("the new order stored", () -> "丙甲乙".equals(storedNames()));

        click(sort, "随机排序");
        // Random order stores dataSort 0 and checks the first radio button again.
        TestSupport.waitFor("random order stored", () -> "0".equals(first("detail/list").get("dataSort").getAsString()));
        assertTrue(((RadioButton) sort.findViewById(R.id.sort_radio1)).isChecked());
        assertFalse(((RadioButton) sort.findViewById(R.id.sort_radio2)).isChecked());
    }

    @Test
    public void orderedVoiceReplyEditedThenDeletedWithItsFile() {
        grantMicrophone();
        Activity menu = openScript("0");
        // The test expects this URL's content, stubbed here, to be gone once the row is deleted.
        String file = "https://preapp.vendor.example/live-assistant/10001/hello.amr";
        TestSupport.stub("PUT", "file?url=" + file, "voice");
        // Ordered voice replies are stored with dataType 6.
        TestSupport.backend("detail/add", "scriptId", "1", "dataType", "6", "dataKey", "0", "detailName", "开场白", "dataValue", "[\"" + file + "\"]");
        SortResponseAvtivity sort = follow(menu, () -> click(menu, "排序回复"), SortResponseAvtivity.class);
        ListView list = sort.findViewById(R.id.script_time_content_view);
        TestSupport.waitFor("the row", () -> list.getChildCount() == 1);
        // Tapping item_position opens the editor prefilled with the stored description.
        SortAddActivity editor = follow(sort, () -> list.getChildAt(0).findViewById(R.id.item_position).performClick(), SortAddActivity.class);
        EditText description = editor.findViewById(R.id.voice_desc_txt);
        assertEquals("开场白", description.getText().toString());
        description.setText("开场问候");
        editor.findViewById(R.id.btn_save).performClick();
        closes(editor, sort);
        TestSupport.waitFor("the new description", () -> "开场问候".equals(text(list.getChildAt(0), R.id.script_detail_name)));
        // Changing only the description must leave the stored voice URL unchanged.
        assertEquals(file, voiceFile(first("detail/list")));

        // In this row, edit_enter_btn leads to the delete confirmation.
        list.getChildAt(0).findViewById(R.id.edit_enter_btn).performClick();
        confirm("确定删除？");
        TestSupport.waitFor("the voice file deleted", () -> TestSupport.get(file) == null);
        TestSupport.waitFor("the row gone", () -> list.getChildCount() == 0);
    }

    /** Each reply list pages on, and says so when a load fails; the scene slots say so too. */
    @Test
    public void replyListsLoadTheNextPageAndSayWhenALoadFails() {
        Activity menu = openScript("0");
        // Eleven replies each for dataType 1 and 6, one more than the ten that the first page
        // shows.
        for (String dataType : new String[]{"1", "6"}) {
            for (int i = 1; i <= 11; i++) {
                TestSupport.backend("detail/add", "scriptId", "1", "dataType", dataType, "dataKey", "" + i, "detailName", "第" + i + "条", "dataValue", "[]");
            }
        }
        for (Class<? extends Activity> type : List.of(TimedResponseAvtivity.class, SortResponseAvtivity.class)) {
            Activity replies = follow(menu, () -> click(menu, type == SortResponseAvtivity.class ? "排序回复" : "定时回复"), type);
            ListView list = replies.findViewById(R.id.script_time_content_view);
            PullToRefreshLayout layout = replies.findViewById(R.id.script_time_refresh_view);
            TestSupport.waitFor("the first page", () -> list.getAdapter().getCount() == 10);
            ((PullToRefreshLayout.OnRefreshListener) replies).onLoadMore(layout);
            TestSupport.waitFor("the eleventh reply", () -> list.getAdapter().getCount() == 11);
            // A refresh whose list load fails must be reported by the screen, per the test's doc
            // comment.
            TestSupport.listLoadFails(() -> ((PullToRefreshLayout.OnRefreshListener) replies).onRefresh(layout));
        }
        SceneResponseAvtivity scene = follow(menu, () -> click(menu, "场景回复"), SceneResponseAvtivity.class);
        TestSupport.listLoadFails(() -> scene.onRefresh(scene.findViewById(R.id.script_scene_refresh_view)));
    }

    /**
     * Two voice rows of the timed and the ordered replies: the second tapped before the first one's
     * clip has come plays its own clip; paused and played again, it plays on a new player and the
     * paused one is let go.
     */
    @Test
    public void eachPlayPlaysItsOwnClipOnItsOwnPlayer() {
        Activity menu = openScript("0");
        String[] clips = {"https://preapp.vendor.example/live-assistant/10001/one.amr", "https://preapp.vendor.example/live-assistant/10001/two.amr"};
        for (int i = 0; i < 2; i++) {
            TestSupport.stub("PUT", "file?url=" + clips[i], "voice " + i);
            for (String dataType : new String[]{"1", "6"}) {
                // Each clip is seeded under both dataType 1 and 6 with dataKey i+1, so both list
                // screens show two voice rows.
                TestSupport.backend("detail/add", "scriptId", "1", "dataType", dataType, "dataKey", "" + (i + 1), "dataValue", "[\"" + clips[i] + "\"]");
            }
        }
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        for (Class<? extends Activity> type : List.of(TimedResponseAvtivity.class, SortResponseAvtivity.class)) {
            // A new list for each screen, so indexes 0 and 1 are the players that this screen
            // creates.
            List<MediaPlayer> players = new ArrayList<>();
            ShadowMediaPlayer.setCreateListener((player, shadow) -> {
                shadow.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE); // as a device's player
                players.add(player);
            });
            Activity replies = follow(menu, () -> click(menu, type == SortResponseAvtivity.class ? "排序回复" : "定时回复"), type);
            ListView list = replies.findViewById(R.id.script_time_content_view);
            TestSupport.waitFor("two rows", () -> list.getChildCount() == 2);
            // Looked up before any click, so the same button is clicked in every later step.
            View second = list.getChildAt(1).findViewById(R.id.voice_play);
            // Two taps back to back; the second player must be playing from the local copy of
            // clips[1], not from the first clip.
            list.getChildAt(0).findViewById(R.id.voice_play).performClick();
            second.performClick();
            TestSupport.waitFor("the second clip playing", () -> players.size() == 2 && players.get(1).isPlaying());
            assertEquals(DataSource.toDataSource(FileUtils.getUrlLocalFile(clips[1])), shadowOf(players.get(1)).getDataSource());
            // Pause, then play again: a third player is made and the second is released, which
            // puts it in END.
            second.performClick();
            second.performClick();
            assertEquals(ShadowMediaPlayer.State.END, shadowOf(players.get(1)).getState());
        }
    }

    /** The play buttons find the row that played before by its place on screen, also when scrolled. */
    @Test
    public void playingAnotherRowResetsTheFirstInAScrolledList() {
        Activity menu = openScript("0");
        for (int i = 1; i <= 9; i++) {
            // Nine timed voice rows, enough for the list to scroll.
            TestSupport.backend("detail/add", "scriptId", "1", "dataType", "1", "dataKey", "" + i, "dataValue", "[\"https://preapp.vendor.example/x" + i + ".amr\"]");
        }
        TimedResponseAvtivity timed = follow(menu, () -> click(menu, "定时回复"), TimedResponseAvtivity.class);
        ListView list = timed.findViewById(R.id.script_time_content_view);
        TestSupport.waitFor("nine rows", () -> list.getAdapter().getCount() == 9);
        // With position 4 first visible, children 1 and 2 are positions 5 and 6, so the play
        // buttons must find rows by screen place rather than by adapter position.
        list.setSelection(4);
        TestSupport.waitFor("the list scrolled", () -> list.getFirstVisiblePosition() == 4);
        Button first = list.getChildAt(1).findViewById(R.id.voice_play), second = list.getChildAt(2).findViewById(R.id.voice_play);
        first.performClick();
        // The button's background resource shows its state: pause while playing, start once it has
        // been reset.
        assertEquals(R.mipmap.pause, shadowOf(first.getBackground()).getCreatedFromResId());
        second.performClick();
        assertEquals(R.mipmap.start, shadowOf(first.getBackground()).getCreatedFromResId());
        assertEquals(R.mipmap.pause, shadowOf(second.getBackground()).getCreatedFromResId());
    }

    /**
     * A microphone refused once: the settings screen is opened for a result and the answer checked
     * again on return, in the timed and ordered lists and in the scene and keyword voice editors.
     */
    @Test
    public void refusedMicrophoneCheckedAgainAfterTheSettingsScreen() {
        Activity menu = openScript("0");
        // Each pair is a reply list and the editor its 新增 opens.
        List<List<Class<? extends Activity>>> screens = List.of(List.of(TimedResponseAvtivity.class, TimeAddActivity.class),
                List.of(SortResponseAvtivity.class, SortAddActivity.class));
        for (List<Class<? extends Activity>> screen : screens) {
            // Refused before each list is entered, so that its 新增 runs into the permission
            // request.
            refuseTheMicrophone();
            Activity replies = follow(menu, () -> click(menu, screen.get(0) == SortResponseAvtivity.class ? "排序回复" : "定时回复"), screen.get(0));
            grantedInSettingsAfterARefusal(replies, () -> click(replies, "新增"));
            // After the return from settings, 新增 must open the editor.
            follow(replies, () -> click(replies, "新增"), screen.get(1));
        }

        SceneResponseAvtivity scene = follow(menu, () -> click(menu, "场景回复"), SceneResponseAvtivity.class);
        ListView slots = scene.findViewById(R.id.script_scene_content_view);
        TestSupport.waitFor("the four slots", () -> slots.getChildCount() == 4);
        refuseTheMicrophone();
        SceneReplyAudioActivity sceneEditor = follow(scene,
                () -> slots.getChildAt(0).findViewById(R.id.index_keyword_enter_btn).performClick(), SceneReplyAudioActivity.class);
        // rec is the editor's record handler, called directly as its button would call it.
        grantedInSettingsAfterARefusal(sceneEditor, () -> sceneEditor.rec(null));
        sceneEditor.rec(null);
        // With the permission granted, recording opens a dialog that holds btn_control.
        assertTrue(ShadowDialog.getLatestDialog().findViewById(R.id.btn_control) != null); // the recorder opens

        refuseTheMicrophone();
        // The keyword editor is built directly from an intent that carries the scene editor's room
        // and script extras and type "1".
        Intent keywords = new Intent(sceneEditor, KeyWordAddActivity.class).putExtra("type", "1")
                .putExtra("zbjInfo", sceneEditor.getIntent().getSerializableExtra("zbjInfo"))
                .putExtra("zbScriptBean", sceneEditor.getIntent().getSerializableExtra("zbScriptBean"));
        KeyWordAddActivity keywordEditor = Robolectric.buildActivity(KeyWordAddActivity.class, keywords).setup().get();
        click(keywordEditor, "+ 添加语音");
        View record = keywordEditor.findViewById(R.id.voice_start_1);
        grantedInSettingsAfterARefusal(keywordEditor, record::performClick);
        record.performClick();
        assertTrue(ShadowDialog.getLatestDialog().findViewById(R.id.btn_control) != null);
    }

    private static void refuseTheMicrophone() {
        // Denies both permissions that the screens ask for together.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /** A tap asks for the microphone, which is refused; the next tap offers the settings screen, where it is granted. */
    private static void grantedInSettingsAfterARefusal(Activity screen, Runnable tap) {
        tap.run();
        // The first tap must request the permissions, which Robolectric records as an activity
        // started for a result with ACTION_REQUEST_PERMISSIONS.
        Intent asked = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, asked.getAction());
        // Answers the request as denied, with one result for each requested name.
        screen.onRequestPermissionsResult(456, asked.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES), new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        // A second tap after a refusal must offer the settings dialog rather than ask again.
        tap.run();
        confirm("获取权限失败，因此该功能无法使用。点击确定重新设置权限！");
        // Confirming must start AnQuanSetActivity for a result.
        ShadowActivity.IntentForResult settings = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(AnQuanSetActivity.class.getName(), settings.intent.getComponent().getClassName());
        // Granted before the result comes back; the result is RESULT_CANCELED with no data, so the
        // screen must check the permission again on its own.
        grantMicrophone();
        shadowOf(screen).receiveResult(settings.intent, Activity.RESULT_CANCELED, null);
    }

    @Test
    public void editorsRefuseWhatTheyCannotSave() {
        grantMicrophone();
        Activity menu = openScript("1");
        String tooLong = "好".repeat(47); // 51 characters as the JSON array the scene editor measures
        SceneResponseAvtivity scene = follow(menu, () -> click(menu, "场景回复"), SceneResponseAvtivity.class);
        ListView slots = scene.findViewById(R.id.script_scene_content_view);
        TestSupport.waitFor("the four slots", () -> slots.getChildCount() == 4);
        SceneTextReplyActivity sceneEditor = follow(scene,
                () -> slots.getChildAt(1).findViewById(R.id.index_keyword_enter_btn).performClick(), SceneTextReplyActivity.class);
        click(sceneEditor, "+ 添加回复");
        ((EditText) sceneEditor.findViewById(R.id.kw)).setText(tooLong);
        // The scene editor refuses on save with a toast that the text exceeds 50 characters.
        click(sceneEditor, "保存");
        assertEquals("文字回复长度不能大于50个字！", ShadowToast.getTextOfLatestToast());

        TimedResponseAvtivity timed = follow(menu, () -> click(menu, "定时回复"), TimedResponseAvtivity.class);
        TimeAddActivity timeEditor = follow(timed, () -> click(timed, "新增"), TimeAddActivity.class);
        ((EditText) timeEditor.findViewById(R.id.reply_text)).setText("整点啦");
        // Only text is entered and the description is left empty, so the save is refused with the
        // 脚本信息不能为空 toast.
        timeEditor.findViewById(R.id.btn_save).performClick();
        assertEquals("脚本信息不能为空！", ShadowToast.getTextOfLatestToast());

        SortResponseAvtivity sort = follow(menu, () -> click(menu, "排序回复"), SortResponseAvtivity.class);
        SortAddActivity sortEditor = follow(sort, () -> click(sort, "新增"), SortAddActivity.class);
        ((EditText) sortEditor.findViewById(R.id.reply_text)).setText(tooLong + "好好好好");
        // 51 characters of plain text, over the same limit of 50; this toast arrives later, hence
        // waitFor.
        sortEditor.findViewById(R.id.btn_save).performClick();
        TestSupport.waitFor("the sort editor's refusal", () -> "文字回复长度不能大于50个字！".equals(ShadowToast.getTextOfLatestToast()));

        // None of the editors may finish, and nothing may be stored.
        assertFalse(sceneEditor.isFinishing() || timeEditor.isFinishing() || sortEditor.isFinishing());
        assertEquals(0, count("detail/list"));
    }

    // ---- the way in: a room of the signed-in merchant and a script of it, as ConfigRulesActivity opens it

    private Activity openScript(String scriptType) {
        // Adds room 7001, then reads it back as the first listed room, whose id the new script is
        // tied to.
        TestSupport.addRoom("zbjName", "晨光早场", "zbjType", "0", "zbjId", "7001");
        ZbjInfoBean room = new Gson().fromJson(first("zbj/list"), ZbjInfoBean.class);
        TestSupport.backend("script/add", "scriptName", "开场", "scriptType", scriptType, "zbjId", "" + room.getId());
        ZbScriptBean script = new Gson().fromJson(first("script/list"), ZbScriptBean.class);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ZbResponseSetActivity3.class);
        intent.putExtra("zbScriptBean", script);
        intent.putExtra("zbjInfo", room);
        intent.putExtra("type", "1");
        // setup takes the menu through create, start and resume with the same extras that follow
        // later passes on.
        return Robolectric.buildActivity(ZbResponseSetActivity3.class, intent).setup().get();
    }

    private static int count(String path) {
        // Reads resultData.count from the backend's JSON answer.
        return resultData(path).get("count").getAsInt();
    }

    private static JsonObject first(String path, String... form) {
        // The first entry of resultData.list, with form given as alternating keys and values; an
        // empty list throws IndexOutOfBoundsException.
        return resultData(path, form).getAsJsonArray("list").get(0).getAsJsonObject();
    }

    private static JsonObject resultData(String path, String... form) {
        // TestSupport.backend returns the response as a JSON string, whose resultData object is
        // returned here.
        return JsonParser.parseString(TestSupport.backend(path, form)).getAsJsonObject().getAsJsonObject("resultData");
    }

    /** The descriptions of the stored replies, in the backend's order. */
    private static String storedNames() {
        StringBuilder names = new StringBuilder();
        // Concatenates detailName in list order; for example, three rows give "丙甲乙" once 丙 has
        // been dragged to the top.
        resultData("detail/list").getAsJsonArray("list")
                .forEach(d -> names.append(d.getAsJsonObject().get("detailName").getAsString()));
        return names.toString();
    }

    private static String voiceFile(JsonObject detail) {
        // dataValue is a string that holds a JSON array; its first element is the voice file's
        // URL.
        return JsonParser.parseString(detail.get("dataValue").getAsString()).getAsJsonArray().get(0).getAsString();
    }

    // ---- the user's hands

    /** Runs the action, which starts a screen for a result, and brings that screen up. */
    private static <T extends Activity> T follow(Activity from, Runnable action, Class<T> type) {
        action.run();
        // If nothing was started for a result, this lookup is null and the test fails here.
        Intent next = shadowOf(from).getNextStartedActivityForResult().intent;
        assertEquals(type.getName(), next.getComponent().getClassName());
        // Built from the very intent that was started, so extras such as zbjInfo and zbScriptBean
        // carry over.
        return Robolectric.buildActivity(type, next).setup().get();
    }

    private static void grantMicrophone() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /** Runs the action that opens the audio picker and picks a voice file there. */
    private static void pick(Activity editor, Runnable action) {
        action.run();
        ShadowActivity.IntentForResult picker = shadowOf(editor).getNextStartedActivityForResult();
        // The editor must open the system document picker.
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.intent.getAction());
        Uri uri = Uri.parse("content://com.android.providers.downloads.documents/document/voice.amr");
        // Serves VOICE under a downloads-document URI, then answers RESULT_OK with that URI as the
        // picked file.
        shadowOf(editor.getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(VOICE.getBytes(StandardCharsets.UTF_8)));
        shadowOf(editor).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(uri));
    }

    /** Long-presses a row and drops it on another, as a finger drags it. */
    private static void drag(ListView list, int from, int to) {
        // Subtracting the first visible position turns an adapter position into a child index,
        // e.g. position 2 with nothing scrolled is child 2; the press lands at x=2, five pixels
        // into the row.
        TestSupport.longPress(list, 2, list.getChildAt(from - list.getFirstVisiblePosition()).getTop() + 5);
        View target = list.getChildAt(to - list.getFirstVisiblePosition());
        for (int action : new int[]{DragEvent.ACTION_DRAG_STARTED, DragEvent.ACTION_DROP}) {
            // DragEvent has no public constructor, so each event is built by reflection with its
            // action and coordinates set.
            DragEvent event = ReflectionHelpers.callConstructor(DragEvent.class);
            ReflectionHelpers.setField(event, "mAction", action);
            ReflectionHelpers.setField(event, "mX", 2f);
            // The drop lands at the vertical middle of the target row.
            ReflectionHelpers.setField(event, "mY", target.getTop() + target.getHeight() / 2f);
            list.dispatchDragEvent(event);
        }
        // Idles the main looper so work posted by the drop runs before the assertions.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String names(ListView list) {
        // Reads only the rows on screen, in child order.
        StringBuilder names = new StringBuilder();
        for (int i = 0; i < list.getChildCount(); i++) {
            names.append(text(list.getChildAt(i), R.id.script_detail_name));
        }
        return names.toString();
    }

    /** Waits for an editor to close and hands its result to the screen that opened it. */
    private static void closes(Activity editor, Activity opener) {
        TestSupport.waitFor("the editor to close", editor::isFinishing);
        // Replays the editor's result code and data on the opener as the result of the intent that
        // opened the editor.
        shadowOf(opener).receiveResult(editor.getIntent(), shadowOf(editor).getResultCode(), shadowOf(editor).getResultIntent());
    }

    /** Answers 确定 to the dialog that asks the question. */
    private static void confirm(String question) {
        Dialog d = ShadowDialog.getLatestDialog();
        assertEquals(question, ((TextView) d.findViewById(android.R.id.message)).getText().toString());
        (d instanceof AlertDialog ? ((AlertDialog) d).getButton(DialogInterface.BUTTON_POSITIVE)
                : ((android.app.AlertDialog) d).getButton(DialogInterface.BUTTON_POSITIVE)).performClick();
        // Idles the looper so that what the confirm handler posts runs.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Clicks the clickable view that holds the text. */
    private static void click(Activity activity, String label) {
        View v = find(activity.getWindow().getDecorView(), label);
        // Climbs from the matching text to its nearest clickable ancestor; a missing label leaves
        // v null, and the call here throws.
        while (!v.isClickable()) {
            v = (View) v.getParent();
        }
        // Called before every click; performClick must report that a listener handled it.
        TestSupport.allowNextClick();
        assertTrue(v.performClick());
    }

    private static View find(View v, String label) {
        // Depth-first from the decor view, so the first TextView with the exact label wins.
        if (v instanceof TextView && label.equals(((TextView) v).getText().toString())) {
            return v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = find(((ViewGroup) v).getChildAt(i), label);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static String text(View row, int id) {
        // A null row gives null, so waitFor conditions can poll before the rows exist, e.g.
        // "1条语音回复内容".equals(null) is false.
        return row == null ? null : ((TextView) row.findViewById(id)).getText().toString();
    }
}
