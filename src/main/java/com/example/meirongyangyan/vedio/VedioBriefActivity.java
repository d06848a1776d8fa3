/*
 * Screen that shows one video part: it plays the part's local mp4 if it is already downloaded, and
 * otherwise asks for storage permissions, binds DownLoadService to fetch it and shows a percentage
 * meanwhile. onCreate reads the part from the intent and builds the local path; surfaceCreated
 * calls initData, which either plays at once or starts the permission and binding path. When the
 * service reports the part complete, the activity unbinds, sizes the surface to the video and
 * starts playback. surfaceDestroyed saves the position so the next surfaceCreated resumes there,
 * and onDestroy releases the player and unbinds if still bound.
 */
package com.example.meirongyangyan.vedio;

import android.Manifest;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Environment;
import android.os.IBinder;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.example.meirongyangyan.BaseActivity;
import com.example.meirongyangyan.R;
import com.example.meirongyangyan.download.IdownLoadFile;
import com.example.meirongyangyan.entity.VedioPart;
import com.example.meirongyangyan.utils.ScreenUtil;
import com.xsj.swipelayout.library.SwipeBackLayout;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class VedioBriefActivity extends BaseActivity implements SurfaceHolder.Callback, MediaPlayer.OnCompletionListener {

    private MediaPlayer player;
    private SurfaceView sv_brife_viedio;
    private SurfaceHolder surfaceHolder;
    private TextView tv_brief_progress,tv_brief_brief,tv_brief_title;
    /**
     * Play position in milliseconds saved in surfaceDestroyed; it starts at 0 and goToPlay seeks
     * to it.
     */
    private int currVedioIndex;
    private ProgressBar pb_brief_progress;
    /**
     * Local path of the mp4, built in receiverData.
     */
    private String datasource;
    /**
     * Single-entry list holding the part from the intent; it is passed to DownLoadService, which
     * works on its own copy.
     */
    private List<IdownLoadFile> parts;
    /**
     * True from bindService until unbindService, so onDestroy unbinds a download still running.
     */
    private boolean isBound;

    private ServiceConnection downLoadConnection =new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {

            // Runs on the main thread once binding succeeds, and the service's callbacks also
            // arrive on the main thread, so they update views directly.
            VedioPart part= (VedioPart) parts.get(0);
            DownLoadService.MyBinder myBinder= (DownLoadService.MyBinder) service;
            myBinder.startDownLoad(parts,part.getVedio_id(), new DownLoadService.onFileIsLoaded() {
                @Override
                public void onFileIsLoaded(int progress, int isCompleted, Object data) {
                    // isCompleted counts parts taken and this list has one, so 1 means the whole
                    // part is done; percentages alone never start playback.
                    if(isCompleted==1){
                        unbindService(downLoadConnection);
                        // Cleared so onDestroy does not unbind a second time.
                        isBound=false;
                        cancelProgressView();
                        setSurfaceSize();
                        goToPlay();
                    }
                }

                @Override
                public void onPartFileIsLoaded(int progress, int isCompleted, Object data) {
                    tv_brief_progress.setText(String.valueOf(progress).concat("%"));
                    pb_brief_progress.setProgress(progress);
                }
            });
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {

        }
    };

    private void cancelProgressView() {
        tv_brief_progress.setVisibility(View.GONE);
        pb_brief_progress.setVisibility(View.GONE);
    }

    private void setSurfaceSize() {
        VedioUtil vedioUtil=new VedioUtil(datasource);
        int vedioWidth=vedioUtil.getWidth();
        int vedioHeigth=vedioUtil.getHeight();
        // The height keeps the video's aspect at full screen width: on a 1080-pixel-wide screen a
        // 1280x720 video gets 1080*720/1280 = 607 pixels. A width of 0 would divide by zero.
        sv_brife_viedio.setLayoutParams(new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, ScreenUtil.getScreenWidth(VedioBriefActivity.this)*vedioHeigth/vedioWidth));
    }

    private void goToPlay() {
        try{
            if(player==null){
                player=new MediaPlayer();
            }
            player.setOnCompletionListener(this);
            // The player is reused when the surface is re-created, and reset returns it to the
            // idle state so setDataSource can be called again.
            player.reset();
            player.setLooping(true);
            player.setDisplay(surfaceHolder);
            player.setAudioStreamType(AudioManager.STREAM_MUSIC);
            player.setDataSource(datasource);
            // prepare blocks the main thread until the file is ready; any failure in this block is
            // only printed and leaves the surface empty.
            player.prepare();
            // Resumes where surfaceDestroyed left off, or at 0 on first play.
            player.seekTo(currVedioIndex);
            player.start();
        }catch(Exception e){
            e.printStackTrace();
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_vedio_brief);
        //滑动返回
        SwipeBackLayout  layout_swippback = (SwipeBackLayout) View.inflate(this, R.layout.base, null);
        layout_swippback.attachToActivity(this);

        receiverData();
        initView();

    }



    private void initData() {
        // An existing file plays straight away, without asking for permissions or binding the
        // service.
        if(new File(datasource).exists()){
            setSurfaceSize();
            cancelProgressView();
            goToPlay(); }else{
            requestPowrOfWrite();
        }
        tv_brief_brief.setText(((VedioPart)parts.get(0)).getBrief());
    }

    private void requestPowrOfWrite() {
        if (ContextCompat.checkSelfPermission(VedioBriefActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED&&ContextCompat.checkSelfPermission(VedioBriefActivity.this,
                Manifest.permission.READ_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED ) {
            Intent startIntent = new Intent(this, DownLoadService.class);
            // bindService returns false when it cannot bind, and isBound then stays false so
            // onDestroy skips unbinding.
            isBound=bindService(startIntent, downLoadConnection, Service.BIND_AUTO_CREATE);
        } else {
            // Request code 0 is the one onRequestPermissionsResult checks for.
            ActivityCompat.requestPermissions(VedioBriefActivity.this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE,Manifest.permission.READ_EXTERNAL_STORAGE},
                    0);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode ==0  ) {

            // Indexes follow the request order: WRITE first, then READ. After a denial it asks again
            // only while the system may still ask (not "don't ask again"); a cancelled, empty
            // result stops here.
            if (grantResults.length > 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED&& grantResults[1] == PackageManager.PERMISSION_GRANTED) {
                Intent startIntent = new Intent(this, DownLoadService.class);
                isBound=bindService(startIntent, downLoadConnection, Service.BIND_AUTO_CREATE);
            } else if (grantResults.length > 1 && ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                requestPowrOfWrite();
            }
        }
    }

    private void receiverData() {
        VedioPart vedioPart= (VedioPart) getIntent().getSerializableExtra("vedio_part");
        // The part's voices list is emptied in place before the part is handed to the service.
        if(vedioPart.getVoices()!=null&&vedioPart.getVoices().size()>0){
            vedioPart.getVoices().clear();
        }
        parts=new ArrayList<>();
        parts.add(vedioPart);
        // Built like the file name in DownLoadService's goToDownLoad, Downloads/Life++ then "v",
        // the id, "v" and the hash of this part's getFileUrl, but always with the .mp4 extension.
        datasource=Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
                .getAbsolutePath()+ File.separator+"Life++".concat(File.separator)
                .concat("v")
                .concat(String.valueOf(vedioPart.getVedio_id()))
                .concat("v")
                .concat(String.valueOf(vedioPart.getFileUrl().hashCode()))
                .concat(".mp4");
    }

    private void initView() {
        sv_brife_viedio=(SurfaceView) findViewById(R.id.sv_brife_viedio);
        //强制顶层视图
        sv_brife_viedio.setZOrderOnTop(true);
        // Until the real size is known the height assumes 16:9, so a 1080-pixel-wide screen gets
        // 1080*1080/1920 = 607.
        sv_brife_viedio.setLayoutParams(new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, ScreenUtil.getScreenWidth(VedioBriefActivity.this)*1080/1920));
        surfaceHolder=sv_brife_viedio.getHolder();
        // The callback makes surfaceCreated, and so initData, run only once the surface exists, so
        // playback never starts without a display.
        surfaceHolder.addCallback(this);
        tv_brief_progress=(TextView)findViewById(R.id.tv_brief_progress);
        pb_brief_progress=(ProgressBar)findViewById(R.id.pb_brief_progress);
        tv_brief_brief=(TextView)findViewById(R.id.tv_brief_brief);
        tv_brief_title=(TextView)findViewById(R.id.tv_brief_title);
        tv_brief_title.setText(((VedioPart)parts.get(0)).getTitle());
    }
    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // Runs again each time the surface is re-created, so the file check and playback restart
        // then.
        initData();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // A paused or unstarted player is left as it is, and its position is not saved.
        if(player!=null&&player.isPlaying())
        {
            // The position is saved before the surface goes away so goToPlay can seek back to it;
            // it is read before stop, which may reset it.
            currVedioIndex=player.getCurrentPosition();
            player.stop();}
    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
        releasePlayer(player);
        if(isBound){unbindService(downLoadConnection);}

    }


    private void releasePlayer(MediaPlayer player) {
        if(player!=null){
            if(player.isPlaying()){player.stop();}
            //资源回收
            player.release();
        }
    }

    @Override
    public void onCompletion(MediaPlayer mp) {

    }
}
