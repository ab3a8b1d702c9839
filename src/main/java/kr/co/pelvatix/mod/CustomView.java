/*
 * Shows a full-size transparent bitmap with a translucent red rectangle, the region of interest,
 * that one finger can move or resize. SetRoi turns a percentage zone into pixels of the view's
 * bitmap and GetRoi turns it back, so both rely on onSizeChanged having created that bitmap.
 * onTouchEvent hit-tests the rectangle on touch-down, then on each move either shifts it or drags
 * its touched edges, keeping it inside the bitmap and above a minimum size. After each
 * single-finger event the touch mode goes to the MyEventTouchState callback and the view is
 * redrawn.
 */
package kr.co.pelvatix.mod;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.Log;
import android.util.Size;
import android.view.MotionEvent;
import android.widget.ImageView;

import java.util.Arrays;

public class CustomView extends ImageView
{
    /**
     * Minimum side for a resized rectangle, as a fraction of the bitmap's larger dimension: on a
     * 640 x 360 bitmap that is round(640 * 0.08) = 51 pixels.
     */
    private static final float  __PER_MIN_RECT_SIZE     = 8.0f / 100.0f;
    /**
     * Touch tolerance in pixels; the checks allow half of it, 30 / 2 = 15, outside an edge and the
     * full 30 inside it.
     */
    private static final int    __TOUCH_LINE_MARGIN     = 30;

    private Callback.MyEventTouchState callbackTouch;
    /**
     * Only decides whether onDraw paints the rectangle; touch editing runs whatever its value.
     */
    private boolean                 m_bUseRoi = false;
    private Canvas                  mCanvas = new Canvas();
    private Paint                   mPaint = null;
    private Bitmap                  mBitmap = null;
    private Rect                    areaRect = null;
    private DeviceConfig.SubSubRedZone dataRedZone = new DeviceConfig.SubSubRedZone();

    private String                  m_strRotate = Define._eConfigRotate.normal.toString();
    // Touch handling state
    private Define._eTouchType    m_eTouchMode = Define._eTouchType.NONE;
    /**
     * The touch-down point and a snapshot of the rectangle at that moment; each move is measured
     * against these, not against the previous move.
     */
    private Point                   m_pDrag = null;
    private Rect                    m_rectDrag = null;
    private Size                    m_szResizeMin = null;
    private boolean                 m_bResize = false;
    /**
     * Which edges a resize moves, in the order left, top, right, bottom; a corner touch sets two
     * of them.
     */
    private boolean[]               ayResizeDirection = new boolean[4];



