/*
 * Shows a notice whose HTML content is rendered into a scrollable text view, with a portrait or
 * landscape layout chosen by the orientation at creation. Closing through the button or any other
 * dismiss calls the OnCloseListener.
 */
package com.mivonor.dialog;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.method.ScrollingMovementMethod;
import android.view.View;
import android.widget.TextView;

import com.mivonor.utils.DisplayUtils;
import com.mivonor.utils.ResourceHelper;

public final class NoticeDialog extends BaseDialog {
    private String content;
    private ResourceHelper resHelper;
    private TextView contentView;
    private OnCloseListener closeListener;

    public NoticeDialog(Context context, String content, OnCloseListener listener) {
        super(context, new ResourceHelper(context).getStyleId("cz_style_dialog"));
        resHelper = new ResourceHelper(context);
        this.content = content;
        this.closeListener = listener;
    }

    @Override
    protected final void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        if(DisplayUtils.isPortrait(context)) {
            setContentView(resHelper.getLayoutId("cz_dialog_notice_portrait"));
        } else {
            setContentView(resHelper.getLayoutId("cz_dialog_notice"));
        }

        adjustLayout();
        contentView = findViewById(resHelper.getViewId("tv_notive"));

        this.findViewById(resHelper.getViewId("btn_notive_close")).setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                NoticeDialog.this.dismiss();
            }
        });
        contentView.setMovementMethod(ScrollingMovementMethod.getInstance());
        // API 24 and later need the mode flag; older versions use the one-argument form.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            contentView.setText(Html.fromHtml(content, Html.FROM_HTML_MODE_COMPACT));
        } else {
            contentView.setText(Html.fromHtml(content));
        }
    }

    @Override
    public final void dismiss() {
        super.dismiss();
        // Runs after every dismiss call, even when BaseDialog skipped closing the window for a
        // finishing activity, so the listener must be non-null.
        closeListener.onClose();
    }

    public interface OnCloseListener {
        void onClose();
    }
}
