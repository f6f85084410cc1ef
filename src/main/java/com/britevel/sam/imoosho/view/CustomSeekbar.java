/*
 * Draws a horizontal track with three stops and lets the user tap or drag a large dot onto one of
 * them, keeping the chosen stop in progress. onMeasure fixes the height at 30dp and derives
 * stepWidth from the width left after the dot images. onDraw and updateProgress both read those
 * measured values, so drawing and touch mapping only line up after a measure pass. Touches go
 * through updateProgress, which snaps x to a stop and invalidates. The registered listener hears
 * the stop only when the finger lifts, while setProgress moves the dot from code.
 */
package com.britevel.sam.imoosho.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

import com.britevel.sam.imoosho.R;

public class CustomSeekbar extends View {
    //定义拖动进度监听
    public interface OnResponseTouchListener {
        void onProgressChanged(int progress);
    }

    private OnResponseTouchListener listener;

    //定义手势事件，用到int数据
    private int downX = 0;
    private int downY = 0;
    private int upX = 0;
    private int upY = 0;
    private int moveX = 0;
    private int moveY = 0;

    private float scale = 0;

    /**
     * Starts as the measured width, then onMeasure trims it by half a dot radius; that trimmed
     * value is the right edge used by onDraw and updateProgress.
     */
    private int viewWidth;

    /**
     * Always 30dp after onMeasure; the track and all dots are centred at two thirds of this
     * height.
     */
    private int viewHeight;

    /**
     * Shared by the clearing rectangle, the track lines and the small and grey dots, so onDraw
     * sets its colour or alpha before each kind of shape.
     */
    private Paint trackPaint;
    private Paint fillPaint;
    private Paint dotPaint;
    //物品之间的间距
    private int stepWidth = 0;
    //步长的一半
    private int thumbOffset = 100;
    //表示进度色，背景色
    private int[] colors;
    //进度点
    private int progress = 2;
    //dot的半径
    private int dotRadius = 0;
    //30dp对应的像素值
    private int dotMargin;
    /**
     * greyDot marks stops at or beyond progress, smallDot marks passed stops, and activeDot marks
     * the current one; their widths feed stepWidth.
     */
    private Bitmap greyDot;
    private Bitmap activeDot;
    private Bitmap smallDot;
    /**
     * Fixed 900x900 bitmap that onDraw paints at the origin on every frame; bufferCanvas is bound
     * to it.
     */
    private Bitmap buffer;

    private Canvas bufferCanvas;

    public CustomSeekbar(Context context) {
        this(context, null);
    }

    public CustomSeekbar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Resets progress to 0, overriding the field's initial 2. dotRadius is half the active dot's
     * height and is used to centre it vertically and to trim the usable width.
     */
    public CustomSeekbar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        //初始化颜色
        colors = new int[]{ContextCompat.getColor(context, R.color.btn_text_pre),
                ContextCompat.getColor(context, R.color.btn_text_nor)};
        //初始化进度
        progress = 0;
        //初始化buffer
        buffer = Bitmap.createBitmap(900, 900, Bitmap.Config.ARGB_8888);
        bufferCanvas = new Canvas();
        bufferCanvas.setBitmap(buffer);
        //初始化图片
        activeDot = BitmapFactory.decodeResource(getResources(), R.mipmap.dian_da);
        greyDot = BitmapFactory.decodeResource(getResources(), R.mipmap.dian_grey);
        smallDot = BitmapFactory.decodeResource(getResources(), R.mipmap.dian_xiao);
        //初始化dot半径
        dotRadius = activeDot.getHeight() / 2;
        dotMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 30, getResources().getDisplayMetrics());
        // 创建画笔
        trackPaint = new Paint(Paint.DITHER_FLAG);
        trackPaint.setAntiAlias(true);
        trackPaint.setStrokeWidth(3f);
        // 创建画笔
        fillPaint = new Paint(Paint.DITHER_FLAG);
        fillPaint.setAntiAlias(true);
        // 创建画笔
        dotPaint = new Paint(Paint.DITHER_FLAG);
        dotPaint.setAntiAlias(true);

    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int width = MeasureSpec.getSize(widthMeasureSpec);
        // Only the width spec is used for layout. Example: width 1000, dotRadius 20, greyDot 40
        // wide and activeDot 60 wide give viewWidth 990 and stepWidth (990 - 120 - 30) / 2 = 420.
        int height = MeasureSpec.getSize(heightMeasureSpec);

        // 获取视图宽度
        viewWidth = width;
        // 相对720x1280的缩放比例（整数除法）
        scale = Math.max(width / 720, height / 1280);
        viewHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 30, getResources().getDisplayMetrics());
