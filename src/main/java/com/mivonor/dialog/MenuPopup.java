/*
 * Shows a small, non-focusable popup menu with two icon rows, only one of them visible, each
 * holding a user icon and a service icon. The constructor inflates the menu, records its measured
 * width, picks the row from menuType and routes all four icons to onClick, which calls
 * CZManager.goUserCenter or CZManager.goService with the stored context.
 */
package com.mivonor.dialog;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import com.mivonor.CZManager;
import com.mivonor.utils.ResourceHelper;

public final class MenuPopup extends PopupWindow implements View.OnClickListener {

    /**
     * The 130 is replaced in the constructor by the measured width of the inflated menu.
     */
    public int menuWidth = 130;
    private View menuView;
    private ResourceHelper resources;
    private LinearLayout altMenuLayout;
    private LinearLayout menuLayout;
    private LayoutInflater inflater;
    Context context;

    public MenuPopup(Context context, int menuType) {
        super(context);
        this.context = context;
        resources = new ResourceHelper(context);
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        menuView = inflater.inflate(resources.getLayoutId("cz_menu"), null);
        // Measured before either row is hidden, so menuWidth reflects the layout as inflated.
        menuView.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        menuWidth = this.menuView.getMeasuredWidth();
        setContentView(menuView);

        menuLayout = menuView.findViewById(resources.getViewId("layout_menu"));
        menuLayout.setVisibility(View.GONE);
        altMenuLayout = menuView.findViewById(resources.getViewId("layout_menu0"));
        altMenuLayout.setVisibility(View.GONE);

        menuView.findViewById(resources.getViewId("iv_user")).setOnClickListener(this);
        menuView.findViewById(resources.getViewId("iv_service")).setOnClickListener(this);
        menuView.findViewById(resources.getViewId("iv_user0")).setOnClickListener(this);
        menuView.findViewById(resources.getViewId("iv_service0")).setOnClickListener(this);
        // Type 0 shows the first row; any other value shows the alternate one.
        if (menuType == 0) {
            altMenuLayout.setVisibility(View.GONE);
            menuLayout.setVisibility(View.VISIBLE);
        } else {
            menuLayout.setVisibility(View.GONE);
            altMenuLayout.setVisibility(View.VISIBLE);
        }
        // 宽
        this.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        // 高
        this.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        // 背景透明
        this.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // Not focusable and not outside-touchable, so it takes no key focus and outside touches do
        // not close it; taps on its own icons still arrive because it stays touchable.
        this.setFocusable(false);
        this.setOutsideTouchable(false);
        this.setTouchable(true);
    }


    public final void showAtLocation(View parent, int gravity, int x, int y) {
        super.showAtLocation(parent, gravity, x, y);
    }

    @Override
    public final void onClick(View view) {
        int viewId = view.getId();
        // Each icon and its counterpart in the other row map to the same call, so both rows behave
        // alike.
        if (viewId == resources.getViewId("iv_user") || viewId == resources.getViewId("iv_user0")) {
            CZManager.goUserCenter(context);
        } else if (viewId == resources.getViewId("iv_service") || viewId == resources.getViewId("iv_service0")) {
            CZManager.goService(context);
        }
    }
}
