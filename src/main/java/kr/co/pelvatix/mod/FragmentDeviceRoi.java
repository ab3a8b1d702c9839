/*
 * Edits one device channel's settings over a preview frame: the channel on/off flag, the ROI
 * on/off flag, the image rotation, and a red zone rectangle stored in percent. newInstance packs a
 * SubChannel into the arguments, and onCreate rebuilds it as an untouched original plus a working
 * copy that every control edits. GetChannelData returns that working copy after pulling in the ROI
 * last drawn on the overlay. SetImage turns an incoming frame back to normal orientation, and
 * UpdateImgView rotates it to the checked button, fits it to the measured background, and sizes
 * the frame and overlay to match. Changing rotation pulls the ROI from the overlay, remaps the
 * percent box through RotateRoi, and redraws; drag touches on the overlay turn the host's swipe
 * off through the callback.
 */
package kr.co.pelvatix.mod;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.os.Bundle;
import android.util.Log;
import android.util.Size;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.fragment.app.Fragment;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.checkbox.MaterialCheckBox;

public class FragmentDeviceRoi extends Fragment {
    private String title;
    private int page;
    /**
     * Original settings as passed in; its rotate value tells SetImage which orientation incoming
     * frames arrive in.
     */
    private DeviceConfig.SubChannel configChannelOrg = new DeviceConfig.SubChannel();
    /**
     * Working copy changed by every control and returned by GetChannelData.
     */
    private DeviceConfig.SubChannel configChannelNew = new DeviceConfig.SubChannel();
    private View mView;
    private Bitmap mBitmapOrg;
    private Bitmap mBitmapPaint;
    private MaterialCheckBox checkUsedChannel;
    private MaterialCheckBox checkUsedRoi;
    private Callback.MyEventSwipe callbackSwipe;
    private ImageView imgView;
    private FrameLayout layFrame;
    private RelativeLayout layImgBack;
    private CustomView viewOverlay;
    /**
     * Stay zero until the first global layout with a non-zero width records the background size;
     * every size computation reads these.
     */
    private int m_nImgBackWidth = 0, m_nImgBackHeight = 0;

    private Paint mPaint;
    /**
     * Scaled frames cached per orientation, using the same index as the rotation buttons.
     */
    private Bitmap[] mBitmapRotate = new Bitmap[3];
    private int m_nBitmapIdx;

    /**
     * pStringRotate, pRotateId and pBtnRotate are parallel arrays: index 0 is normal, 1 is cw, 2
     * is ccw.
     */
    private String[] pStringRotate = {
            Define._eConfigRotate.normal.toString(), Define._eConfigRotate.cw.toString(),  Define._eConfigRotate.ccw.toString() };
    private int[] pRotateId = { R.id.btnRotateNomal, R.id.btnRotateCw, R.id.btnRotateCCw };
    private MaterialButton[] pBtnRotate = new MaterialButton[3];

    public static FragmentDeviceRoi newInstance(int page, DeviceConfig.SubChannel data) {
        FragmentDeviceRoi f = new FragmentDeviceRoi();

        Bundle args = new Bundle();
        // These keys must match the ones onCreate reads back.
        args.putInt("someInt", page);
        args.putBoolean("config_use", data.use);
        args.putBoolean("config_roi_use", data.roi_use);
        args.putString("config_rotate", data.rotate);

        args.putInt("config_redzone_left", data.red_zone_00.left);
        args.putInt("config_redzone_top", data.red_zone_00.top);
        args.putInt("config_redzone_width", data.red_zone_00.width);
        args.putInt("config_redzone_height", data.red_zone_00.height);

        f.setArguments(args);
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        page = getArguments().getInt("someInt", 0);
        title = getArguments().getString("someTitle");

        configChannelOrg.use = getArguments().getBoolean("config_use");
        configChannelOrg.roi_use = getArguments().getBoolean("config_roi_use");
        configChannelOrg.rotate = getArguments().getString("config_rotate");
        configChannelOrg.red_zone_00.left = getArguments().getInt("config_redzone_left");
        configChannelOrg.red_zone_00.top = getArguments().getInt("config_redzone_top");
        configChannelOrg.red_zone_00.width = getArguments().getInt("config_redzone_width");
        configChannelOrg.red_zone_00.height = getArguments().getInt("config_redzone_height");

        // Copied so that edits never reach configChannelOrg.
        configChannelNew = new DeviceConfig.SubChannel(configChannelOrg);
    }

