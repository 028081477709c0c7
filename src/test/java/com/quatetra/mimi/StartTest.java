/*
 * Runs the start-up path: the one-time guide, login gated by the agreement, third-party sign-in
 * whose account comes from the weibo.account, qq.account or renren.account system properties, and
 * registration. The static helpers chain together. login() marks the guide as seen and follows
 * MainActivity to LoginActivity. newAccount signs in with Weibo and lands on RegInfoActivity. fill
 * completes every field through dialogs and activity results, and confirm submits the form and
 * accepts the confirmation dialog.
 */
package com.quatetra.mimi;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import com.quatetra.mimi.start_pages.GuideActivity;
import com.quatetra.mimi.start_pages.LoginActivity;
import com.quatetra.mimi.start_pages.RegInfoActivity;
import com.quatetra.mimi.utils.Global;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

/** Start-up, sign-in and registration. */
public class StartTest extends AppTest {

    static LoginActivity login() {
        // Marking guide_v1 as seen lets MainActivity go straight to login instead of the guide.
        Global.setBoolPref(null, "guide_v1", true);
        return next(start(MainActivity.class, null), LoginActivity.class);
    }

    /** Signs in with Weibo as a new account, which leads to the registration form. */
    static RegInfoActivity newAccount(String account) {
        System.setProperty("weibo.account", account);
        LoginActivity login = login();
        login.findViewById(R.id.login_weibo).performClick();
        // Sign-in is asynchronous; once login finishes, a new account must be sent to the
        // registration form.
        waitFor(login::isFinishing);
        return next(login, RegInfoActivity.class);
    }

    /** Signs in as a new account and fills the whole registration form. */
    static RegInfoActivity register(String account, int genderItem) throws Exception {
        return fill(newAccount(account), genderItem);
    }

