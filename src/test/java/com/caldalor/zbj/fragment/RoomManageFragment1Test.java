/*
 * Runs MainActivity's room tab against stubbed backend rooms, reading row views straight from the
 * list adapter. It checks the platform label each zbjType maps to, the empty view, pull-down
 * refresh and pull-up paging. Rooms are posted before or after the activity opens, and a synthetic
 * drag on the refresh layout makes the tab fetch again.
 */
package com.caldalor.zbj.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.caldalor.zbj.R;
import com.caldalor.zbj.TestSupport;
import com.caldalor.zbj.activity.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;

/** The room tab (MainActivity's first tab): the merchant's rooms from the backend, pull down and up. */
@RunWith(RobolectricTestRunner.class)
public class RoomManageFragment1Test {

    @Before
    public void setUp() {
        // Each test begins from fresh stubs, so rooms added in one test never show up in another.
        TestSupport.freshStubs();
    }

    /** A room of the signed-in merchant, posted to the backend as the add screens post it. */
    private static void addRoom(String zbjId, String zbjName, String zbjType) {
        // TestSupport.addRoom takes alternating key and value strings.
        TestSupport.addRoom("zbjId", zbjId, "zbjName", zbjName, "zbjType", zbjType);
    }

    private static String text(ListView list, int position, int id) {
        // A null convertView makes the adapter inflate a new row, so the text read here is exactly
        // what the adapter binds for that position.
        View row = list.getAdapter().getView(position, null, list);
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /** A finger drawn down (dy > 0) or up over the pull-to-refresh layout. */
    private static void pull(View layout, int dy) {
        // All three events share one down time t and are 50 ms apart, so the layout sees a single
        // gesture. A positive dy drags down from y=200, a negative one drags up.
        long t = SystemClock.uptimeMillis();
        layout.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 200, 0));
        layout.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 100, 200 + dy, 0));
        layout.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 100, 200 + dy, 0));
    }

    @Test
    public void listsTheMerchantsRooms() throws IOException {
        addRoom("mt88001", "午间鲜果直播", "3");
        // A room id may be a full URL; type "2" must still show as 快手, while type "3" above shows
        // as 美团.
        addRoom("https://live.kuaishou.com/u/ks2024", "晚场好物直播", "2");
        MainActivity main = TestSupport.behindLicence();
        ListView list = main.findViewById(R.id.room_content_view);
        TestSupport.waitFor("the two rooms", () -> list.getAdapter().getCount() == 2);
        assertEquals("午间鲜果直播", text(list, 0, R.id.zbj_name_tv));
        assertEquals("美团", text(list, 0, R.id.zbj_txt));
        assertEquals("0", text(list, 0, R.id.onlinepeople_count));
        assertEquals("晚场好物直播", text(list, 1, R.id.zbj_name_tv));
        assertEquals("快手", text(list, 1, R.id.zbj_txt));
        // Once rooms are listed, the blank view must be gone or invisible.
        assertNotEquals(View.VISIBLE, main.findViewById(R.id.room_ll_blank).getVisibility());
    }

    @Test
    public void emptyViewThenPullDownShowsRoomsAddedSince() throws IOException {
        MainActivity main = TestSupport.behindLicence();
        View blank = main.findViewById(R.id.room_ll_blank);
        TestSupport.waitFor("the empty view", () -> blank.getVisibility() == View.VISIBLE);
        ListView list = main.findViewById(R.id.room_content_view);
        assertEquals(0, list.getAdapter().getCount());

        addRoom("mt88001", "午间鲜果直播", "3");
        addRoom("sph5001", "视频号专场", "4");
        // The rooms are added after the first empty load, so only the refresh started by this 300
        // px pull can bring them in.
        pull(main.findViewById(R.id.room_refresh_view), 300);
        TestSupport.waitFor("the two rooms", () -> list.getAdapter().getCount() == 2);
        assertNotEquals(View.VISIBLE, blank.getVisibility());
        // The state text changes to 刷新成功 only once the refresh finishes.
        TestSupport.waitFor("the refresh to end", () -> "刷新成功".equals(
                ((TextView) main.findViewById(R.id.state_tv)).getText().toString()));
    }

    @Test
    public void pullUpAtTheEndLoadsTheNextPage() throws IOException {
        // Eleven rooms against a first page of 10 leave exactly one for the next page.
        for (int i = 1; i <= 11; i++) {
            addRoom("mt" + i, "直播间" + i, "3");
        }
        MainActivity main = TestSupport.behindLicence();
        ListView list = main.findViewById(R.id.room_content_view);
        TestSupport.waitFor("the first page", () -> list.getAdapter().getCount() == 10);
        list.setSelection(9);
        // Pull-up paging is meant to start only with the list at its end, so the test waits until
        // it can scroll down no further.
        TestSupport.waitFor("the end of the list", () -> !list.canScrollList(1));
        pull(main.findViewById(R.id.room_refresh_view), -300);
        TestSupport.waitFor("the second page", () -> list.getAdapter().getCount() == 11);
        assertEquals("直播间11", text(list, 10, R.id.zbj_name_tv));
    }
}
