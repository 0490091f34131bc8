/*
 * Covers the goods screens of one stored Douyin room. setUp stores two goods whose pictures are
 * served from stubbed uploads. One test lists, refreshes and deletes goods. The other saves a
 * keyword reply with a voice file linked to a good and adds timed voice replies for the same good,
 * then checks that the good's detail screen shows both kinds and plays their voice. Screens are
 * reached by clicking and building each started intent with open, and pictures are compared pixel
 * by pixel with the PNG read in setUp, which is why native graphics mode is on.
 */
package com.caldalor.zbj.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.support.v7.app.AlertDialog;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.caldalor.zbj.R;
import com.caldalor.zbj.TestSupport;
import com.caldalor.zbj.activity.respset.KeyWordAddActivity;
import com.caldalor.zbj.dataentity.ZbScriptBean;
import com.caldalor.zbj.dataentity.ZbjInfoBean;
import com.caldalor.zbj.utils.FileUtils;
import com.google.gson.Gson;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

/** A room's goods and a good's linked scripts, reached from the room list's goods button. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GoodsScreensTest {
    /**
     * Base address of the goods pictures: each good's webUrl is this plus its cardId and .png, the
     * same address whose upload is stubbed in setUp.
     */
    private static final String PICTURE = "https://eos.douyin.com/goods/";
    /**
     * The id under which the room stored in setUp is kept; the goods and scripts are stored under
     * it.
     */
    private String roomId;
    /**
     * Bytes of one picture from the app's resources, served for both goods and compared with what
     * the image views show.
     */
    private byte[] png;

    /** One Douyin room with two goods, stored as the app stores them, their pictures on the platform's host. */
    @Before
    public void setUp() throws Exception {
        TestSupport.freshStubs();
        roomId = TestSupport.addRoom("zbjId", "7001", "zbjName", "晨光直播间", "zbjType", "0");
        // The path is relative, so it resolves against the working directory the tests run in.
        png = Files.readAllBytes(Paths.get("src/main/res/mipmap/yy.png"));
        for (String[] g : new String[][]{{"c1", "草莓", "19.9", "29.9"}, {"c2", "蓝莓", "9.9", "12"}}) {
            // Each picture is stubbed at its own address, URL-encoded into the query, before the
            // good naming that address is stored.
            TestSupport.stub("PUT", "file?type=image/png&url=" + URLEncoder.encode(PICTURE + g[0] + ".png", "UTF-8"), png);
            // The list expects actualAmount shown as the price and originAmount as the original
            // price, for example 19.9 and 29.9 for c1.
            TestSupport.backend("goods/zbjGoodsAdd", "zbjId", roomId, "cardId", g[0], "source", g[1], "actualAmount", g[2],
                    "originAmount", g[3], "discount", "8折", "webUrl", PICTURE + g[0] + ".png");
        }
    }

    @Test
    public void goodsListedRefreshedAndDeleted() throws Exception {
        MainActivity main = TestSupport.behindLicence();
        // The goods button sits on the first room row, which rooms waits for.
        GoodsListManageActivity goods = (GoodsListManageActivity) open(main, rooms(main).getChildAt(0).findViewById(R.id.goods));
        ListView list = goods.findViewById(R.id.datalist_content_view);
        TestSupport.waitFor("two goods", () -> list.getChildCount() == 2);
        View row = list.getChildAt(0);
        assertEquals("草莓", text(row, R.id.goods_name));
        assertEquals("￥19.9", text(row, R.id.price1));
        assertEquals("原价￥29.9", text(row, R.id.price2));
        showsPicture(row.findViewById(R.id.good_img));

        // A third good with no original price or picture is stored behind the open screen, so only
        // a refresh can bring it in.
        TestSupport.backend("goods/zbjGoodsAdd", "zbjId", roomId, "cardId", "c3", "source", "荔枝", "actualAmount", "39");
        // pullDown sends real touch events, so the refresh comes through the pull layout's own
        // gesture handling.
        pullDown(goods.findViewById(R.id.datalist_refresh_view));
        TestSupport.waitFor("three goods", () -> list.getChildCount() == 3);

        // Each round deletes the top row; the name expected on top afterwards goes from 蓝莓 to 荔枝,
        // then null for an empty list.
        for (String left : new String[]{"蓝莓", "荔枝", null}) {
            list.getChildAt(0).findViewById(R.id.del).performClick();
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            TestSupport.waitFor("已删除", () -> "已删除".equals(ShadowToast.getTextOfLatestToast())
                    && (left == null ? list.getChildCount() == 0 : left.equals(text(list.getChildAt(0), R.id.goods_name))));
            // Clearing the toasts stops the next round from passing on this round's 已删除.
            ShadowToast.reset();
        }
        assertEquals(View.VISIBLE, goods.findViewById(R.id.datalist_ll_blank).getVisibility());
        // With every good deleted, no cardId is left anywhere in the stored state.
        assertFalse(TestSupport.stub("GET", "state", "").contains("cardId"));
        // A refresh whose load fails closes the test, covering this screen's error path.
        TestSupport.listLoadFails(() -> goods.onRefresh(goods.findViewById(R.id.datalist_refresh_view)));
    }

    @Test
    public void keywordSavedWithAGoodShowsOnItsDetailAndTimedVoicePlays() throws Exception {
        MainActivity main = TestSupport.behindLicence();
        ListView rooms = rooms(main);
        // The script is stored straight through the backend. The add returns its id as resultData,
        // and its full record is the first item of the list call, JSON that Gson turns into the
        // ZbScriptBean the editor takes.
        String scriptId = JSON.parseObject(TestSupport.backend("script/add", "zbjId", roomId, "scriptName", "直播话术", "scriptType", "0")).getString("resultData");
        String script = JSON.parseObject(TestSupport.backend("script/list", "zbjId", roomId)).getJSONObject("resultData")
                .getJSONArray("list").getString(0);

        // The keyword editor, as the script's keyword list opens it, with a voice file picked and the good chosen.
        Intent add = new Intent(main, KeyWordAddActivity.class).putExtra("type", "1")
                .putExtra("zbjInfo", (ZbjInfoBean) rooms.getAdapter().getItem(0))
                .putExtra("zbScriptBean", new Gson().fromJson(script, ZbScriptBean.class));
        // Built directly from the intent, so no keyword-list screen has to be opened first.
        KeyWordAddActivity editor = Robolectric.buildActivity(KeyWordAddActivity.class, add).setup().get();
        editor.findViewById(R.id.addkey).performClick();
        ((EditText) editor.findViewById(R.id.keyword_text_tv)).setText("草莓多少钱");
        // The reply is a temporary .amr file whose bytes are later compared with the local copy
        // the detail screen plays.
        File voice = File.createTempFile("reply", ".amr");
        voice.deleteOnExit();
        Files.write(voice.toPath(), "#!AMR voice".getBytes(StandardCharsets.UTF_8));
        // The picker is opened with a null view; the intent it started is then answered with
        // RESULT_OK and the file's Uri.
        editor.choose_file_area_click_enent(null);
        shadowOf(editor).receiveResult(shadowOf(editor).getNextStartedActivity(), Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(voice)));
        Spinner goodsChooser = editor.findViewById(R.id.spin_goods_list);
        // Three entries for the two goods, so selection 1 picks c1, the good whose detail list is
        // read below.
        TestSupport.waitFor("the goods chooser", () -> goodsChooser.getAdapter().getCount() == 3);
        goodsChooser.setSelection(1);
        // Save is called directly with a null view; the editor finishes once it has stored the
        // keyword.
        editor.keyword_resp_set_save_click_enent(null);
        TestSupport.waitFor("the save", editor::isFinishing);

        // A timed voice reply linked to the same good, stored as the timed editor stores it.
        String keywordDetail = TestSupport.backend("detail/list", "cardId", "c1");
        // The keyword's dataValue is a JSON array of voice addresses; its first one is reused so
        // the timed replies point at the same uploaded voice.
        String voiceUrl = JSON.parseArray(JSON.parseObject(keywordDetail).getJSONObject("resultData")
                .getJSONArray("list").getJSONObject(0).getString("dataValue")).getString(0);
        // Timed replies at 5 and 10 minutes, both linked to c1, so the good's detail lists three
        // rows.
        for (String minutes : new String[]{"5", "10"}) {
            TestSupport.backend("detail/add", "scriptId", scriptId, "dataType", "1", "dataKey", minutes, "detailName", "草莓介绍",
                    "dataValue", JSON.toJSONString(new String[]{voiceUrl}), "cardId", "c1");
        }

        GoodsListManageActivity goods = (GoodsListManageActivity) open(main, rooms.getChildAt(0).findViewById(R.id.goods));
        ListView goodsList = goods.findViewById(R.id.datalist_content_view);
        TestSupport.waitFor("the goods", () -> goodsList.getChildCount() == 2);
        GoodInfoDetailActivity detail = (GoodInfoDetailActivity) open(goods, goodsList.getChildAt(0));
        // The name is read from the decor view because text takes a View, not an Activity.
        assertEquals("草莓", text(detail.getWindow().getDecorView(), R.id.goods_name));
        showsPicture(detail.findViewById(R.id.good_img));
        ListView scripts = detail.findViewById(R.id.datalist_content_view);
        TestSupport.waitFor("the linked scripts", () -> scripts.getChildCount() == 3);
        // The two timed rows come before the keyword row, so the first child is the 5-minute row
        // and the third is the keyword.
        View timed = scripts.getChildAt(0), keyword = scripts.getChildAt(2);
        assertEquals("5分钟一次", text(timed, R.id.script_time_data_tv));
        // Each row shows only the block for its own kind and hides the other.
        assertEquals(View.GONE, timed.findViewById(R.id.relation_script_detail_keyword).getVisibility());
        assertEquals("草莓多少钱", text(keyword, R.id.index_keyword_name));
        // One address in dataValue gives the count 1 in the voice summary.
        assertEquals("1条语音回复内容", text(keyword, R.id.index_keyword_voice));
        assertEquals(View.GONE, keyword.findViewById(R.id.relation_script_detail_time).getVisibility());

        // Two timed voice rows: play one, then the other (the first one stops), then pause.
        List<MediaPlayer> players = new ArrayList<>();
        // Each MediaPlayer the screen creates is collected, so the test can check which one plays
        // and what happened to the one before.
        ShadowMediaPlayer.setCreateListener((p, shadow) -> players.add(p));
        // Every data source gets a 60-second length and no preparation delay, so the shadow player
        // can be prepared and started.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        timed.findViewById(R.id.list_index_voice).performClick();
        TestSupport.waitFor("the voice playing", () -> players.size() == 1 && players.get(0).isPlaying());
        // The player reads a local file derived from the voice address; matching bytes show that
        // the voice was fetched into that file.
        String local = FileUtils.getUrlLocalFile(voiceUrl);
        assertEquals(DataSource.toDataSource(local), shadowOf(players.get(0)).getDataSource());
        assertArrayEquals(Files.readAllBytes(voice.toPath()), Files.readAllBytes(Paths.get(local)));
        View play2 = scripts.getChildAt(1).findViewById(R.id.list_index_voice);
        play2.performClick();
        TestSupport.waitFor("the other voice playing", () -> players.size() == 2 && players.get(1).isPlaying());
        // Starting the second row ends the first player, so only one voice plays at a time.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(players.get(0)).getState());
        play2.performClick();
        // A second click on the playing row pauses it instead of making another player.
        assertEquals(ShadowMediaPlayer.State.PAUSED, shadowOf(players.get(1)).getState());
        play2.performClick(); // played again: a new player, the paused one let go
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(players.get(1)).getState());

        // Rows recycled for the other kind show that kind.
        scripts.getAdapter().getView(2, timed, scripts);
        assertEquals(View.VISIBLE, timed.findViewById(R.id.relation_script_detail_keyword).getVisibility());
        scripts.getAdapter().getView(0, keyword, scripts);
        assertEquals(View.VISIBLE, keyword.findViewById(R.id.relation_script_detail_time).getVisibility());
        // The detail screen's failed refresh is checked last.
        TestSupport.listLoadFails(() -> detail.onRefresh(detail.findViewById(R.id.datalist_refresh_view)));
    }

    private static ListView rooms(MainActivity main) {
        ListView rooms = main.findViewById(R.id.room_content_view);
        // Waits for the single stored room to be laid out as a child view, since the goods button
        // is clicked on that child.
        TestSupport.waitFor("the room list", () -> rooms.getChildCount() == 1);
        return rooms;
    }

    /** Clicks a view and starts the screen it asks for. */
    private static Activity open(Activity from, View view) {
        view.performClick();
        Intent next = shadowOf(from).getNextStartedActivity();
        try {
            // Resolves the started intent's class name to an Activity class so one helper can open
            // whatever screen a click starts; a missing class is rethrown unchecked.
            Class<? extends Activity> type = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
            return Robolectric.buildActivity(type, next).setup().get();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Pulls the list down past its head, as a finger does, and lets go. */
    private static void pullDown(View layout) {
        // Down at y 10, a move to y 1200 and up there, all at x 100 and time 0: a 1190-pixel drag
        // with no pause between the steps.
        for (int[] e : new int[][]{{MotionEvent.ACTION_DOWN, 10}, {MotionEvent.ACTION_MOVE, 1200}, {MotionEvent.ACTION_UP, 1200}}) {
            layout.dispatchTouchEvent(MotionEvent.obtain(0, 0, e[0], 100, e[1], 0));
        }
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /** The view shows the served picture: its decoded pixels. */
    private void showsPicture(ImageView view) {
        // The picture arrives after the row appears, hence the wait for a drawable.
        TestSupport.waitFor("the picture", () -> view.getDrawable() != null);
        // sameAs compares configuration, size and every pixel, so the view must show the served
        // PNG exactly as decoded.
        assertTrue(((BitmapDrawable) view.getDrawable()).getBitmap().sameAs(BitmapFactory.decodeByteArray(png, 0, png.length)));
    }
}
