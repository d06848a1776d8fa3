/*
 * Turns the push broadcast into local reminder notifications. On the push action it checks saved
 * reminders against the current day and minute, and an intent of type 2 also shows the
 * notification it carries. Reminders are one preference string, with entries split by ^ and fields
 * by |. Kind 0 fires daily when its time equals HH:mm, and kind 1 fires weekly when its time
 * equals d:HH:mm, with d running from 1 for Monday to 7 for Sunday. Each match calls sendNotify1,
 * which posts a notification under the reminder's id.
 */
package com.example.meirongyangyan.keepalive;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.util.Log;

import com.example.meirongyangyan.AllPlanActivity;
import com.example.meirongyangyan.R;
import com.example.meirongyangyan.application.LifeApplication;
import com.example.meirongyangyan.utils.SharePrefrenceUtil;

import java.util.Calendar;

public class PushReceiver extends BroadcastReceiver {
    public static final String PushAction = "cn.push.PushAction";
    @Override
    public void onReceive(Context context, Intent intent) {
        // The boot and unlock actions that LocalService also registers reach this method but are
        // ignored.
        if (intent.getAction().equals(PushAction)) {
            pushNotify(context);
            // An intent of type 2 carries its own id and content, and it is shown in addition to
            // any stored reminder that matches this minute.
            if (intent.getIntExtra("type",0)==2){
                sendNotify1(intent.getIntExtra("id",0),intent.getStringExtra("content"),context);
            }

        }
    }

    public static void pushNotify(Context ctx) {
        String con= String.valueOf(SharePrefrenceUtil.getParam(LifeApplication.mInstance.getApplicationContext(), "remondtime_key",""));
        Log.e("接收器时间",con);
        if (!TextUtils.isEmpty(con)) {
            // ^ is escaped because it is a regex anchor.
            String[] temp = con.split("\\^");
            if (temp.length>0){
                //当前星期
                int week= Calendar.getInstance().get(Calendar.DAY_OF_WEEK);
                //小时
                int hour=Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
                String strHour;
                // Pads to two digits, so 9:05 becomes "09:05" and matches the stored HH:mm form.
                if (hour <= 9) {
                    strHour = "0" + hour;
                } else {
                    strHour = hour + "";
                }
                //分钟
                int mimute=Calendar.getInstance().get(Calendar.MINUTE);
                String strMimute;
                if (mimute <= 9) {
                    strMimute = "0" + mimute;
                } else {
                    strMimute = mimute + "";
                }
                // 每条格式：id|类型(0每天,1每周)|时间|内容，条目之间以^分隔

                for (int i=0;i<temp.length;i++){
                    // Each entry needs four fields, and | is escaped because it means alternation.
                    // A non-numeric id or kind, or fewer than four fields, throws and skips the
                    // remaining entries.
                    String[] pushStr=temp[i].split("\\|");
                    int id=Integer.parseInt(pushStr[0]);
                    //陪伴的固定的type
                    int type=Integer.parseInt(pushStr[1]);
                    String time=pushStr[2];
                    String content=pushStr[3];
                    switch (type){
                        // The match is an exact string compare, so a reminder fires only if the
                        // receiver runs during that minute. Two runs in the same minute post the
                        // same id twice, and the second replaces the first.
                        case 0:
                            String t=strHour+":"+strMimute;
                            if (time.equals(t)){
                                Object weekclose = SharePrefrenceUtil.getParam(ctx, "weekclose", 1);
                                // A stored "2" suppresses daily reminders on Sunday (1) and
                                // Saturday (7). If nothing is stored the default is 1, so they
                                // fire every day. The break leaves only the inner switch, so later
                                // entries are still checked.
                                if ("2".equals(weekclose+"")&&(week==1||week==7)){
                                    break;
                                }
                                sendNotify1(id,content,ctx);
                            }
                            break;
                        case 1:
                            int tempWeek=0;
                            // Calendar counts Sunday as 1 through Saturday as 7; this maps that to
                            // Monday as 1 through Sunday as 7. For example, Wednesday is 4, which
                            // becomes 3, so an entry of "3:08:30" fires on Wednesdays at 08:30.
                            switch (week){
                                case 1:
                                     tempWeek=7;
                                    break;
                                case 2:
                                     tempWeek=1;
                                    break;
                                case 3:
                                    tempWeek=2;
                                    break;
                                case 4:
                                    tempWeek=3;
                                    break;
                                case 5:
                                    tempWeek=4;
                                    break;
                                case 6:
                                    tempWeek=5;
                                    break;
                                case 7:
                                    tempWeek=6;
                                    break;
                                default:
                                    break;
                            }
                            // The day is a single unpadded digit, so a stored weekly time looks
                            // like "5:21:00".
                            String t2=tempWeek+":"+strHour+":"+strMimute;
                            if (time.equals(t2)){
                                sendNotify1(id,content,ctx);
                            }
                            break;
                    }

                }
            }
        }
    }



    public static void sendNotify1(int id, String body, Context ctx) {

        NotificationCompat.Builder builder = new NotificationCompat.Builder(ctx);
        builder.setTicker("Life加加");
        builder.setContentTitle("Life加加");
        // An empty or null body falls back to a fixed built-in reminder about sitting too long.
        builder.setContentText(TextUtils.isEmpty(body) ? "久坐危害健康，别总坐着，起来活动一下，做几个小运动" : body);
        builder.setAutoCancel(true);
        builder.setSmallIcon(R.mipmap.logo);
        builder.setLargeIcon(BitmapFactory.decodeResource(ctx.getResources(),R.mipmap.logo));

        Intent intent = new Intent(ctx, AllPlanActivity.class);
        // Request code 1 with flags 0 means every notification shares one PendingIntent, which
        // opens AllPlanActivity.
        PendingIntent pIntent = PendingIntent.getActivity(ctx, 1, intent, 0);
        builder.setContentIntent(pIntent);
        // The sound is read from a raw resource through an android.resource URI built from the
        // package name.
        builder.setSound(Uri.parse("android.resource://" + ctx.getPackageName() + "/" + R.raw.wake));

        Notification notification = builder.build();

        NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        // Posting under an id that is already showing replaces that notification, so each reminder
        // id has at most one visible.
        nm.notify(id, notification);
    }
}