    public void SetCallback(Callback.MyEventSwipe _event) {
        callbackSwipe = _event;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        mView = inflater.inflate(R.layout.device_roi_fragment, container, false);

        mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mPaint.setColor(Color.CYAN);
        mPaint.setStrokeWidth(8);
        mPaint.setStyle(Paint.Style.STROKE);

        checkUsedChannel = mView.findViewById(R.id.checkChannelUsed);
        checkUsedRoi = mView.findViewById(R.id.checkRoiUsed);

        for (int i = 0; i < 3; i++) {
            mBitmapRotate[i] = null;
            pBtnRotate[i] = mView.findViewById(pRotateId[i]);
        }

        layImgBack = mView.findViewById(R.id.layoutImgBack);
        layFrame = mView.findViewById(R.id.frame);
        imgView = mView.findViewById(R.id.imgView);
        viewOverlay = mView.findViewById(R.id.viewOverlay);
        // The overlay shows the ROI only when both the channel and its ROI are in use.
        viewOverlay.SetUsedRoi(configChannelNew.roi_use);
        if (false == configChannelNew.use) {
            viewOverlay.SetUsedRoi(false);
        }
        viewOverlay.InitDataRedzone(configChannelNew.red_zone_00, configChannelNew.rotate);
        viewOverlay.SetCallback(listenerTouch);

        layImgBack.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // gets called after layout has been done but before display,
                // so the background size can be taken once here

                if (m_nImgBackWidth == 0) {
                    m_nImgBackWidth = layImgBack.getWidth();
                    m_nImgBackHeight = layImgBack.getHeight();
                }
            }
        });

        // The channel number is zero-padded to two digits, so page 3 shows the label string
        // followed by 03.
        checkUsedChannel.setText(String.format("%s %02d", this.getString(R.string.str_channel), page));
        checkUsedChannel.setChecked(configChannelNew.use);
        checkUsedRoi.setChecked(configChannelNew.roi_use);

        // All buttons are cleared first so that at most one matches the stored rotation; an
        // unrecognised value leaves none checked, and UpdateImgView then returns without drawing.
        SetCheckRotateGroup(false);
        if (configChannelNew.rotate.equals(Define._eConfigRotate.normal.toString())) {
            pBtnRotate[0].setChecked(true);
        }
        else if (configChannelNew.rotate.equals(Define._eConfigRotate.cw.toString())) {
            pBtnRotate[1].setChecked(true);
        }
        else if (configChannelNew.rotate.equals(Define._eConfigRotate.ccw.toString())) {
            pBtnRotate[2].setChecked(true);
        }

        // The ROI checkbox and the rotation buttons are usable only while the channel is in use.
        SetEnableCtrlChannel(configChannelNew.use);

        checkUsedChannel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MaterialCheckBox box = (MaterialCheckBox)v;
                configChannelNew.use = box.isChecked();
                SetEnableCtrlChannel(configChannelNew.use);

                viewOverlay.SetUsedRoi(configChannelNew.roi_use);
                if (false == configChannelNew.use) {
                    viewOverlay.SetUsedRoi(false);
                }
                viewOverlay.invalidate();
            }
        });
        checkUsedRoi.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MaterialCheckBox box = (MaterialCheckBox)v;
                configChannelNew.roi_use = box.isChecked();

                // roi_use alone is enough here because this checkbox is disabled whenever the
                // channel is unused.
                viewOverlay.SetUsedRoi(configChannelNew.roi_use);
                viewOverlay.invalidate();
            }
        });

        pBtnRotate[0].setOnClickListener(listenerRotate);
        pBtnRotate[1].setOnClickListener(listenerRotate);
        pBtnRotate[2].setOnClickListener(listenerRotate);

        MaterialButton btnRoiMoveCenter = mView.findViewById(R.id.btnRoiMoveCenter);
        btnRoiMoveCenter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A 30 percent square at 35 percent leaves 35 percent on each side (35 + 30 + 35 =
                // 100), so it is centred. The cw and ccw mappings keep it in place: 100 - (35 +
                // 30) = 35.
                configChannelNew.red_zone_00.width = 30;
                configChannelNew.red_zone_00.height = 30;
                configChannelNew.red_zone_00.left = 35;
                configChannelNew.red_zone_00.top = 35;
                // UpdateImgView pushes the reset zone to the overlay in pixel terms.
                UpdateImgView();
            }
        });

        return  mView;
    }


    /**
     * Keeps exactly one rotation button checked and applies a new rotation only when it differs
     * from the current one.
     */
    View.OnClickListener listenerRotate = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            MaterialButton btn = (MaterialButton) v;
            boolean btnChecked = btn.isChecked();
            String strReq = configChannelNew.rotate;
            String strRotate = "";

            if (v.getId() == R.id.btnRotateNomal) {
                strRotate = Define._eConfigRotate.normal.toString();
            }
            else if (v.getId() == R.id.btnRotateCw) {
                strRotate = Define._eConfigRotate.cw.toString();
            }
            else if (v.getId() == R.id.btnRotateCCw) {
                strRotate = Define._eConfigRotate.ccw.toString();
            }

            // Clicking the already active button toggles it off, so it is checked again and
            // nothing else changes.
            if (strRotate.equals(strReq) && (!btnChecked)) {
                Log.e("FragRoi", String.format("[ %s ] same ", strRotate));
                btn.setChecked(true);
                return;
            }

            if ((!strRotate.equals(strReq)) && btnChecked) {
                // Clearing the group before checking the clicked button leaves only this index
                // checked, which UpdateImgView uses to choose the bitmap.
                SetCheckRotateGroup(false);

                // The overlay holds the ROI as the user last dragged it, so it is read before
                // remapping; otherwise the drag would be lost.
                DeviceConfig.SubSubRedZone red_zone_00 = viewOverlay.GetRoi();
                configChannelNew.red_zone_00 = new DeviceConfig.SubSubRedZone(red_zone_00);
                btn.setChecked(true);

                RotateRoi(strRotate, configChannelNew.rotate, configChannelNew.red_zone_00);
                // The rotation is updated only after RotateRoi, because RotateRoi needs the old
                // value as its source orientation.
                configChannelNew.rotate = strRotate;

                UpdateImgView();
            }
        }
    };
    /**
     * While a drag is in progress, host swiping is turned off so that moving the ROI does not
     * change pages; any other touch state turns it back on. callbackSwipe must be set through
     * SetCallback before any touch arrives.
     */
    Callback.MyEventTouchState listenerTouch = new Callback.MyEventTouchState() {
        @Override
        public void GetTouchState(int nType) {
            if (nType == Define._eTouchType.DRAG.ordinal()) {
                callbackSwipe.SetSwipeUsed(false);
            }
            else {
                callbackSwipe.SetSwipeUsed(true);
            }
            Log.e("FragRoi", String.format("[MyEventTouchState ] - [%d] - ", nType));
        }
    };

    @Override
    public void onMultiWindowModeChanged(boolean isInMultiWindowMode) {
        super.onMultiWindowModeChanged(isInMultiWindowMode);
    }

    public void SetEnableCtrlChannel(boolean bUsed) {
        checkUsedRoi.setEnabled(bUsed);
        SetEnableRotateGroup(bUsed);
    }

    public void SetEnableRotateGroup(boolean bEnable) {
        for (int i = 0; i < 3; i++) {
            pBtnRotate[i].setEnabled(bEnable);
        }
    }

    public void SetCheckRotateGroup(boolean bChecked) {
        for (int i = 0; i < 3; i++) {
            pBtnRotate[i].setChecked(bChecked);
        }
    }

    /**
     * Sets the rotation from outside, for example a value loaded elsewhere. The buttons are
     * enabled while their checks change, then returned to their earlier enabled state. Unlike the
     * click path, the ROI is taken from configChannelNew rather than from the overlay.
     */
    public void SetCheckCtrlRotate(String strRotate) {
        final boolean bEnable = pBtnRotate[0].isEnabled();
        SetEnableRotateGroup(true);
        SetCheckRotateGroup(false);
        for (int i = 0; i < 3; i++) {
            // A string matching none of the three leaves every button unchecked, so the closing
            // UpdateImgView draws nothing.
            if (strRotate.equals(pStringRotate[i])) {
                pBtnRotate[i].setChecked(true);
                break;
            }
        }
        SetEnableRotateGroup(bEnable);

        RotateRoi(strRotate, configChannelNew.rotate, configChannelNew.red_zone_00);
        configChannelNew.rotate = strRotate;

        Log.e("FragRoi", "[UpdateImgView ] - 3 - ");
        UpdateImgView();
    }

    public DeviceConfig.SubChannel GetChannelData() {
        // Returns the live working object rather than a copy, after replacing its zone with the
        // overlay's current one.
        DeviceConfig.SubSubRedZone red_zone_00 = viewOverlay.GetRoi();
        configChannelNew.red_zone_00 = new DeviceConfig.SubSubRedZone(red_zone_00);

        return configChannelNew;
    }

    public  int SetImage(Bitmap bitmap) {
        // cw frames are turned -90 and ccw frames +90, which undoes the stored rotation so that
        // mBitmapOrg is in normal orientation. UpdateImgView then applies +90 for cw and -90 for
        // ccw.
        float degree = 0;

        if (configChannelOrg.rotate.equals(Define._eConfigRotate.cw.toString())) {
            degree = -90;
        }
        else if (configChannelOrg.rotate.equals(Define._eConfigRotate.ccw.toString())) {
            degree = 90;
        }
        Log.e("DeviceRoi", String.format("dgree :  [%f] ", degree));
        mBitmapOrg = bitmapRotate(bitmap, degree);
        Log.e("DeviceRoi", String.format("mBitmapOrg rotate  :  [%d x %d] ", mBitmapOrg.getWidth(), mBitmapOrg.getHeight()));

        int nWidth = mBitmapOrg.getWidth(), nHeight = mBitmapOrg.getHeight();

        Size sizeBack = new Size(m_nImgBackWidth, m_nImgBackHeight);
        Size sizeSrc = new Size(nWidth, nHeight);

        // Only the normal-orientation entry is filled here; UpdateImgView fills the others on
        // demand.
        sizeBack = computeImgViewSize(sizeBack, sizeSrc);
        // A new frame clears every orientation cached from the one before. A size stays zero until
        // the background has been measured, so the cache entry stays null until then.
        mBitmapRotate = new Bitmap[3];
        if ((sizeBack.getWidth() != 0) && (sizeBack.getHeight() != 0)) {
            mBitmapRotate[0] = bitmapResize(mBitmapOrg, sizeBack.getWidth(), sizeBack.getHeight());
        }

        // Always returns 0.
        return 0;
    }

    // Maps the zone (in percent) from the old orientation back to normal, then into the new orientation
    public void RotateRoi(String strNew, String strOld, DeviceConfig.SubSubRedZone dataOld) {
        // stZoneOrg starts as a copy and the old values are held in locals, so writing into
        // configChannelNew.red_zone_00, which is usually dataOld itself, cannot corrupt the source
        // values. An unrecognised old rotation is treated as normal.
        DeviceConfig.SubSubRedZone stZoneOrg = new DeviceConfig.SubSubRedZone(dataOld);

        int nOldLeft, nOldTop, nOldWidth, nOldHeight;
        nOldLeft = dataOld.left;
        nOldTop = dataOld.top;
        nOldWidth = dataOld.width;
        nOldHeight = dataOld.height;

        if (!strOld.equals(Define._eConfigRotate.normal.toString())) {
            if (strOld.equals(Define._eConfigRotate.cw.toString())) {
                // Undoes cw. For example, cw (40, 10, 40, 30) as left, top, width, height gives
                // left 10 and top 100 - (40 + 40) = 20, with width and height swapped to (30, 40).
                stZoneOrg.left = nOldTop;
                stZoneOrg.top = 100 - (nOldLeft + nOldWidth);
                stZoneOrg.width = nOldHeight;
                stZoneOrg.height = nOldWidth;
            }
            else if (strOld.equals(Define._eConfigRotate.ccw.toString())) {
                stZoneOrg.left = 100 - (nOldTop + nOldHeight);
                stZoneOrg.top = nOldLeft;
                stZoneOrg.width = nOldHeight;
                stZoneOrg.height = nOldWidth;
            }
        }

        // normal replaces the zone object, while cw and ccw change the existing one in place; an
        // unrecognised new rotation leaves the zone unchanged.
        if (strNew.equals(Define._eConfigRotate.normal.toString())) {
            configChannelNew.red_zone_00 = new DeviceConfig.SubSubRedZone(stZoneOrg);
        }
        else if (strNew.equals(Define._eConfigRotate.cw.toString())) {
            // Normal (10, 20, 30, 40) becomes left 100 - (20 + 40) = 40 and top 10, with width 40
            // and height 30, which is the inverse of the cw case above.
            configChannelNew.red_zone_00.left = 100 - (stZoneOrg.top + stZoneOrg.height);
            configChannelNew.red_zone_00.top = stZoneOrg.left;
            configChannelNew.red_zone_00.width = stZoneOrg.height;
            configChannelNew.red_zone_00.height = stZoneOrg.width;
        }
        else if (strNew.equals(Define._eConfigRotate.ccw.toString())) {
            configChannelNew.red_zone_00.left = stZoneOrg.top;
            configChannelNew.red_zone_00.top = 100 - (stZoneOrg.left + stZoneOrg.width);
            configChannelNew.red_zone_00.width = stZoneOrg.height;
            configChannelNew.red_zone_00.height = stZoneOrg.width;
        }
    }

    public void UpdateImgView() {
        // The checked rotation button decides which orientation is drawn; with none checked,
        // nothing is updated.
        int nIdx = -1;
        for (int i = 0; i < 3; i++) {
            if (pBtnRotate[i].isChecked()) {
                nIdx = i;
                break;
            }
        }
        if (nIdx < 0) { return; }

        m_nBitmapIdx = nIdx;
        if (mBitmapRotate[m_nBitmapIdx] == null) {
            float degree = 0;
            // Index 1 (cw) turns +90 and index 2 (ccw) turns -90 from the normal-orientation
            // mBitmapOrg.
            if (nIdx == 1) {
                degree = 90;
            } else if (nIdx == 2) {
                degree = -90;
            }

            if (mBitmapOrg == null) {
                // Before any frame has arrived, a blank bitmap of the snapshot size stands in so
                // that the layout can still be sized.
                mBitmapOrg = Bitmap.createBitmap(Define.SizeSnap.getWidth(), Define.SizeSnap.getHeight(), Bitmap.Config.ARGB_8888);
            }
            Bitmap BitmapRotate = bitmapRotate(mBitmapOrg, degree);

            int nWidth = BitmapRotate.getWidth(), nHeight = BitmapRotate.getHeight();

            Size sizeBack = new Size(m_nImgBackWidth, m_nImgBackHeight);
            Size sizeSrc = new Size(nWidth, nHeight);

            sizeBack = computeImgViewSize(sizeBack, sizeSrc);
            // Scaling happens only once the background size is known; until then this cache entry
            // stays null.
            if ((sizeBack.getWidth() != 0) && (sizeBack.getHeight() != 0)) {
                mBitmapRotate[m_nBitmapIdx] = bitmapResize(BitmapRotate, sizeBack.getWidth(), sizeBack.getHeight());
            }
        }
        // The displayed bitmap's size sets both the frame size and the pixel space into which the
        // overlay maps the percent ROI.
        mBitmapPaint = bitmapResize(mBitmapRotate[m_nBitmapIdx], mBitmapRotate[m_nBitmapIdx].getWidth(), mBitmapRotate[m_nBitmapIdx].getHeight());

        int nCanvasWidth = mBitmapPaint.getWidth(), nCanvasHeight = mBitmapPaint.getHeight();

        // The overlay gets the rotation before the ROI so that it interprets the zone in the
        // current orientation.
        viewOverlay.SetRotateState(configChannelNew.rotate);

        ViewGroup.LayoutParams layoutParams = layFrame.getLayoutParams();
        layoutParams.width = nCanvasWidth;
        layoutParams.height = nCanvasHeight;
        layFrame.setLayoutParams(layoutParams);

        imgView.setImageBitmap(mBitmapPaint);

        // 다시 화면 배경 설정

        DeviceConfig.SubSubRedZone red_zone_00 = configChannelNew.red_zone_00;
        // The zone is handed over in percent together with the frame's pixel size, so that the
        // overlay can convert between the two.
        viewOverlay.SetRoi(red_zone_00, layoutParams.width, layoutParams.height);
        viewOverlay.invalidate();

        Log.e("FragRoi", "[UpdateImgView ] - on - ");
    }

    /**
     * The sizeBack argument is not used; the fields are read directly. A wide image keeps the
     * background width and scales the height, while any other image keeps the background height
     * and scales the width. For example, on a 1000x800 background, a 1280x720 frame gives 1000 x
     * (720*1000/1280) = 1000x562 with integer division, and a 720x1280 frame gives (720*800/1280)
     * x 800 = 450x800. A zero background size gives a zero result.
     */
    private Size computeImgViewSize(Size sizeBack, Size sizeSrc) {
        int nBWidth = m_nImgBackWidth;
        int nBHeight = m_nImgBackHeight;
        int nIWidth = sizeSrc.getWidth();
        int nIHeight = sizeSrc.getHeight();

        float fRatio = (float) nIWidth / nIHeight;

        if (fRatio > 1) {
            nBHeight = nIHeight * nBWidth / nIWidth;
        } else {
            nBWidth = nIWidth * nBHeight / nIHeight;
        }

        return new Size(nBWidth, nBHeight);
    }

    private Bitmap bitmapResize(Bitmap bitmap, int newWidth, int newHeight) {
        // The final true requests filtered scaling.
        return Bitmap.createScaledBitmap(bitmap, newWidth, newHeight, true);
    }

    private Bitmap bitmapRotate(Bitmap bitmap, float degree)
    {
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();

        Matrix matrix = new Matrix();
        // Android rotates positive angles clockwise. Because createBitmap sizes the result to the
        // rotated bounds, a 90-degree turn swaps width and height.
        matrix.postRotate(degree);

        return Bitmap.createBitmap(bitmap, 0, 0, w, h, matrix, true);
    }
}
