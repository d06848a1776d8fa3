/*
 * Keeps at most one PopupWindow in a static slot. getInstance dismisses the current window and
 * builds a replacement from the given content view. The static show and dismiss methods act on
 * whichever window was built last, so getInstance must run before showPoupWinow.
 */
package com.example.meirongyangyan.utils;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

/**
 * 同一时间只有一个弹出窗
 */
public class PoupWindowUtil {
    private static PoupWindowUtil instance;
    private PopupWindow popupWindow;

    private PoupWindowUtil(View content, Drawable bg, int animStyle, boolean focusable, boolean outsideTouchable,
                           int width, int height) {
        // 同一个内容view会被反复使用，先从上一个窗口中取下
        if (content.getParent() instanceof ViewGroup) {
            ((ViewGroup) content.getParent()).removeView(content);
        }
        popupWindow = new PopupWindow(content, width, height, focusable);
        popupWindow.setBackgroundDrawable(bg);
        popupWindow.setAnimationStyle(animStyle);
        popupWindow.setOutsideTouchable(outsideTouchable);
    }

    public static PoupWindowUtil getInstance(View content, Drawable bg, int animStyle, boolean focusable,
                                             boolean outsideTouchable, int width, int height) {
        // The old window is dismissed before the slot is overwritten, so it does not stay on
        // screen with no reference left to close it.
        dismiss();
        instance = new PoupWindowUtil(content, bg, animStyle, focusable, outsideTouchable, width, height);
        return instance;
    }

    public static void showPoupWinow(View anchor, int gravity, int x, int y) {
        instance.popupWindow.showAtLocation(anchor, gravity, x, y);
    }

    public static void dismiss() {
        if (instance != null && instance.popupWindow.isShowing()) {
            instance.popupWindow.dismiss();
        }
    }
}
