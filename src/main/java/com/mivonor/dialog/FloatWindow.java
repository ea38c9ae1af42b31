/*
 * Places a 48dp logo in an application-level window at a given pixel position over the activity,
 * and a tap on it opens or closes a menu popup. The constructor adds the view at once, so the
 * activity's window must be usable by then. The layout params kept in a field are what the click
 * handler reads later to put the menu beside the logo.
 */
package com.mivonor.dialog;

import android.app.Activity;
import android.graphics.PixelFormat;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

import com.mivonor.utils.DisplayUtils;
import com.mivonor.utils.ResourceHelper;

/**
 * 游戏内的浮动Logo，点击打开或关闭菜单
 */
public final class FloatWindow implements View.OnClickListener {
    public WindowManager windowManager;
    public ImageView floatView;
    private final Activity activity;
    /**
     * Kept so onClick can read the logo's position and size.
     */
    private final WindowManager.LayoutParams params = new WindowManager.LayoutParams();
    private MenuPopup menuPopup;

    public FloatWindow(Activity activity, int top, int left) {
        this.activity = activity;
        windowManager = activity.getWindowManager();
        floatView = new ImageView(activity);
        floatView.setImageResource(new ResourceHelper(activity).getDrawableId("cz_float_logo"));
        floatView.setOnClickListener(this);
        int size = DisplayUtils.dpToPx(activity, 48);
        // The application type ties the logo to this activity's window rather than to a system
        // overlay.
        params.type = WindowManager.LayoutParams.TYPE_APPLICATION;
        params.format = PixelFormat.RGBA_8888;
        // Not focusable, so key input keeps going to the game window underneath.
        params.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        params.gravity = Gravity.LEFT | Gravity.TOP;
        params.width = size;
        params.height = size;
        params.x = left;
        params.y = top;
        windowManager.addView(floatView, params);
    }

    @Override
    public void onClick(View view) {
        // A tap while the menu is open closes it instead of opening a second one.
        if (menuPopup != null && menuPopup.isShowing()) {
            menuPopup.dismiss();
            return;
        }
        // If the logo's centre is left of the screen's centre, the menu opens to its right: x=100
        // with width 144 on a 1080-px screen gives 172 < 540, so onLeft is true.
        boolean onLeft = params.x + params.width / 2 < activity.getResources().getDisplayMetrics().widthPixels / 2;
        menuPopup = new MenuPopup(activity, onLeft ? 0 : 1);
        // A right-side menu starts at the logo's right edge, and a left-side one ends at its left
        // edge by subtracting the menu width; both line up with the logo's top.
        int x = onLeft ? params.x + params.width : params.x - menuPopup.menuWidth;
        menuPopup.showAtLocation(activity.getWindow().getDecorView(), Gravity.LEFT | Gravity.TOP, x, params.y);
    }
}
