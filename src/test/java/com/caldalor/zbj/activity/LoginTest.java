/*
 * Signs in through TestSupport against the HTTP stubs and checks what LoginActivity leaves in
 * CacheInstance. A correct sign-in stores the business id, the token, the merchant name and the
 * account in recent slot 3. Even so, no activity starts, because the licence step fails. A wrong
 * password stores no business id. The recent-accounts popup lists earlier accounts, fills the
 * field when one is chosen, and clears the slot when one is deleted.
 */
package com.caldalor.zbj.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.util.Base64;
import android.view.View;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.caldalor.zbj.R;
import com.caldalor.zbj.TestSupport;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Sign-in against the stand-ins: it ends at the licence check, which always refuses. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    @Before
    public void setUp() {
        TestSupport.freshStubs();
    }

    @Test
    public void signInStoresTheSessionThenTheLicenceRefuses() {
        LoginActivity login = TestSupport.signIn(TestSupport.ACCOUNT, TestSupport.PASSWORD);
        // The licence failure comes after the session is stored, which the cache checks below rely
        // on.
        assertEquals("登录失败，无法激活！", TestSupport.failureText());
        assertNull(shadowOf(login).getNextStartedActivity());

        CacheInstance cache = CacheInstance.getInstance();
        assertEquals(TestSupport.BUSINESS_ID, cache.getStoredData(login, "businessId"));
        assertFalse(cache.getStoredData(login, "jwtToken").isEmpty());
        // The cached token must also match the one CacheInstance holds in memory.
        assertEquals(cache.getJwtToken(), cache.getStoredData(login, "jwtToken"));
        assertEquals("晨光生鲜小店", cache.getStoredData(login, "merchantName"));
        assertEquals(TestSupport.ACCOUNT, cache.getStoredData(login, "account_3"));
        // The password is cached as Base64 of its bytes with no line breaks, under the same slot
        // number as the account.
        assertEquals(Base64.encodeToString(TestSupport.PASSWORD.getBytes(), Base64.NO_WRAP), cache.getStoredData(login, "password_3"));
    }

    @Test
    public void wrongPasswordFails() {
        LoginActivity login = TestSupport.signIn(TestSupport.ACCOUNT, "wrong");
        assertTrue(TestSupport.failureText(), TestSupport.failureText().startsWith("登录失败！"));
        // The text goes on past the prefix with the server's reason.
        assertTrue(TestSupport.failureText().length() > "登录失败！".length()); // with the stand-in's message
        // A key never written reads back as an empty string, not null.
        assertEquals("", CacheInstance.getInstance().getStoredData(login, "businessId"));
    }

    @Test
    public void recentAccountsChooseAndDelete() {
        // Two sign-ins fill two recent slots: the earlier account lands in slot 2 and the latest
        // in slot 3, and slot 1 stays hidden.
        TestSupport.signIn("13900000003", "live2024");
        LoginActivity login = TestSupport.signIn(TestSupport.ACCOUNT, TestSupport.PASSWORD);
        ((EditText) login.findViewById(R.id.text_account)).setText("");

        // With the account field emptied, the list button opens the popup, read back from the
        // application's shadow.
        login.findViewById(R.id.account_list).performClick();
        PopupWindow popup = shadowOf(login.getApplication()).getLatestPopupWindow();
        View list = popup.getContentView();
        assertEquals("13900000003", ((TextView) list.findViewById(R.id.account_2)).getText().toString());
        assertEquals(TestSupport.ACCOUNT, ((TextView) list.findViewById(R.id.account_3)).getText().toString());
        assertEquals(View.GONE, list.findViewById(R.id.choose_1).getVisibility());

        list.findViewById(R.id.choose_2).performClick();
        assertEquals("13900000003", ((EditText) login.findViewById(R.id.text_account)).getText().toString());
        // Choosing an account also dismisses the popup.
        assertFalse(popup.isShowing());

        login.findViewById(R.id.account_list).performClick();
        list = shadowOf(login.getApplication()).getLatestPopupWindow().getContentView();
        // Deleting hides the row's choose view and clears account_2 in the cache.
        list.findViewById(R.id.delete_2).performClick();
        assertEquals(View.GONE, list.findViewById(R.id.choose_2).getVisibility());
        assertEquals("", CacheInstance.getInstance().getStoredData(login, "account_2"));
    }
}
