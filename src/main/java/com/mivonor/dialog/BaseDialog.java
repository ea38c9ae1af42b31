/*
 * Base for the SDK dialogs. It stores the Context, keeps the dialog open on outside touches,
 * initialises SdkHelper, and guards dismiss against a finishing activity. Its adjustLayout makes
 * the window full-width and bottom-anchored, and subclasses call it after setContentView in
 * onCreate.
 */
package com.mivonor.dialog;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Build;
import android.util.Log;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import com.mivonor.utils.DisplayUtils;
import com.mivonor.utils.SdkHelper;

/**
 * dialog基类
 */
public class BaseDialog extends Dialog {

    //上下文
    Context context;
    //自定义dialog
    public BaseDialog(Context context, int themeResId) {
        super(context, themeResId);
        this.context = context;
        //点击窗口外不关闭dialog
        setCanceledOnTouchOutside(false);
        // Runs on every subclass construction, before the subclass constructor body.
        SdkHelper.initialize(context);
    }
    //关闭dialog
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    @Override
    public void dismiss() {
        //判断上下文环境是否还存在
        Activity activity = ( Activity ) context;
        // The context must be an Activity, or the cast above throws ClassCastException.
        // isDestroyed needs API 17, which the TargetApi annotation marks.
        if(!activity.isDestroyed()  && !activity.isFinishing())
            super.dismiss();
    }
    //调整布局宽度，横屏，竖屏
    public final void adjustLayout() {
        // Orientation is read once per call, so the window size follows the orientation at the
        // moment the layout is adjusted.
        Window window = getWindow();
        //设置dialog出现的位置，底部
        window.setGravity(Gravity.BOTTOM);
        //获取dialog属性
        WindowManager.LayoutParams params = window.getAttributes();
        //设置dialog中内容的显示位置，居中
        params.gravity = Gravity.CENTER;
        //宽度填满
        params.width = ViewGroup.LayoutParams.MATCH_PARENT;
        //设置dialog的内边距，上下左右都为0
        window.getDecorView().setPadding(DisplayUtils.dpToPx(context, 0.0F), DisplayUtils.dpToPx(context, 0.0F),DisplayUtils.dpToPx(context, 0.0F), DisplayUtils.dpToPx(context, 0.0F));
        //判断屏幕方向
        if(DisplayUtils.isPortrait(context)){
            //自适应高度
            params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            Log.w("dddddd","竖屏");
        }else {
            //横屏，高度填满
            params.height = ViewGroup.LayoutParams.MATCH_PARENT;
            Log.w("dddddd","横屏");
        }
        //让dialog以此参数展示
        window.setAttributes(params);
    }
}
