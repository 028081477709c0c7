/*
 * Checks the small rules that Utils, Global and UserInfo apply, run under Robolectric so resources
 * and drawables resolve. The rules covered are strict birthday parsing with ages in whole years,
 * place and user summary lines that drop unknown parts, emoji labels turned into image spans,
 * one-based profile lookups, the file cache, and equality of parsed users. Each test builds its
 * own input, and only the cache test needs Global.init before its calls.
 */
package com.quatetra.mimi;

import static org.junit.Assert.*;

import android.content.Context;
import android.text.SpannableString;
import android.text.style.ImageSpan;

import com.google.gson.Gson;
import com.quatetra.mimi.data.UserInfo;
import com.quatetra.mimi.utils.Global;
import com.quatetra.mimi.utils.Utils;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/** The rules the screens rest on: dates, places, labels, emoji and cached files. */
public class RulesTest extends AppTest {
    /**
     * The Robolectric application supplies the string arrays and emoji drawables read below.
     */
    final Context ctx = RuntimeEnvironment.getApplication();

    @Test
    public void birthdaysParseStrictlyAndAgesCountWholeYears() {
        assertNull(Utils.parseBirthday(null));
        // A "-" placeholder and month 13 both give null, so the parser rejects them rather than
        // rolling them over (month 13 of 1990 would otherwise become January 1991).
        assertNull(Utils.parseBirthday("-"));
        assertNull(Utils.parseBirthday("1990-13-01"));
        Calendar c = Calendar.getInstance();
        c.add(Calendar.YEAR, -20);
        assertEquals(20, Utils.getAge(c.getTime()));
        // The birth date is now one day short of twenty years ago, so the birthday has not yet
        // come and the age stays at 19.
        c.add(Calendar.DAY_OF_MONTH, 1);
        assertEquals(19, Utils.getAge(c.getTime()));
        assertEquals(0, Utils.getAge(null));
    }

    @Test
    public void placesAndUserLinesLeaveOutWhatIsUnknown() {
        // A null province with an empty city gives an empty string, with no stray space.
        assertEquals("", Utils.getLocationString(null, ""));
        assertEquals("北京 海淀", Utils.getLocationString("北京", "海淀"));
        UserInfo u = new UserInfo();
        u.province = "北京";
        u.city = "海淀";
        assertEquals("北京 海淀", Utils.getDisplayUserInfo(u));
        u.birthday = "2000-01-01";
        // A regex is used because the age prefix ("<n>岁") depends on today's date; it comes before
        // the place.
        assertTrue(Utils.getDisplayUserInfo(u).matches("\\d+岁 北京 海淀"));
        assertEquals("", Utils.getDisplayUserInfo(new UserInfo()));
    }

    @Test
    public void emojiLabelsBecomeImagesAndOtherBracketsStay() {
        // "[微笑]" appears twice and "[色]" once, giving 3 spans, so each repeat gets its own span.
        SpannableString s = Utils.addEmojiSpan(ctx, "好[微笑][色]好[微笑]");
        ImageSpan[] spans = s.getSpans(0, s.length(), ImageSpan.class);
        assertEquals(3, spans.length);
        assertEquals("", Utils.addEmojiSpan(ctx, null).toString());
        // "[搭讪话题]" is not an emoji label, so it stays as plain text.
        SpannableString greet = Utils.addEmojiSpan(ctx, "[搭讪话题] 你好");
        assertEquals(0, greet.getSpans(0, greet.length(), ImageSpan.class).length);
    }

    @Test
    public void profileValuesAreOneBasedAndUnsetShowsADash() {
        String[] wishes = ctx.getResources().getStringArray(R.array.wishes);
        // Values are one-based: 1 gives wishes[0], while 0 and length + 1 fall outside and show
        // "-".
        assertEquals(wishes[0], Global.getWish(ctx, 1));
        assertEquals("-", Global.getWish(ctx, 0));
        assertEquals("-", Global.getWish(ctx, wishes.length + 1));
        assertEquals("博士及以上", Global.getEducation(ctx, 5));
        assertEquals("非单身", Global.getMarriage(2));
        assertEquals("-", Global.getMarriage(0));
    }

    @Test
    public void cachedFilesComeBackAsStoredAndMissingOnesAsNull() {
        Global.init(ctx);
        Global.storeFile("cached_test", "[{\"username\":\"小红\"}]");
        assertEquals("[{\"username\":\"小红\"}]", Global.getFile("cached_test"));
        assertNull(Global.getFile("never_stored"));
    }

    @Test
    public void aUserInTwoRepliesIsListedOnce() {
        List<UserInfo> shown = new ArrayList<>();
        shown.add(new Gson().fromJson("{\"uid\":\"10001\",\"username\":\"老王\"}", UserInfo.class));
        // contains compares with equals, so two separate parses of the same user must be equal,
        // and a different uid must not match.
        assertTrue(shown.contains(new Gson().fromJson("{\"uid\":\"10001\",\"username\":\"老王\"}", UserInfo.class)));
        assertFalse(shown.contains(new Gson().fromJson("{\"uid\":\"10002\"}", UserInfo.class)));
    }
}
