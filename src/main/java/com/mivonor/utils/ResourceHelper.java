/*
 * Resolves resource ids by name at runtime through Resources.getIdentifier in the context's own
 * package, so callers can use layouts, views, drawables, styles and strings without compiled R
 * constants. Each getter returns 0 when no resource of that type and name exists, and callers must
 * handle that before use.
 */
package com.mivonor.utils;

import android.content.Context;

public final class ResourceHelper {
    /**
     * Kept for the helper's lifetime; every lookup uses its resources and package name.
     */
    private Context context;

    //构造方法
    public ResourceHelper(Context context) {
        this.context = context;
    }

    //layout
    public  final int getLayoutId(String name) {
        return context.getResources().getIdentifier(name,
                "layout", context.getPackageName());
    }

    //id
    public final int getViewId(String name) {
        return context.getResources().getIdentifier(name,
                "id", context.getPackageName());
    }

    //drawable
    public final int getDrawableId(String name) {

        return context.getResources().getIdentifier(name,
                "drawable", context.getPackageName());
    }

    //style
    public final int getStyleId(String name) {

        return context.getResources().getIdentifier(name,
                "style", context.getPackageName());
    }

    //styleable
    public final int getStyleableId(String name) {

        return context.getResources().getIdentifier(name,
                "styleable",context.getPackageName());
    }

    //String
    public final int getStringId(String name) {

        return context.getResources().getIdentifier(name,
                "string",context.getPackageName());
    }
}