    static RegInfoActivity fill(RegInfoActivity reg, int genderItem) throws Exception {
        // The avatar takes two results. The chooser returns me.jpg, then the app starts a crop
        // that names an output file. The test copies crop.jpg to that path itself before answering
        // RESULT_OK with no data, so the app must read the image from the file it named.
        reg.findViewById(R.id.avatar_cover).performClick();
        pick(1);
        Intent chooser = shadowOf(reg).getNextStartedActivityForResult().intent;
        shadowOf(reg).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo("me.jpg"))));
        Intent crop = shadowOf(reg).getNextStartedActivityForResult().intent;
        Uri cropped = crop.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        Files.copy(photo("crop.jpg").toPath(), new File(cropped.getPath()).toPath());
        shadowOf(reg).receiveResult(crop, Activity.RESULT_OK, null);
        ((EditText) reg.findViewById(R.id.nick)).setText("小明");
        reg.findViewById(R.id.gender_row).performClick();
        pick(genderItem);
        // DatePickerDialog months are zero-based, so 4 means May: 1995-05-20.
        reg.onDateSet(null, 1995, 4, 20);
        reg.findViewById(R.id.city_row).performClick();
        // The city dialog has two lists: province item 0, then city item 3, which the registration
        // test expects to be "海淀".
        AlertDialog city = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        ((ListView) city.findViewById(R.id.list1)).performItemClick(null, 0, 0);
        ((ListView) city.findViewById(R.id.list2)).performItemClick(null, 3, 0);
        reg.findViewById(R.id.jobfield_row).performClick();
        pick(0);
        reg.findViewById(R.id.wish_row).performClick();
        pick(2);
        return reg;
    }

    static void confirm(RegInfoActivity reg) {
        // Finish opens a confirmation dialog; its positive button submits, and the activity
        // finishes when the server accepts.
        reg.findViewById(R.id.finish).performClick();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(reg::isFinishing);
    }

    @Test
    public void guideShowsOnceThenLoginFollows() {
        // Without guide_v1 set, the first start shows the guide.
        GuideActivity guide = next(start(MainActivity.class, null), GuideActivity.class);
        ((ViewPager) ((android.view.ViewGroup) guide.findViewById(android.R.id.content)).getChildAt(0)).setCurrentItem(4);
        // Idling after moving to page 4 (the fifth) makes sure that page and its start button
        // exist.
        shadowOf(Looper.getMainLooper()).idle();
        Button go = null;
        // The start button is found by its text; if it is missing, go stays null and the click
        // fails the test.
        for (android.view.View v : guide.findViewById(android.R.id.content).getTouchables())
            if (v instanceof Button && "快来觅觅".equals(((Button) v).getText().toString()))
                go = (Button) v;
        go.performClick();
        // The click stores guide_v1 and returns to MainActivity, which now leads to login.
        assertTrue(Global.getBoolPref("guide_v1", false));
        next(next(guide, MainActivity.class), LoginActivity.class);
    }

    @Test
    public void loginNeedsTheAgreementTicked() {
        System.setProperty("qq.account", "qq_agree");
        LoginActivity login = login();
        login.findViewById(R.id.login_agreement).performClick();
        assertEquals("http://app.example/app-static/agreement.html", lastStarted().getDataString());
        // After clicking the first checkbox, QQ sign-in is refused with a toast and login stays
        // open; after clicking the second checkbox, it goes through.
        login.findViewById(R.id.login_agreement_checkbox).performClick();
        login.findViewById(R.id.login_qq).performClick();
        assertEquals("请先勾选同意《觅觅服务协议》", toast());
        assertFalse(login.isFinishing());
        login.findViewById(R.id.login_agreement_checkbox2).performClick();
        login.findViewById(R.id.login_qq).performClick();
        waitFor(login::isFinishing);
        next(login, RegInfoActivity.class);
    }

    @Test
    public void renrenLoginReachesTheServerAfterItsDelay() {
        System.setProperty("renren.account", "880001");
        LoginActivity login = login();
        login.findViewById(R.id.login_renren).performClick();
        // The Renren step is posted with a delay, so the main looper is advanced 150 ms before
        // waiting for the sign-in.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(150));
        waitFor(login::isFinishing);
        next(login, RegInfoActivity.class);
    }

    @Test
    public void newUserRegistersAndReachesTheTabs() throws Exception {
        RegInfoActivity reg = register("wb_reg", 0);
        confirm(reg);
        MainActivity main = next(reg, MainActivity.class);
        assertNotNull(main.findViewById(R.id.tab_gc));
        // A finished registration leaves login_status at 2 and Global.gUser filled from the form.
        assertEquals(2, Global.getIntPref("login_status", 0));
        assertEquals("小明", Global.gUser.username);
        assertEquals("海淀", Global.gUser.city);
    }

    @Test
    public void registrationNamesWhatIsMissing() throws Exception {
        RegInfoActivity reg = newAccount("wb_missing");
        // With an empty form, the missing avatar is named first.
        reg.findViewById(R.id.finish).performClick();
        assertEquals("还未设置头像", toast());
        fill(reg, 0);
        ((EditText) reg.findViewById(R.id.nick)).setText("一二三四五六七");
        // The nickname limit is reached only once the other fields are filled; 7 characters exceed
        // the 6 allowed.
        reg.findViewById(R.id.finish).performClick();
        assertEquals("昵称最长6个字符", toast());
    }

    @Test
    public void womanGoesOnToGirlRightsAndMaySkip() throws Exception {
        // Gender item 1 turns Finish into "下一步". After confirming, the next intent carries
        // reg=true, and skipping from the privilege screen leads to the tabs.
        RegInfoActivity reg = register("wb_girl", 1);
        assertEquals("下一步", ((Button) reg.findViewById(R.id.finish)).getText().toString());
        confirm(reg);
        Intent next = shadowOf(reg).getNextStartedActivity();
        assertTrue(next.getBooleanExtra("reg", false));
        GirlRightsActivity girl = start(GirlRightsActivity.class, next);
        girl.findViewById(R.id.title_skip).performClick();
        next(girl, MainActivity.class);
    }
}
