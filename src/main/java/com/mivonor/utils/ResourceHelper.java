package com.mivonor.utils;

import android.content.Context;

public final class ResourceHelper {
    /**
     * Resource ids are looked up by name in this context's own package; getIdentifier returns 0
     * for unknown names.
     */
    private Context context;

    //构造方法
    public ResourceHelper(Context context) {
        this.context = context;
    }

    //layout
    public  final int getLayoutId(String resType) {
        return context.getResources().getIdentifier(resType,
                "layout", context.getPackageName());
    }

    //id
    public final int getViewId(String resType) {
        return context.getResources().getIdentifier(resType,
                "id", context.getPackageName());
    }

    //drawable
    public final int getDrawableId(String resType) {

        return context.getResources().getIdentifier(resType,
                "drawable", context.getPackageName());
    }

    //style
    public final int getStyleId(String resType) {

        return context.getResources().getIdentifier(resType,
                "style", context.getPackageName());
    }

    //styleable
    public final int getStyleableId(String resType) {

        return context.getResources().getIdentifier(resType,
                "styleable",context.getPackageName());
    }

    //String
    public final int getStringId(String resType) {

        return context.getResources().getIdentifier(resType,
                "string",context.getPackageName());
    }
}