// 设置视图宽度
        setMeasuredDimension(viewWidth, viewHeight);

        //重新赋值
        viewWidth = viewWidth - dotRadius / 2;
        // 每一个步骤的宽度
        stepWidth = (viewWidth - greyDot.getWidth() * 3 - activeDot.getWidth() / 2) / 2;
        thumbOffset = stepWidth / 2;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        //①设置画笔颜色为白色，透明度为0，清空背景
        trackPaint.setColor(0xFFFFFFFF);
        trackPaint.setStyle(Paint.Style.FILL);
        trackPaint.setAlpha(0);
        canvas.drawRect(0, 0, getMeasuredWidth(), getMeasuredHeight(), trackPaint);
        //②绘制buffer，接着绘制线条和dot
        canvas.drawBitmap(buffer, 0, 0, null);
        trackPaint.setAlpha(0xFF);
        // The full-length grey line goes down first so the coloured segments drawn in the loop
        // cover part of it.
        trackPaint.setColor(colors[1]);
        //画线
        canvas.drawLine(dotRadius, viewHeight * 2 / 3, viewWidth - dotRadius - smallDot.getWidth() / 2, viewHeight * 2 / 3, trackPaint);
        //画dot
        for (int i = 0; i < 3; i++) {
            // For each stop below progress, the segment from that stop to the next is coloured and
            // the stop gets the small dot; other stops get the grey dot. With progress 1, stop 0
            // is small with a coloured segment, and stops 1 and 2 are grey.
            if ((i) < progress)//如果当前画的步骤小于进度
            {
                trackPaint.setColor(colors[0]);
                //画进度线
                canvas.drawLine(activeDot.getWidth() / 2 + stepWidth * i + (i + 1) * smallDot.getWidth(), viewHeight * 2 / 3,
                        activeDot.getWidth() / 2 + stepWidth * i + (i + 1) * smallDot.getWidth() + stepWidth, viewHeight * 2 / 3, trackPaint);
                //在画布上画图形，第一个参数为Bitmap, 第二个参数是图形的左坐标、第三个参数是图片的上坐标、第四个参数是画笔
                canvas.drawBitmap(smallDot, activeDot.getWidth() / 2 + stepWidth * i + smallDot.getWidth() * i, viewHeight * 2 / 3-smallDot.getHeight()/2,trackPaint);
            } else {
                trackPaint.setAlpha(0xff);
                // Stop 2 is pinned to the right end of the track instead of being placed by
                // stepWidth, so it stays at the end of the line whatever rounding stepWidth had.
                if (i==2) {
                    //最后一个dot画在线的末端
                    canvas.drawBitmap(greyDot, viewWidth-smallDot.getWidth()-dotRadius / 2, viewHeight * 2 / 3-greyDot.getHeight()/2,trackPaint);
                }else
                {
                    canvas.drawBitmap(greyDot, activeDot.getWidth() / 2 + stepWidth * i + smallDot.getWidth() * i, viewHeight * 2 / 3-greyDot.getHeight()/2,trackPaint);
                }

            }
        }
        //画到选择位置的dot
        if (progress==2) {
            // The large dot is drawn last so it covers whatever dot sits at its stop; at stop 2 it
            // is centred on the last grey dot's right-end position, elsewhere shifted left by a
            // quarter of its width.
            canvas.drawBitmap(activeDot,viewWidth-smallDot.getWidth()-dotRadius / 2-activeDot.getWidth()/2,viewHeight*2/3-dotRadius,dotPaint);
        }else
        {
            canvas.drawBitmap(activeDot,activeDot.getWidth() / 2 + progress*stepWidth+progress*smallDot.getWidth()-activeDot.getWidth()/4,viewHeight*2/3-dotRadius,dotPaint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning true at the end consumes ACTION_DOWN, which keeps the later move and up events
        // of the gesture coming here.
        super.onTouchEvent(event);
        //触屏事件
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                //按下
                activeDot = BitmapFactory.decodeResource(getResources(), R.mipmap.dian_da);
                downX = (int) event.getX();
                downY = (int) event.getY();
                //设置进度条进度点对应的进度
                updateProgress(downX, downY);
                break;

            case MotionEvent.ACTION_MOVE:
                //移动
                activeDot = BitmapFactory.decodeResource(getResources(), R.mipmap.dian_da);
                moveX = (int) event.getX();
                moveY = (int) event.getY();
                //设置进度条进度点对应的进度
                updateProgress(moveX, moveY);
                break;
            case MotionEvent.ACTION_UP:
                //放开
                activeDot = BitmapFactory.decodeResource(getResources(), R.mipmap.dian_da);
                upX = (int) event.getX();
                upY = (int) event.getY();
                //设置进度条进度点对应的进度
                updateProgress(upX, upY);
                // The listener fires only on release; a touch before setResponseOnTouch reports
                // nothing.
                if (listener != null) {
                    listener.onProgressChanged(this.progress);
                }
                break;
        }
        return true;
    }

    /**
     * Any x beyond viewWidth minus half a dot radius maps straight to stop 2, otherwise the
     * snapping formula below decides. It always invalidates, so the view redraws even when the
     * stop is unchanged.
     */
    private void updateProgress(int x, int y) {

        if (x <= (viewWidth - dotRadius / 2)) {
            // Snaps forward once x is two thirds into a step: with stepWidth 300, x = 200 gives 1
            // and x = 199 gives 0. A touch left of the view gives 0.
            this.progress = Math.max(0, (x + stepWidth / 3) / stepWidth);
        } else {
           this.progress=2;
        }
        invalidate();
    }


    /**
     * Replaces any earlier listener; passing null stops the release callbacks.
     */
    public void setResponseOnTouch(OnResponseTouchListener r) {
        listener = r;
    }

    /**
     * Sets the stop directly and redraws; the listener is not called, since it only fires on touch
     * release.
     */
    public void setProgress(int p) {
        this.progress=p;
        invalidate();
    }
}
