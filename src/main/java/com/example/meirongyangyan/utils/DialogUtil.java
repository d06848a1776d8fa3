/*
 * Builds and immediately shows two kinds of dialog. One is a code-built loading box with a spinner
 * and message; the other is inflated from a layout whose views the caller can fill through a
 * callback before it appears. dilogDismiss closes either kind only while it is showing, so it may
 * be called with null or an already closed dialog.
 */
package com.example.meirongyangyan.utils;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * 加载框与自定义布局弹窗，返回时已显示
 */
public class DialogUtil {

    public interface OnDialogCreateLisitener {
        void onCreat(View dialogView);
    }

    public static Dialog createLoadingDialog(Context context, String msg) {
        // One 16dp padding is converted once and reused for the box edges and the gap before the
        // text.
        int pad = DensityUtil.dip2px(context, 16);
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.HORIZONTAL);
        layout.setGravity(Gravity.CENTER_VERTICAL);
        layout.setPadding(pad, pad, pad, pad);
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(Color.WHITE);
        bg.setCornerRadius(DensityUtil.dip2px(context, 8));
        layout.setBackground(bg);
        layout.addView(new ProgressBar(context), new LinearLayout.LayoutParams(
                DensityUtil.dip2px(context, 36), DensityUtil.dip2px(context, 36)));
        TextView tv = new TextView(context);
        tv.setText(msg);
        tv.setTextColor(Color.DKGRAY);
        tv.setPadding(pad, 0, 0, 0);
        layout.addView(tv);

        Dialog dialog = new Dialog(context);
        // Must come before setContentView, because requesting a window feature after content is
        // set throws.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(layout);
        // The transparent window background lets the rounded white GradientDrawable show as the
        // visible shape instead of the default dialog frame.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // Outside taps do not close the loader, but the back key still can, because cancelable
        // stays at its default.
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
        return dialog;
    }

    /**
     * 由布局创建并显示弹窗
     * @param cancelable 返回键可关闭
     * @param cancelOnTouchOutside 点击外部可关闭（为true时返回键也可关闭）
     */
    public static Dialog createDialog(Activity activity, int layoutId, int style, Object ref, boolean cancelable,
                                      boolean cancelOnTouchOutside, OnDialogCreateLisitener lisitener) {
        Dialog dialog = new Dialog(activity, style);
        View view = LayoutInflater.from(activity).inflate(layoutId, null);
        dialog.setContentView(view);
        dialog.setCancelable(cancelable);
        dialog.setCanceledOnTouchOutside(cancelOnTouchOutside);
        // Runs before show(), so the callback can find and fill views in the inflated layout
        // before it is displayed.
        if (lisitener != null) {
            lisitener.onCreat(view);
        }
        dialog.show();
        return dialog;
    }

    public static void dilogDismiss(Dialog dialog) {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }
}
