/*
 * Drives the add-room flow under Robolectric. Each test reaches the main screen's room tab, clicks
 * through to AddRoomActivity or on to AddDYRoomActivity, and submits input. It then checks the
 * toast, whether the screen finished, the room list of a rebuilt main screen and the stored state
 * read back through TestSupport.stub. openAddRoom builds the activity that the main screen's click
 * started, and openDouyin goes one step further and types the room in. waitForRooms and text both
 * read the main screen's room list adapter.
 */
package com.caldalor.zbj.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.caldalor.zbj.R;
import com.caldalor.zbj.TestSupport;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** Adding rooms from the room tab: a Douyin room from its page, other platforms by id and name. */
@RunWith(RobolectricTestRunner.class)
public class AddRoomActivityTest {

    @Before
    public void setUp() {
        // Each test starts from the stubs set up here. blankInputIsRefused expects "rooms":[] at
        // its end, so no room added by an earlier test may survive this call.
        TestSupport.freshStubs();
    }

    /** The room tab's 新增. */
    private static AddRoomActivity openAddRoom(Activity main) {
        main.findViewById(R.id.new_add_room).performClick();
        // The click only records the intent on the main activity's shadow, because Robolectric
        // starts no activity by itself; the add screen is built from that recorded intent.
        return Robolectric.buildActivity(AddRoomActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
    }

    /** 新增, then 抖音: the Douyin screen with the room's number or address typed in. */
    private static AddDYRoomActivity openDouyin(Activity main, String room) {
        AddRoomActivity add = openAddRoom(main);
        // ll1 picks Douyin, which starts a separate screen instead of using the id-and-name form.
        add.findViewById(R.id.ll1).performClick();
        Intent next = shadowOf(add).getNextStartedActivity();
        // The type travels as the string "0", the same value the not-live test later finds stored
        // as zbjType.
        assertEquals("0", next.getStringExtra("ZBJ_TYPE"));
        // Picking a platform finishes the picker, so backing out of the Douyin screen does not
        // land on it again.
        assertTrue(add.isFinishing());
        AddDYRoomActivity dy = Robolectric.buildActivity(AddDYRoomActivity.class, next).setup().get();
        ((EditText) dy.findViewById(R.id.et2)).setText(room);
        return dy;
    }

    private static void waitForRooms(Activity main, int count) {
        ListView list = main.findViewById(R.id.room_content_view);
        // The list fills some time after setup, so the test polls until the adapter holds exactly
        // count rows.
        TestSupport.waitFor(count + " rooms", () -> list.getAdapter().getCount() == count);
    }

    private static String text(Activity main, int position, int id) {
        ListView list = main.findViewById(R.id.room_content_view);
        // Asks the adapter for a new row at the position with no view to recycle, so the text can
        // be read even if that row was never laid out.
        return ((TextView) list.getAdapter().getView(position, null, list).findViewById(id)).getText().toString();
    }

    @Test
    public void addsADouyinRoomFromItsPage() {
        // The stubbed lookup answers with both the short room number and the long roomId; the
        // state checks below expect the first as zbjId, the second as roomId and idStr as
        // zbjAnchorId.
        TestSupport.stub("POST", "douyin/room", "{\"room\":\"612345\",\"roomId\":\"7301000000000000001\","
                + "\"title\":\"山野鲜果直播间\",\"nickname\":\"果园阿杰\",\"idStr\":\"98001\"}");
        AddDYRoomActivity dy = openDouyin(TestSupport.behindLicence(), "612345");
        dy.findViewById(R.id.login_btn).performClick();
        // The add completes after the click returns, so the test waits for the screen to finish
        // before checking the toast.
        TestSupport.waitFor("the room to be added", dy::isFinishing);
        assertEquals("添加直播间成功", ShadowToast.getTextOfLatestToast());

        // On success the Douyin screen starts MainActivity; building that intent checks the new
        // room appears on a newly created main screen.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, shadowOf(dy).getNextStartedActivity()).setup().get();
        waitForRooms(main, 1);
        assertEquals("山野鲜果直播间", text(main, 0, R.id.zbj_name_tv));
        assertEquals("抖音", text(main, 0, R.id.zbj_txt));
        assertEquals("果园阿杰", text(main, 0, R.id.nickname));
        String state = TestSupport.stub("GET", "state", "");
        // The state is also the assertion message, so a failure prints what was actually stored.
        assertTrue(state, state.contains("\"zbjId\":\"612345\",\"roomId\":\"7301000000000000001\""));
        assertTrue(state, state.contains("\"zbjAnchorId\":\"98001\""));
    }

    @Test
    public void douyinRoomNotLiveIsAddedByItsOwnerAndAnUnknownOneFails() {
        // The lookup is stubbed with room 620001 reported not live; the first attempt types
        // 999999, which must fail and leave the screen open.
        TestSupport.stub("POST", "douyin/room", "{\"room\":\"620001\",\"title\":\"歇播中的小店\",\"nickname\":\"老陈\",\"live\":false}");
        AddDYRoomActivity dy = openDouyin(TestSupport.behindLicence(), "999999");
        dy.findViewById(R.id.login_btn).performClick();
        TestSupport.waitFor("the failure", () -> "添加直播间失败".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(dy.isFinishing());

        ((EditText) dy.findViewById(R.id.et2)).setText("https://live.douyin.com/620001");
        // Retried with the room's live page address instead of a bare number; this time the room
        // is added and the screen finishes.
        dy.findViewById(R.id.login_btn).performClick();
        TestSupport.waitFor("the room to be added", dy::isFinishing);
        String state = TestSupport.stub("GET", "state", "");
        assertTrue(state, state.contains("\"zbjName\":\"歇播中的小店\",\"zbjType\":\"0\",\"zbjUsername\":\"老陈\""));
        // With no idStr in the lookup answer, no zbjAnchorId key is stored at all.
        assertFalse(state, state.contains("zbjAnchorId"));
    }

    @Test
    public void addsARoomOfAnotherTypeByIdAndName() {
        // Behind the licence check as TestSupport.behindLicence() goes, keeping the controller to
        // take the room tab away and back as the add screen opens and closes.
        LoginActivity login = TestSupport.signIn(TestSupport.ACCOUNT, TestSupport.PASSWORD);
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class,
                new Intent(login, MainActivity.class).putExtra("businessId", TestSupport.BUSINESS_ID)).setup();
        TestSupport.waitFor("the empty room tab", () -> main.get().findViewById(R.id.room_ll_blank).getVisibility() == View.VISIBLE);
        AddRoomActivity add = openAddRoom(main.get());
        // Paused and stopped as it would be under the add screen, so the new room can only reach
        // the list through the restart and resume further down.
        main.pause().stop();
        add.findViewById(R.id.ll3).performClick();
        // ll3 opens the shared id-and-name form in place, with a label naming the platform,
        // instead of starting another screen.
        assertEquals(View.VISIBLE, add.findViewById(R.id.zbj_lay).getVisibility());
        assertEquals("快手直播间", ((TextView) add.findViewById(R.id.shuoming_txt)).getText().toString());
        ((EditText) add.findViewById(R.id.text_zbj_id)).setText("https://live.kuaishou.com/u/ks2024");
        ((EditText) add.findViewById(R.id.text_zbj_name)).setText("晚场好物直播");
        add.findViewById(R.id.ok_btn).performClick();
        TestSupport.waitFor("the room to be added", add::isFinishing);
        // This path hands RESULT_OK back to its caller, whereas the Douyin screen starts
        // MainActivity.
        assertEquals(Activity.RESULT_OK, shadowOf(add).getResultCode());

        main.restart().resume();
        waitForRooms(main.get(), 1);
        assertEquals("晚场好物直播", text(main.get(), 0, R.id.zbj_name_tv));
        assertEquals("快手", text(main.get(), 0, R.id.zbj_txt));
        // The id is stored exactly as typed, here a full page address.
        assertTrue(TestSupport.stub("GET", "state", "").contains("\"zbjId\":\"https://live.kuaishou.com/u/ks2024\""));
    }

    @Test
    public void blankInputIsRefused() {
        MainActivity main = TestSupport.behindLicence();
        AddRoomActivity add = openAddRoom(main);
        // ll4 picks another form platform; the id is filled but the name is only spaces.
        add.findViewById(R.id.ll4).performClick();
        ((EditText) add.findViewById(R.id.text_zbj_id)).setText("mt88001");
        ((EditText) add.findViewById(R.id.text_zbj_name)).setText("  ");
        add.findViewById(R.id.ok_btn).performClick();
        // A name of spaces counts as blank, and the refusal shows at once with no wait.
        assertEquals("直播间信息不能为空！", ShadowToast.getTextOfLatestToast());
        assertFalse(add.isFinishing());

        AddDYRoomActivity dy = openDouyin(main, " ");
        dy.findViewById(R.id.login_btn).performClick();
        // The Douyin screen's refusal only shows after a wait, and a count of two toasts tells it
        // apart from the earlier one with the same text.
        TestSupport.waitFor("the Douyin screen's refusal", () -> ShadowToast.shownToastCount() == 2);
        assertEquals("直播间信息不能为空！", ShadowToast.getTextOfLatestToast());
        assertFalse(dy.isFinishing());
        // Neither refusal stored a room.
        assertTrue(TestSupport.stub("GET", "state", "").contains("\"rooms\":[]"));
    }
}
