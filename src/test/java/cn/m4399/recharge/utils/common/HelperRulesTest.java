/*
 * Exercises shared helpers under Robolectric through the classes that use them. NetworkErrorView
 * finds its ids and strings by name through ResourceUtils. HistoryStore falls back to defaults for
 * missing or non-numeric stored values. LimitEditText refuses committed text unless the whole
 * resulting field matches its pattern. setUp initialises ResourceUtils before each test.
 */
package cn.m4399.recharge.utils.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import cn.m4399.operate.R;
import cn.m4399.operate.ui.widget.LimitEditText;
import cn.m4399.operate.ui.widget.NetworkErrorView;
import cn.m4399.recharge.config.HistoryStore;

/**
 * The rules of the shared helpers, through the classes that rest on them: resources found by
 * name, string-to-number defaults, whole-string pattern matches.
 */
@RunWith(RobolectricTestRunner.class)
public class HelperRulesTest {
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // This must come before any view that resolves resources by name is built.
        ResourceUtils.init(app);
    }

    @Test
    public void networkErrorViewFindsItsLayoutViewsAndStringsByName() {
        NetworkErrorView view = new NetworkErrorView(app, null);
        view.showTimeout();

        TextView info = view.findViewById(R.id.check_network_info);
        // The id found by name equals the generated R id, so both lookups agree.
        assertEquals(ResourceUtils.getId("check_network_info"), info.getId());
        assertEquals(app.getString(R.string.m4399_ope_network_view_timeout), info.getText().toString());
        // The timeout state hides the retry button, and the no-network state below shows it.
        assertEquals(View.GONE, view.findViewById(R.id.check_network_btn).getVisibility());

        view.showNoNetwork();
        assertEquals("网络未连接，请检查网络设置", info.getText().toString());
        assertEquals(View.VISIBLE, view.findViewById(R.id.check_network_btn).getVisibility());
    }

    @Test
    public void historyStoreReadsMissingOrBadNumbersAsDefaults() {
        HistoryStore.init(app);
        // With nothing stored, getType returns its default.
        assertEquals(0x44, HistoryStore.getType());
        assertTrue(HistoryStore.isFirstLaunch());
        // isFirstLaunch stays true after one increment and turns false after the second, so it
        // holds for counts 0 and 1.
        HistoryStore.incrementLaunchCount();
        assertTrue(HistoryStore.isFirstLaunch());
        HistoryStore.incrementLaunchCount();
        assertFalse(HistoryStore.isFirstLaunch());

        HistoryStore.setType(3);
        assertEquals(3, HistoryStore.getType());
        // A non-number written under the same store, group and key makes getType fall back to its
        // default.
        new PropertyStore(app, "rec_config", "history").setProperty("type", "x3");
        assertEquals(0x44, HistoryStore.getType());
    }

    @Test
    public void limitEditTextTakesOnlyWholeMatchingInput() {
        LimitEditText name = new LimitEditText(app);
        InputConnection nameInput = name.onCreateInputConnection(new EditorInfo());
        // The default limit type rejects "abc1" and accepts the two-character name.
        assertFalse(nameInput.commitText("abc1", 1));
        assertTrue(nameInput.commitText("张三", 1));
        assertEquals("张三", name.getText().toString());

        LimitEditText idCard = new LimitEditText(app);
        // Type 2 takes digits and a final X up to 18 characters: "12a", "Y" and "|" fail, while 17
        // digits and then X pass.
        idCard.setLimitType(2);
        InputConnection idInput = idCard.onCreateInputConnection(new EditorInfo());
        assertFalse(idInput.commitText("12a", 1));
        assertTrue(idInput.commitText("11010519491231002", 1));
        assertFalse(idInput.commitText("Y", 1));
        assertFalse(idInput.commitText("|", 1));
        assertTrue(idInput.commitText("X", 1));
        // The field already holds 18 characters, so any further input breaks the whole match.
        assertFalse(idInput.commitText("1", 1));
        assertEquals("11010519491231002X", idCard.getText().toString());
        // Resets the field to 17 digits; the lowercase x is then accepted as well as the uppercase
        // one.
        idCard.setText("11010519491231002");
        idCard.setSelection(17);  // typed at the end, where the input goes
        assertTrue(idInput.commitText("x", 1));
    }
}
