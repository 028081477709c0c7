/*
 * Supplies the bitmaps of a cover flow that cycles endlessly through a list of users. A user with
 * no finished card gets a gender placeholder while the avatar loads asynchronously; when it
 * arrives, newRealPic paints a square card (avatar, overlay, score badge, name, age and place),
 * stores it in imageCache under the user's uid and notifies the adapter, so the next getItem for
 * that position returns the card. The placeholder choice and all resources come from Global's
 * shared user and context, which must be set first.
 */
package com.quatetra.mimi.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextPaint;
import android.text.TextUtils;
import android.view.View;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.quatetra.mimi.R;
import com.quatetra.mimi.data.UserInfo;
import com.quatetra.mimi.utils.Global;
import com.quatetra.mimi.utils.Utils;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import pl.polidea.coverflow.AbstractCoverFlowImageAdapter;

public class YuanfenAdapter extends AbstractCoverFlowImageAdapter {
    public static final String LOG_TAG = "MIMI_YFADAPTER";

    ArrayList<UserInfo> users = null;
    ImageLoader mImageLoader;
    /**
     * Static, so the first constructed adapter builds it and every later one reuses it.
     */
    static DisplayImageOptions avatarImageOptions = null;
    public YuanfenAdapter(ArrayList<UserInfo> users){
        this.users = users;
        mImageLoader = ImageLoader.getInstance();
        if(avatarImageOptions == null){
            avatarImageOptions = new DisplayImageOptions.Builder()
                    .cacheOnDisc(true)
                    .bitmapConfig(Bitmap.Config.RGB_565)
                    .cacheInMemory(true)
                    .build();
        }
    }

    @Override
    public int getCount() {
        /*
         * effectively endless; getItem wraps positions around the user list
         */
        return users.size()==0 ? 0:Integer.MAX_VALUE;
    }

    public HashMap<String, Bitmap> imageCache = new HashMap<String, Bitmap>();
    @Override
    public Bitmap getItem(int position) {
        Bitmap bmp;
        // getCount reports 0 then, yet a direct call still gets the placeholder.
        if(users.size() == 0){
            int mid = R.drawable.yf_load_female;
            // A viewer whose gender is F gets the male placeholder, any other value the female
            // one; gender must be non-null.
            if(Global.gUser.gender.equalsIgnoreCase("F")){
                mid = R.drawable.yf_load_male;
            }
            bmp = ((BitmapDrawable)Global.gContext.getResources().getDrawable(mid)).getBitmap();
        } else {
            // Wraps the huge position range onto the list: position 7 with 3 users shows user 1.
            position %= users.size();
            final UserInfo user = users.get(position);

            bmp = imageCache.get(user.uid);
            if(bmp == null){
                // A miss starts a load and returns the placeholder, so calls made before the card
                // is cached each start a load.
                bmp = createBitmap(user);
            }
        }
        return bmp;
    }

    Bitmap createBitmap(final UserInfo user){
        final Context context = Global.gContext;
        final int width = context.getResources().getDimensionPixelSize(R.dimen.yf_image_size);

        mImageLoader.loadImage(user.avatar, new ImageSize(width, width), avatarImageOptions, new ImageLoadingListener() {
            @Override public void onLoadingStarted(String imageUri, View view) {}
            // A failed load caches nothing, so the next getItem tries again.
            @Override public void onLoadingFailed(String imageUri, View view, FailReason failReason) {}
            @Override public void onLoadingComplete(String imageUri, View view, final Bitmap realPic) {
                newRealPic(realPic, user);
            }
            @Override public void onLoadingCancelled(String imageUri, View view) {}
        });
        int mid = R.drawable.yf_load_female;
        if(Global.gUser.gender.equalsIgnoreCase("F")){
            mid = R.drawable.yf_load_male;
        }
        return ((BitmapDrawable)context.getResources().getDrawable(mid)).getBitmap();
    }

    void newRealPic(Bitmap realPic, UserInfo user){
        if(realPic != null){
            final Context context = Global.gContext;
            final int width = context.getResources().getDimensionPixelSize(R.dimen.yf_image_size);
            Bitmap bmp = Bitmap.createBitmap(width, width, Bitmap.Config.RGB_565);
            Canvas canvas = new Canvas(bmp);
            Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

            // The whole avatar is stretched onto the square, so a 200×100 picture is squashed, not
            // cropped.
            canvas.drawBitmap(realPic,
                    new Rect(0, 0, realPic.getWidth(), realPic.getHeight()),
                    new Rect(0, 0, width, width),
                    mPaint);

            Drawable cover = context.getResources().getDrawable(R.drawable.yf_bg);
            cover.setBounds(0,0,width, width);
            cover.draw(canvas);

            int match_width = context.getResources().getDimensionPixelSize(R.dimen.match_score_size);
            // A square badge of side match_width inset half that from the top and right: width 300
            // and match_width 40 give 240,20 to 280,60.
            RectF ovalRect2 = new RectF(
                    width-match_width*1.5f,
                    match_width*0.5f,
                    width-match_width*0.5f,
                    match_width*1.5f);
            ScoreCircle.drawScore(canvas,ovalRect2,mPaint,user.score);

            // The cached bitmap is the same object the text is drawn onto below, so the cached
            // card includes the text.
            imageCache.put(user.uid, bmp);

            // name, then age and location, each drawn with a grey shadow
            mPaint.setTextSize(context.getResources().getDimension(R.dimen.yf_name_size));
            String text = user.username;
            TextPaint tp = new TextPaint(Paint.ANTI_ALIAS_FLAG);
            tp.setTextSize(context.getResources().getDimension(R.dimen.yf_name_size));
            // Ellipsized with a TextPaint of the same size to 85% of the card width; the text
            // starts at a tenth of it, so it ends by 95%.
            text = (String) TextUtils.ellipsize(text, tp, width * 0.85f, TextUtils.TruncateAt.END);
            mPaint.setColor(Color.LTGRAY);
            // Each line is drawn light grey one pixel down and right, then white on top, giving a
            // shadow.
            canvas.drawText(text, width/10f+1, width*0.785f+1, mPaint);
            mPaint.setColor(Color.WHITE);
            canvas.drawText(text, width/10f  , width*0.785f  , mPaint);

            Date bd = Utils.parseBirthday(user.birthday);
            int age = Utils.getAge(bd);
            text = age+"岁 "+user.province+" "+user.city;
            mPaint.setTextSize(context.getResources().getDimension(R.dimen.yf_summary_size));
            mPaint.setColor(Color.LTGRAY);
            canvas.drawText(text, width/10f+1, width*0.88f+1, mPaint);
            mPaint.setColor(Color.WHITE);
            canvas.drawText(text, width/10f, width*0.88f, mPaint);

            // The cover flow then asks for its bitmaps again and picks up the cached card.
            notifyDataSetChanged();
        }
    }

    @Override
    protected Bitmap createBitmap(int position) {
        return null;
    }
}
