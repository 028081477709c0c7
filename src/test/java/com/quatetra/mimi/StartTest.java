package com.quatetra.mimi;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.widget.Button;
import android.widget.EditText;

import com.quatetra.mimi.start_pages.GuideActivity;
import com.quatetra.mimi.start_pages.LoginActivity;
import com.quatetra.mimi.start_pages.RegInfoActivity;
import com.quatetra.mimi.utils.Global;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

public class StartTest extends AppTest {
    @Test
    public void newUserGoesThroughGuideLoginAndRegistration() throws Exception {
        MainActivity main = start(MainActivity.class, null);
        GuideActivity guide = next(main, GuideActivity.class);
        System.setProperty("weibo.account", "flow1");
        Global.setBoolPref(guide, "guide_v1", true);
        MainActivity main2 = start(MainActivity.class, null);
        LoginActivity login = next(main2, LoginActivity.class);
        login.findViewById(R.id.login_weibo).performClick();
        waitFor(() -> login.isFinishing());
        RegInfoActivity reg = next(login, RegInfoActivity.class);

        reg.findViewById(R.id.avatar_cover).performClick();
        AlertDialog pick = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        shadowOf(pick).clickOnItem(1);
        Intent chooser = shadowOf(reg).getNextStartedActivityForResult().intent;
        File photo = new File(reg.getCacheDir(), "me.jpg");
        Bitmap b = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
        b.eraseColor(0xff3366cc);
        FileOutputStream out = new FileOutputStream(photo);
        b.compress(Bitmap.CompressFormat.JPEG, 90, out);
        out.close();
        shadowOf(reg).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        Intent crop = shadowOf(reg).getNextStartedActivityForResult().intent;
        Uri cropped = crop.getParcelableExtra(android.provider.MediaStore.EXTRA_OUTPUT);
        out = new FileOutputStream(cropped.getPath());
        b.compress(Bitmap.CompressFormat.JPEG, 90, out);
        out.close();
        shadowOf(reg).receiveResult(crop, Activity.RESULT_OK, null);

        ((EditText) reg.findViewById(R.id.nick)).setText("小明");
        reg.findViewById(R.id.birthday_row).performClick();
        reg.onDateSet(null, 1995, 4, 20);
        reg.findViewById(R.id.city_row).performClick();
        reg.onCitySet("北京", "海淀");
        reg.findViewById(R.id.jobfield_row).performClick();
        shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).clickOnItem(0);
        reg.findViewById(R.id.wish_row).performClick();
        shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).clickOnItem(2);
        reg.findViewById(R.id.finish).performClick();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> reg.isFinishing());
        System.out.println("TOAST " + ShadowToast.getTextOfLatestToast());
        MainActivity home = next(reg, MainActivity.class);
        assertEquals(2, Global.getIntPref("login_status", 0));
    }
}
