/*
 * Wraps a PopupWindow that is configured through the nested builder, created in build(), and then
 * shown with showAsDropDown or showAtLocation. The builder setters only write fields on the
 * private instance; createPopupWindow reads them, inflates or reuses the content view, optionally
 * dims the owning activity's window, and applies the remaining options. The class registers itself
 * as the popup's dismiss listener, so dismiss() forwards to the caller's listener, restores the
 * window alpha to 1 and can drop the popup. Once popupWindow is cleared, the show methods return
 * without showing anything.
 */
package com.britevel.sam.imoosho.view;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.support.annotation.RequiresApi;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.PopupWindow;

public class CustomPopWindow implements PopupWindow.OnDismissListener {

    private Context context;
    private PopupWindow popupWindow;//PopupWindow实例对象
    private int width;//PopupWindow 的宽
    /**
     * An animationStyle of -1 means no animation style is set on the popup.
     */
    private int height,animationStyle=-1;//PopupWindow 的高
    private boolean focusable = true;
    private boolean outsideTouchable = true;
    private int layoutResId=-1;//布局id
    private View contentView;//布局View
    private PopupWindow.OnDismissListener dismissListener;//dismiss监听类
    private boolean clippingEnabled = true;
    private boolean ignoreCheekPress = false;
    /**
     * -1 in either mode field means the PopupWindow default is kept.
     */
    private int inputMethodMode = -1;
    private int softInputMode = -1;
    private View.OnTouchListener touchListener;
    private boolean touchable = true ;
    private boolean dimBackground = false; //变暗
    private float dimAlpha = 0f;
    /**
     * Remembers the dimmed activity window so that dismiss can reset its alpha; it stays null when
     * dimming is off.
     */
    private Window window;
    private CustomPopWindow(Context context) {
        Log.d("CustomPopWindow","CustomPopWindow");
        this.context=context;

    }

    /**
     * popWindow显示,参考PopUpwindow.showAsDropDown(View anchor, int xoff, int yoff, int gravity)
     * Build.VERSION_CODES.KITKAT  19以上此方法才有，否则报错
     */
    @RequiresApi(api = Build.VERSION_CODES.KITKAT)
    public CustomPopWindow showAsDropDown(View anchor, int xOff, int yOff,
                                          int gravity) {
        // Does nothing before build() or after dismiss() has cleared the popup, but still returns
        // this for chaining.
        if (popupWindow!=null){
            popupWindow.showAsDropDown( anchor,  xOff,  yOff,  gravity);
        }
        return this;
    }

    /**
     * popUpWindow显示，参考PopUpwindow.showAtLocation(View parent, int gravity, int x, int y)
     */
    public CustomPopWindow showAtLocation(View parent, int gravity, int x, int y){
        // Also skipped when parent is null.
        if (popupWindow!=null&&parent!=null) {
            popupWindow.showAtLocation( parent,  gravity,  x,  y);
        }
        return this;
    }

    /**
     * 初始化，配置参数
     */
    private void applyConfig(PopupWindow popupWindow) {
        // Optional settings are applied only when they differ from their sentinel defaults: -1 for
        // the two modes and null for the listeners.
        popupWindow.setClippingEnabled(clippingEnabled);
        if (ignoreCheekPress) {
            popupWindow.setIgnoreCheekPress();
        }
        if (inputMethodMode != -1) {
            popupWindow.setInputMethodMode(inputMethodMode);
        }

        if (softInputMode != -1) {
            popupWindow.setSoftInputMode(softInputMode);
        }

        // createPopupWindow later replaces this listener with setOnDismissListener(this), so the
        // caller's listener runs through dismiss() instead.
        if (dismissListener != null) {
            popupWindow.setOnDismissListener(dismissListener);
        }

        if (touchListener != null) {
            popupWindow.setTouchInterceptor(touchListener);
        }
        popupWindow.setTouchable(touchable);
    }

