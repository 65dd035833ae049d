// Stand-in for the AdWhirl SDK's AdWhirlLayout. With no AdWhirl server there is no other network to
// roll over to; a pushed view simply becomes the one shown.
package com.adwhirl;

import android.content.Context;
import android.view.View;
import android.widget.RelativeLayout;

public class AdWhirlLayout extends RelativeLayout {

    public interface AdWhirlInterface {
        void adWhirlGeneric();
    }

    /** The server-sent settings; cycleTime 0 means "not set". */
    public static class Extra {
        public int cycleTime;
    }

    public Extra extra = new Extra();

    public AdWhirlLayout(Context context) {
        super(context);
    }

    public void rollover() {
    }

    public void pushSubView(View subView) {
        removeAllViews();
        addView(subView);
    }
}
