/*
 * Exercises the scripts screen of one room, reached through TestSupport.roomScripts. The first
 * test adds a script through the add dialog, opens it and deletes it with a long press, checking
 * the list and the stored state after each step. The second stores eleven scripts first and checks
 * that the list shows ten, loads the eleventh on load-more, and reports a failed refresh.
 */
package com.caldalor.zbj.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.caldalor.zbj.R;
import com.caldalor.zbj.TestSupport;
import com.caldalor.zbj.activity.respset.ZbResponseSetActivity3;
import com.caldalor.zbj.dataentity.ZbScriptBean;
import com.caldalor.zbj.refresh.PullToRefreshLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;


/** A room's scripts, opened from the room list's scripts button: add, list, open, delete. */
@RunWith(RobolectricTestRunner.class)
public class ConfigRulesActivityTest {

    @Before
    public void setUp() {
        // Each test begins from fresh stubs, so the eleven scripts of the paging test are the only
        // ones the room has.
        TestSupport.freshStubs();
    }

    @Test
    public void scriptsAddListOpenDelete() {
        ConfigRulesActivity scripts = TestSupport.roomScripts("直播间一");
        ListView list = scripts.findViewById(R.id.script_content_view);
        TestSupport.waitFor("the empty list", () -> scripts.findViewById(R.id.script_ll_blank).getVisibility() == View.VISIBLE);

        scripts.findViewById(R.id.script_newa).performClick();
        Dialog add = ShadowDialog.getLatestDialog();
        // Saving with nothing entered is refused at once with a toast.
        add.findViewById(R.id.btn_save).performClick();
        assertEquals("脚本信息不能为空！", ShadowToast.getTextOfLatestToast());
        ((EditText) add.findViewById(R.id.text_script_name)).setText("开场话术");
        ((RadioButton) add.findViewById(R.id.rb2)).setChecked(true);
        // Checking rb2 is what makes the stored scriptType "1", as the state check below shows.
        add.findViewById(R.id.btn_save).performClick();
        // Waits on the list's child views rather than the adapter, so the row is laid out before
        // its name is read.
        TestSupport.waitFor("the new script in the list", () -> list.getChildCount() == 1);
        assertEquals("开场话术", ((TextView) list.getChildAt(0).findViewById(R.id.zb_script_name_tv)).getText().toString());
        assertTrue(!add.isShowing());
        String state = TestSupport.stub("GET", "state", "");
        assertTrue(state, state.contains("\"scriptName\":\"开场话术\",\"scriptType\":\"1\""));

        // A plain click opens ZbResponseSetActivity3 and passes the whole script as the
        // serializable zbScriptBean extra.
        list.getChildAt(0).performClick();
        Intent open = shadowOf(scripts).getNextStartedActivity();
        assertEquals(ZbResponseSetActivity3.class.getName(), open.getComponent().getClassName());
        assertEquals("开场话术", ((ZbScriptBean) open.getSerializableExtra("zbScriptBean")).getScriptName());

        TestSupport.longPress(list.getChildAt(0), 5, 5);
        assertNull(shadowOf(scripts).getNextStartedActivity()); // the long-press only asks, opens nothing
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        // Confirming the dialog's question is what deletes; the list then empties and the blank
        // view returns.
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.waitFor("the list without it", () -> list.getAdapter().getCount() == 0);
        assertEquals("已删除", ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, scripts.findViewById(R.id.script_ll_blank).getVisibility());
        // The deletion is checked in the stored state through a status of "0".
        assertTrue(TestSupport.stub("GET", "state", "").contains("\"status\":\"0\""));
    }

    @Test
    public void loadMoreBringsTheNextPageAndAFailedLoadSaysSo() {
        // Eleven scripts are stored straight through the backend before the screen opens, one more
        // than the ten the first page shows.
        for (int i = 1; i <= 11; i++) {
            TestSupport.backend("script/add", "zbjId", "1", "scriptName", "话术" + i, "scriptType", "0");
        }
        ConfigRulesActivity scripts = TestSupport.roomScripts("直播间一");
        ListView list = scripts.findViewById(R.id.script_content_view);
        TestSupport.waitFor("the first page", () -> list.getAdapter().getCount() == 10);
        // onLoadMore is called directly instead of by a pull-up gesture; the eleventh script, the
        // last stored, lands at position 10.
        scripts.onLoadMore((PullToRefreshLayout) scripts.findViewById(R.id.script_refresh_view));
        TestSupport.waitFor("the eleventh script", () -> list.getAdapter().getCount() == 11);
        assertEquals("话术11", ((ZbScriptBean) list.getAdapter().getItem(10)).getScriptName());
        // listLoadFails is given the action that reloads the list and checks how the screen
        // handles a load that fails.
        TestSupport.listLoadFails(() -> scripts.onRefresh((PullToRefreshLayout) scripts.findViewById(R.id.script_refresh_view)));
    }
}