    public CustomView(Context context) {
        super(context);
        init(context);
    }
    public CustomView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public CustomView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }


    public void SetCallback(Callback.MyEventTouchState callback)
    {
        this.callbackTouch = callback;
    }

    public void SetUsedRoi(boolean m_bUseRoi) {
        this.m_bUseRoi = m_bUseRoi;
    }

    public void SetRotateState(String strRotate)
    {
        this.m_strRotate = strRotate;
    }

    public void InitDataRedzone(DeviceConfig.SubSubRedZone data, String strRotate)
    {
        this.dataRedZone = new DeviceConfig.SubSubRedZone(data);
        SetRotateState(strRotate);
    }

    private void init(Context context)
    {
        this.mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // Red at alpha 100 of 255, so the image beneath stays visible through the rectangle.
        this.mPaint.setColor(Color.argb(100, 255, 0, 0));
        this.mPaint.setStyle(Paint.Style.FILL);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        Log.e("CustomView", String.format("[onSizeChanged ] [%d x %d] ", w, h));
        // A new blank bitmap on every size change sets the pixel space that SetRoi, GetRoi and the
        // touch checks use.
        mBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        mCanvas.setBitmap(mBitmap);
        mCanvas.drawColor(Color.TRANSPARENT);

        super.onSizeChanged(w, h, oldw, oldh);
    }

    /**
     * Values in data are percentages of the canvas: left 10 and width 50 on a 640-wide canvas give
     * left round(10 * 640 / 100) = 64 and right round(60 * 640 / 100) = 384. The Rect is created
     * on the first call and reused after.
     */
    public void SetRoi(DeviceConfig.SubSubRedZone data, int nCanvasW, int nCnaavasH)
    {
        int nL = data.left;
        int nT = data.top;
        int nW = data.width;
        int nH = data.height;


        if(null == this.areaRect) {
            this.areaRect= new Rect();
        }
        //
        // Convert the percentage zone into canvas pixels.
        //

        this.areaRect.left = Math.round(((float)nL * nCanvasW) / 100);
        this.areaRect.top = Math.round(((float)nT * nCnaavasH) / 100);
        this.areaRect.right = Math.round(((float)(nL+nW) * nCanvasW) / 100);
        this.areaRect.bottom = Math.round(((float)(nT+nH) * nCnaavasH) / 100);

    }

    /**
     * Reverses SetRoi against the current bitmap size, so onSizeChanged and SetRoi must have run
     * first. Left 64 on a 640-wide bitmap gives 64 / 640 * 100 = 10; rounding both ways can shift
     * a value by one.
     */
    public DeviceConfig.SubSubRedZone GetRoi()
    {
        int nCanvasW = this.mBitmap.getWidth();
        int nCnaavasH = this.mBitmap.getHeight();

        int nL = this.areaRect.left;
        int nT = this.areaRect.top;
        int nW = this.areaRect.width();
        int nH = this.areaRect.height();

        DeviceConfig.SubSubRedZone data = new DeviceConfig.SubSubRedZone();
        data.left = Math.round(((float)nL / nCanvasW) * 100);
        data.top = Math.round(((float)nT / nCnaavasH) * 100);
        data.width = Math.round(((float)nW / nCanvasW) * 100);
        data.height = Math.round(((float)nH / nCnaavasH) * 100);

        return data;
    }

    /////////////////////
    // ROI hit test
    /////////////////////
    private boolean CheckSelectRect(Rect roi, int nX, int nY)
    {
        // True when the point lies strictly inside the rectangle grown by 15 pixels on every side,
        // so a touch just outside an edge still grabs it.
        return (nX > (roi.left - __TOUCH_LINE_MARGIN/2) && nY > (roi.top - __TOUCH_LINE_MARGIN/2) && nX < (roi.right + __TOUCH_LINE_MARGIN/2) && nY < (roi.bottom + __TOUCH_LINE_MARGIN/2));
    }

    /////////////////////
    // ROI Resize Direction
    /////////////////////
    private boolean CheckResizeDirection(Rect roi, int nX, int nY)
    {
        boolean bRet = false;
        Arrays.fill(ayResizeDirection, false);      // L, T, R, B

        // A rectangle under 60 pixels wide or high is never resized here; a touch on its edge
        // starts a plain move instead.
        if(roi.width() < 60 || roi.height() < 60) {
            bRet = false;
        }
        else {
            // Each edge band runs from 15 pixels outside to 30 inside; with left at 100, a touch
            // at x = 110 falls in 85..130 and marks the left edge.
            if(nX > (roi.left - __TOUCH_LINE_MARGIN/2) && nX < (roi.left + __TOUCH_LINE_MARGIN)) {
                bRet = true;
                ayResizeDirection[0] = true;
            }

            if(nY > (roi.top - __TOUCH_LINE_MARGIN/2) && nY < (roi.top + __TOUCH_LINE_MARGIN)) {
                bRet = true;
                ayResizeDirection[1] = true;
            }

            if(nX < (roi.right + __TOUCH_LINE_MARGIN/2) && nX > (roi.right - __TOUCH_LINE_MARGIN)) {
                bRet = true;
                ayResizeDirection[2] = true;
            }

            if(nY < (roi.bottom + __TOUCH_LINE_MARGIN/2) && nY > (roi.bottom - __TOUCH_LINE_MARGIN)) {
                bRet = true;
                ayResizeDirection[3] = true;
            }

        }

        return bRet;
    }

    ///////////////////////////////
    // Keep the ROI inside the image
    ///////////////////////////////
    private boolean CheckRoiOut(Rect roi)
    {
        // True when the rectangle lies fully inside the bitmap, with right and bottom strictly
        // below its width and height; callers apply a change only when it is true.
        return (roi.left >= 0 && roi.top >= 0 && roi.right < this.mBitmap.getWidth() && roi.bottom < this.mBitmap.getHeight());
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if(null != mBitmap)
        {
            canvas.drawBitmap(mBitmap, 0, 0, null);
            if(m_bUseRoi && null != this.areaRect) {
                canvas.drawRect(this.areaRect, this.mPaint);
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean bRet = true;
        // Touch is ignored until the bitmap exists, since every check measures against it.
        if(null == this.mBitmap)
            return true;

        // A second finger cancels the gesture and returns before the callback, so the owner is not
        // told of this reset.
        if(event.getPointerCount() > 1) {
            m_eTouchMode = Define._eTouchType.NONE;    // reset touch mode
            invalidate();
            return bRet;
        }

        // Current touch position and action
        int nX = (int)event.getX();
        int nY = (int)event.getY();
        int nAction = event.getAction();


        switch (nAction & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                // A touch-down outside the rectangle leaves the mode unchanged, normally NONE from
                // the last touch-up, so the moves that follow do nothing.
                if(CheckSelectRect(this.areaRect, nX, nY))
                {
                    m_eTouchMode = Define._eTouchType.DRAG;
                    m_pDrag = new Point(nX, nY);
                    m_rectDrag = new Rect(this.areaRect.left, this.areaRect.top, this.areaRect.right, this.areaRect.bottom);
                    m_bResize = CheckResizeDirection(this.areaRect, nX, nY);
                    if(m_bResize)
                    {
                        // Minimum side for this gesture, taken from the larger bitmap dimension
                        // and used for both width and height.
                        int nMinSize = Math.round(Math.max(this.mBitmap.getWidth(), this.mBitmap.getHeight())*__PER_MIN_RECT_SIZE);
                        m_szResizeMin = new Size(nMinSize, nMinSize);
                    }
                }


                break;
            case MotionEvent.ACTION_MOVE:
                if (m_eTouchMode == Define._eTouchType.DRAG) {
                    if(m_bResize) {
                        // Starts from the touch-down snapshot and puts only the marked edges at
                        // the finger, so the opposite edges stay fixed.
                        Rect rectTmp = new Rect(m_rectDrag);
                        if(ayResizeDirection[0]) {
                            rectTmp.left = nX;
                        }
                        if(ayResizeDirection[1]) {
                            rectTmp.top = nY;
                        }
                        if(ayResizeDirection[2]) {
                            rectTmp.right = nX;
                        }
                        if(ayResizeDirection[3]) {
                            rectTmp.bottom = nY;
                        }

                        // If the result is at or below the minimum, the gesture ends. That
                        // includes an edge dragged past its opposite, which gives a negative
                        // width. Further moves are then ignored until the next touch-down. A
                        // resize that would leave the bitmap is dropped, as a move is below.
                        if(rectTmp.width() > m_szResizeMin.getWidth() && rectTmp.height() > m_szResizeMin.getHeight())
                        {
                            if(CheckRoiOut(rectTmp))
                                areaRect = new Rect(rectTmp);
                        }
                        else {
                            m_eTouchMode = Define._eTouchType.NONE;
                        }

                        Log.e("CustomView", String.format("[touch ]  resize = [%d, %d] per[%d, %d ]", this.areaRect.width(), this.areaRect.height(),
                                Math.round(((float)this.areaRect.width()/this.mBitmap.getWidth()) * 100),
                                Math.round(((float)this.areaRect.height()/this.mBitmap.getHeight()) * 100)));
                    }
                    else {
                        // The offset is from the touch-down point and is applied to the snapshot,
                        // so a rejected move leaves the rectangle at its last accepted place.
                        int nOffsetX = nX - m_pDrag.x;
                        int nOffsetY = nY - m_pDrag.y;

                        Rect rectTmp = new Rect();
                        rectTmp.left = m_rectDrag.left + nOffsetX;
                        rectTmp.top = m_rectDrag.top + nOffsetY;
                        rectTmp.right = m_rectDrag.right + nOffsetX;
                        rectTmp.bottom = m_rectDrag.bottom + nOffsetY;

                        if(CheckRoiOut(rectTmp))
                        {
                            // Updates the rectangle in place, while a resize replaces it with a
                            // new Rect.
                            this.areaRect.left = rectTmp.left;
                            this.areaRect.top = rectTmp.top;
                            this.areaRect.right = rectTmp.right;
                            this.areaRect.bottom = rectTmp.bottom;
                        }
                    }
                }
                else {
                    m_eTouchMode = Define._eTouchType.NONE;
                }
                break;

            // Lifting the finger, a cancel and any other action end the gesture.
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_POINTER_UP:
            default:
                m_eTouchMode = Define._eTouchType.NONE;
                break;
        }

        // Reports the mode ordinal: 1 for DRAG during both moves and resizes, 0 otherwise.
        // SetCallback must have been called before the first touch.
        callbackTouch.GetTouchState(m_eTouchMode.ordinal());
        invalidate();
        return bRet;
    }

    /**
     * Distance in pixels between the first two pointers; the event must hold at least two
     * pointers.
     */
    private float spacing(MotionEvent event) {
        float x = event.getX(0) - event.getX(1);
        float y = event.getY(0) - event.getY(1);
        return (float)Math.sqrt(x * x + y * y);
    }

    /**
     * Writes the midpoint of the first two pointers into point; the event must hold at least two
     * pointers.
     */
    private void midPoint(PointF point, MotionEvent event) {
        float x = event.getX(0) + event.getX(1);
        float y = event.getY(0) + event.getY(1);
        point.set(x / 2, y / 2);
    }

    /**
     * Labels a single action value; pointer actions that carry a pointer index in their upper
     * bits, and unknown values, give an empty string.
     */
    public static String actionToString(int action) {
        switch (action) {

            case MotionEvent.ACTION_DOWN: return "Down";
            case MotionEvent.ACTION_MOVE: return "Move";
            case MotionEvent.ACTION_POINTER_DOWN: return "Pointer Down";
            case MotionEvent.ACTION_UP: return "Up";
            case MotionEvent.ACTION_POINTER_UP: return "Pointer Up";
            case MotionEvent.ACTION_OUTSIDE: return "Outside";
            case MotionEvent.ACTION_CANCEL: return "Cancel";
        }
        return "";
    }
}