    /**
     * 创建popWindow
     */
    private PopupWindow createPopupWindow() {
        //创建View
        if (contentView==null) {
            // Inflated without a parent, so the root layout params in the resource are not
            // applied; this path is used only when setContentView was not called.
            contentView = LayoutInflater.from( context).inflate(layoutResId, null);
        }

        // The content view's context must be an Activity for this cast, and dimming changes the
        // alpha of that activity's whole window.
        Activity activity = (Activity) contentView.getContext();
        if (activity!= null&&dimBackground){
            // dimAlpha is used only when it lies strictly between 0 and 1; for example, 0 or 1.5
            // falls back to 0.7.
            float backgroundAlpha = (dimAlpha > 0f && dimAlpha < 1f)
                    ? dimAlpha : 0.7f;
            window = activity.getWindow();
            WindowManager.LayoutParams windowParams = window.getAttributes();
            windowParams.alpha = backgroundAlpha;
            window.setAttributes(windowParams);
        }
        //创建实例对象
        if (width!=0&&height!=0){
            // Both sizes must be nonzero to be used; setting only one of them falls back to
            // wrap_content for both.
            popupWindow=new PopupWindow(contentView,width,height);
        }else{
            //设置默认大小
            popupWindow=new PopupWindow(contentView,WindowManager.LayoutParams.WRAP_CONTENT,WindowManager.LayoutParams.WRAP_CONTENT);
        }
        //设置相关参数
        if (animationStyle!=-1){
            popupWindow.setAnimationStyle(animationStyle);
        }
        applyConfig(popupWindow);

        popupWindow.setFocusable(focusable);
        // A fully transparent background, so the popup shows only its content view.
        popupWindow.setBackgroundDrawable(new ColorDrawable(0x00000000));
        popupWindow.setOutsideTouchable(outsideTouchable);

        //未指定大小时，提前测量内容View，得到测量后的宽和高
        if (width==0||height==0){
            // With wrap_content, measuring unconstrained stores the content's natural size in the
            // fields; for example, a 200 by 80 pixel layout sets width 200 and height 80.
            popupWindow.getContentView().measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
            width = popupWindow.getContentView().getMeasuredWidth();
            height = popupWindow.getContentView().getMeasuredHeight();
        }
        //设置popupWindow 消失监听器
        popupWindow.setOnDismissListener(this);
        // Pushes the settings above onto the popup.
        popupWindow.update();
        return popupWindow;
    }

    @Override
    public void onDismiss() {
        // Runs when the popup closes on its own, for instance on an outside touch, and reuses
        // dismiss() for the listener call and the alpha reset.
        dismiss();
    }

    /**
     * dismiss
     */
    public void dismiss() {
        if (dismissListener!=null){
            dismissListener.onDismiss();
        }
        // Resets alpha to fully opaque rather than to the value it had before dimming.
        if (window!=null) {
            WindowManager.LayoutParams lp = window.getAttributes();
            lp.alpha = 1.0f;
            window.setAttributes(lp);
        }
        // popupWindow is cleared only when it was showing.
        if (popupWindow!=null&&popupWindow.isShowing()){
            popupWindow.dismiss();
            popupWindow = null;
        }
    }


    /**
     * Builder模式
     * 内部类
     */
    public static class PopupWindowBuilder {
        /**
         * Every setter writes straight into this instance, so calls made after build() change the
         * fields but not the popup already created.
         */
        private CustomPopWindow popWindow;

        public PopupWindowBuilder(Context context) {
            popWindow = new CustomPopWindow(context);
        }

        /**
         * 设置PopupWindow大小，不设置默认使用wrap_content
         */
        public PopupWindowBuilder setSize(int width, int height) {
            popWindow.width = width;
            popWindow.height = height;
            return this;
        }

        /**
         * 设置popupwindow布局View 通过传入的的View
         */
        public PopupWindowBuilder setContentView(View contentView) {
            popWindow.contentView = contentView;
            // Clears the resource id, so createPopupWindow uses this view instead of inflating
            // one.
            popWindow.layoutResId = -1;
            return this;
        }


        /**
         * 是否可点击Outside消失
         */
        public PopupWindowBuilder setOutsideTouchable(boolean outsideTouchable) {
            popWindow.outsideTouchable = outsideTouchable;
            return this;
        }

        public PopupWindowBuilder setFocusable(boolean focusable) {
            popWindow.focusable = focusable;
            return this;
        }


        public PopupWindowBuilder setDimBackground(boolean dimBackground) {
            popWindow.dimBackground = dimBackground;
            return this;
        }

        public PopupWindowBuilder setDimAlpha(float dimAlpha) {
            popWindow.dimAlpha = dimAlpha;
            return this;
        }


        public CustomPopWindow build() {

            // Creates the popup without showing it; call a show method on the returned instance.
            popWindow.createPopupWindow();
            return popWindow;
        }
    }

}
