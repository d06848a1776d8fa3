/*
 * Shows a two-button confirm dialog and reports only the positive choice, as a Handler message.
 * Cancelling just closes the dialog and sends nothing.
 */
package com.example.meirongyangyan.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Handler;

/**
 * 确定/取消对话框，确定时向handler发送what为-100的消息
 */
public class AlertDialogUtil {
    public static final int CONFIRM = -100;

    public static void showDialog(Activity activity, String title, String msg, final Handler handler) {
        new AlertDialog.Builder(activity)
                .setTitle(title)
                .setMessage(msg)
                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // Receivers should compare msg.what with CONFIRM. The handler passed in
                        // must not be null, or pressing the confirm button throws.
                        handler.sendEmptyMessage(CONFIRM);
                    }
                })
                .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .show();
    }
}
