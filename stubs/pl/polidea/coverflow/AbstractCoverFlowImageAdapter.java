// Stand-in for the project's copy of Polidea's cover flow adapter
// (pl.polidea.coverflow.AbstractCoverFlowImageAdapter): each card shows the bitmap getItem gives
// for its position, asked again on every getView so a changed data set redraws.
package pl.polidea.coverflow;

import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;

@SuppressWarnings("deprecation")
public abstract class AbstractCoverFlowImageAdapter extends BaseAdapter {

    public AbstractCoverFlowImageAdapter() {
    }

    public Bitmap getItem(int position) {
        return createBitmap(position);
    }

    protected abstract Bitmap createBitmap(int position);

    public long getItemId(int position) {
        return position;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        ImageView iv = convertView instanceof ImageView ? (ImageView) convertView : new ImageView(parent.getContext());
        iv.setLayoutParams(new Gallery.LayoutParams(Gallery.LayoutParams.WRAP_CONTENT, Gallery.LayoutParams.WRAP_CONTENT));
        iv.setImageBitmap(getItem(position));
        return iv;
    }
}
