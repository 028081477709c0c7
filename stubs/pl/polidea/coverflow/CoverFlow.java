// Stand-in for the project's copy of Polidea's CoverFlow (pl.polidea.coverflow.CoverFlow): a
// flow of cards, one selected in the middle, swiped sideways, each tappable. The Gallery it is
// built on does the selecting, flinging and clicking.
package pl.polidea.coverflow;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Gallery;

@SuppressWarnings("deprecation")
public class CoverFlow extends Gallery {

    public CoverFlow(Context context, AttributeSet attrs) {
        super(context, attrs);
        setSpacing(-20);
    }
}
