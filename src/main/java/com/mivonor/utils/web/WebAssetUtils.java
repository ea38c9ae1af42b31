/*
 * Reads a text file from the app's assets, drops whole-line "//" comments and joins the remaining
 * lines, returning null on any failure.
 */
package com.mivonor.utils.web;

import android.content.Context;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public final class WebAssetUtils {

    /**
     * 通过文件名，获取asset文件夹下的文件的文本内容（跳过以//开头的注释行），失败时返回null
     */
    public static String readAssetText(Context context, String fileName) {
        String result = null;
        InputStream is = null;
        try {
            try {
                is = context.getAssets().open(fileName);
                BufferedReader reader = new BufferedReader(new InputStreamReader(is));
                StringBuilder lines = new StringBuilder();
                String line;
                do {
                    line = reader.readLine();
                    // Drops lines whose first non-blank characters are "//", such as "  // note".
                    // A line like "a = 1; // note" is kept whole. Kept lines are appended without
                    // line breaks, so the result is a single line.
                    if (line != null && !line.matches("^\\s*\\/\\/.*"))
                        lines.append(line);
                } while (line != null);
                reader.close();
                is.close();
                result = lines.toString();
            } catch (Exception ioException) {
                ioException.printStackTrace();
            }
        } finally {
            // Closes the stream when an exception skipped the close calls above. Errors from
            // closing are ignored.
            try {
                if (is != null)
                    is.close();
            } catch (IOException ignored) {

            }
        }
        return result;
    }
}
