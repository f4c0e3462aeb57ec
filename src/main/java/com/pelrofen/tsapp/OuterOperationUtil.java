/*
 * Hook that the host app implements and installs with CamCardUtil.setOuterUtil. CamCardUtil sends
 * log calls here at priority 1 for debug and 2 otherwise. It also sends loadBitmap here.
 */
package com.pelrofen.tsapp;

import android.content.Context;
import android.graphics.Bitmap;

public abstract class OuterOperationUtil {
    /**
     * 添加日志
     *
     * @param priority
     * @param tag
     * @param content
     * @param tr
     */
    public abstract void log(int priority, String tag, String content, Throwable tr);

    /**
     * 更新默认的名片
     *
     * @param context
     * @param card_id
     * @param imagePath2
     */
    public abstract void setDefaultCard(Context context, long card_id, String imagePath2);

    public abstract String getThumbnailDir();

    public abstract boolean isSyncSuspended();

    /**
     * CamCardUtil.loadBitmap passes its isMycard flag as the fourth argument.
     */
    public abstract Bitmap loadBitmap(String path, int degree, String editState, boolean isUsingJni);

    public abstract void reset();

    public abstract String getImageDir();

    public abstract String getAppDir();

    public abstract String getCachedPath(String path, boolean isMycard);

    public abstract String resolvePath(String path);
}
