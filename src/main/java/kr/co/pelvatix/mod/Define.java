/*
 * Holds app-wide constants, the enums shared between screens, and a single static progress dialog.
 * Wait and WaitEnd both post to a Handler on the calling thread's Looper, so they must be called
 * from a thread that has one. Because that queue runs in order, a WaitEnd posted after a Wait
 * dismisses the dialog that the Wait showed.
 */
package kr.co.pelvatix.mod;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Handler;
import android.util.Size;

public final  class Define {
    public static final boolean __TEST = false;

    // Not final, so that a run or a test can point the app at another device address.
    public static String ConnectIp = "10.10.10.1";
    public static String ConnectPort  = "80";
    public static final String SsidKeyMode  = "MOD-";

    /**
     * Codes follow one pattern per screen: the request code ends in 00, and its OK, Cancel and
     * Failed results end in 01, 02 and 03.
     */
    public static final int RequestCodeConnect  = 100;
    public static final int StateSetConnectOK   = 101;
    public static final int StateSetConnectCancel   = 102;
    public static final int StateSetConnectFailed   = 103;

    public static final int RequestCodeRoi  = 200;
    public static final int StateSetRoiOK   = 201;
    public static final int StateSetRoiCancel   = 202;
    public static final int StateSetRoiFailed   = 203;

    public static final int RequestCodeSetting  = 300;
    public static final int StateSetConfigOK   = 301;
    public static final int StateSetConfigCancel   = 302;
    public static final int StateSetConfigFailed   = 303;

    public static final int RequestCodeEtc  = 400;

    public static final int RoiPageNum = 2;
    public static final int _LIMIT_WIFI_CHECK_SEC = 20;
    public static final Size SizeSnap = new Size(640, 360);


    /////////////////////////
    // Touch mode
    /////////////////////////
    public enum _eTouchType
    {
        /**
         * CustomView reports these by ordinal, so reordering them changes the numbers that
         * callbacks receive.
         */
        NONE, DRAG, RESIZE, PINCH
    }
    public enum _eModeHttp { GET, SEND, GET_IMAGE }

    public enum _eProgressState { WaitScanning, WaitGet, WaitSend, WaitGetImage00, WaitGetImage01 }

    public enum _eConfigRotate {
        normal, cw, ccw
    }

    /**
     * Only one dialog is tracked; a second Wait before WaitEnd replaces this reference, and the
     * earlier dialog can no longer be reached from here.
     */
    private static ProgressDialog progressDialog = null;
    private static String m_strProgressMsg = "";

    static Context contextProgrees = null;


    public static void Wait(Context context, _eProgressState nState )
    {
        contextProgrees = context;
        // The message comes from the string resources of the given context; a null state keeps the
        // previous message.
        if(nState == _eProgressState.WaitScanning) {
            m_strProgressMsg = contextProgrees.getString(R.string.msg_wifi_scannig);
        }
        else if(nState == _eProgressState.WaitGet) {
            m_strProgressMsg = contextProgrees.getString(R.string.msg_progress_info_load);
        }
        else if(nState == _eProgressState.WaitSend) {
            m_strProgressMsg = contextProgrees.getString(R.string.msg_progress_info_apply);
        }
        else if(nState == _eProgressState.WaitGetImage00) {
            m_strProgressMsg = contextProgrees.getString(R.string.msg_progress_get_img00);
        }
        else if(nState == _eProgressState.WaitGetImage01) {
            m_strProgressMsg = contextProgrees.getString(R.string.msg_progress_get_img01);
        }

        Handler mHandler = new Handler();
        // A zero delay still runs the dialog on a later pass of the message loop, not inside this
        // call.
        mHandler.postDelayed(new Runnable()
        {
            @Override
            public void run() {
                progressDialog = new ProgressDialog(contextProgrees);
                progressDialog.setIndeterminate(true);
                progressDialog.setCancelable(false);
                progressDialog.setMessage(m_strProgressMsg);
                progressDialog.show();
            }
        }, 0);

    }

    public static void WaitEnd() {
        Handler mHandler = new Handler();
        mHandler.postDelayed(new Runnable()
        {
            @Override
            public void run() {
                // Needs a dialog shown by an earlier Wait; it also clears the stored message.
                progressDialog.dismiss();
                progressDialog = null;
                m_strProgressMsg = "";
            }
        }, 0);
    }

}
