/*
 * Collects the listener interfaces through which this package's views report back to their owners;
 * CustomView and CustomAdapter each call one of them.
 */
package kr.co.pelvatix.mod;

import android.graphics.Bitmap;
import android.view.View;

public class Callback
{
    public interface MyEventString {
        void RequestPost(int nRespons, String strData);
        void GetString(int nRespons, String strData);
        void GetChannelImage(int nRespons, int nChannel, Bitmap bitmap);
    }
    public interface MyEventTouchState {
        /**
         * nState receives a Define._eTouchType ordinal from CustomView: 0 for NONE, 1 for DRAG.
         */
        void GetTouchState(int nState);
    }

    public interface MyEventSwipe {
        void SetSwipeUsed(boolean bEnable);
    }

    public interface MyEventNetworkState {
        void GetStateWifi(boolean bFindOut, String strWifiPreSsid);
    }

    public interface MyEventWifi {
        void onItemSelected(View v, int position);
    }
}
