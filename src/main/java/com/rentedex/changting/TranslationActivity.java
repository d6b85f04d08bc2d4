/*
 * Shows a sign-language service screen that has a video player and a switch for starting or
 * stopping MainWorkService. The server request posts a subtype with type "2". A successful reply
 * reaches mHandler as message 1, which joins Util.baseServerUrl and "src" into the video URL,
 * starts a worker thread to grab a first frame, and sets up the player. The worker stores the
 * bitmap in firstFrame and then sends message 0, so the image view is only touched on the UI
 * thread. The switch keeps Util.incomingServiceIsOn and MainActivity2.isCanStartWorkService in
 * step with the service.
 */
package com.rentedex.changting;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.view.View;
import android.widget.ImageView;
import android.widget.MediaController;
import android.widget.Switch;
import android.widget.Toast;
import android.widget.VideoView;

import com.rentedex.changting.common.CommonOkHttpUtils;
import com.rentedex.changting.common.EsdLog;
import com.rentedex.changting.common.OkHttpListener;
import com.rentedex.changting.common.Util;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class TranslationActivity extends TitleActivity {
    private static final String TAG = "TranslationActivity";
    private Context context;
    private VideoView videoView;
    private ImageView ivFirstFrame;
    private Bitmap firstFrame;
    /**
     * A Handler built without a Looper argument binds to the thread that creates the activity,
     * which is the main thread. This lets both the network callback and the frame thread hand
     * their view changes back to it. Message 1 carries a Bundle holding "src", and message 0 means
     * firstFrame is ready.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if(msg.what == 1) {
                Bundle data = msg.getData();
                String src = data.getString("src");
                String videoPath = Util.baseServerUrl + src;
                // Frame extraction runs on its own thread, so the still image may appear after the
                // player has already been configured.
                setFirstFrameDrawable(videoPath);
                videoPlay(videoPath);
            }else if(msg.what == 0) {
                // The worker thread assigns firstFrame before it sends 0, so this line sees the
                // new bitmap. If extraction failed, no 0 is sent and the view keeps its earlier
                // image.
                ivFirstFrame.setImageBitmap(firstFrame);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle("手语服务");
        setContentView(R.layout.activity_translation);

        context = this;

        ivFirstFrame = (ImageView)findViewById(R.id.translation_iv_first_frame);
        videoView = (VideoView)findViewById(R.id.translation_videoView);

        // Until videoPlay replaces this listener, tapping the image opens the study video list for
        // subtype "7" instead of playing anything.
        ivFirstFrame.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //打开学习视频列表
                Intent intent = new Intent(context,StudyVideoActivity.class);
                intent.putExtra("subtype","7");
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            }
        });

        //获取开关按钮
        Switch switchBtn = (Switch)findViewById(R.id.translation_switch_btn);
        //获取全局是否开启来电服务标志量，看是否需要赋值给开关按钮
        if(Util.incomingServiceIsOn){
            switchBtn.setChecked(true);
        }
        //监听开关按钮
        switchBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A Switch toggles before its click listener runs, so isChecked() here is the
                // state the user just chose.
                if(switchBtn.isChecked()){
                    //按钮状态为真，开始服务
                    EsdLog.i(TAG, "onClick: "+ switchBtn.isChecked());

                    //检查悬浮框权限，如果没有，则跳转到权限设置页
                    if(!Settings.canDrawOverlays(context)){
                        Util.makeText(context,"请开启“悬浮框”权限",Toast.LENGTH_LONG);
                        switchBtn.setChecked(false);//授权后需再次打开
                        startActivityForResult(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + context.getPackageName())), 0);
                    }else{
                        EsdLog.i(TAG, "onClick: 开启服务");
                        MainActivity2.isCanStartWorkService = true;
                        startService(new Intent(context, MainWorkService.class));
                        Util.incomingServiceIsOn = true;
                    }
                }else{
                    //按钮状态为假，结束服务
                    EsdLog.i(TAG, "onClick: "+ switchBtn.isChecked());
                    EsdLog.i(TAG, "onClick: 关闭服务");
                    // The off path clears both flags and stops the service whether or not it was
                    // running.
                    MainActivity2.isCanStartWorkService = false;
                    Intent stopIntent = new Intent(context, MainWorkService.class);
                    stopService(stopIntent);
                    Util.incomingServiceIsOn = false;
                }
            }
        });
    }




    /**
     * MediaMetadataRetriever reads from the remote URL, which can block, so the frame is fetched
     * off the main thread. The empty HashMap selects the setDataSource overload that takes request
     * headers. getFrameAtTime() with no time picks a representative frame.
     */
    private void setFirstFrameDrawable(final String videoPath) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                MediaMetadataRetriever media = new MediaMetadataRetriever();
                try {
                    media.setDataSource(videoPath, new HashMap<String, String>());
                    firstFrame = media.getFrameAtTime();
                } catch (RuntimeException e) {//视频地址无法读取
                    e.printStackTrace();
                    return;
                }
                mHandler.sendEmptyMessage(0);
            }

        }).start();
    }
    /**
     * Prepares playback without starting it. The image's listener is replaced, so the first tap
     * starts the video and hides the image, and later taps on the video toggle pause and play.
     */
    private void videoPlay(String path) {
        videoView.setVideoURI(Uri.parse(path));
        MediaController mediaController = new MediaController(this);
        mediaController.setMediaPlayer(videoView);
        videoView.setMediaController(mediaController);
        ivFirstFrame.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!videoView.isPlaying()) {
                    videoView.start();
                    ivFirstFrame.setVisibility(View.GONE);
                }
            }
        });
        videoView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (videoView.isPlaying()) {
                    videoView.pause();
                } else {
                    videoView.start();
                }
            }
        });
    }

    //根据类型，查找视频
    private void requestTutorialVideoBySubtype(String subtype) {
        // Registers the callback before posting the form, so whatever reply arrives is handled by
        // this listener.
        CommonOkHttpUtils commonOkHttpUtils = new CommonOkHttpUtils();
        commonOkHttpUtils.registerListener(new OkHttpListener() {
            @Override
            public void onResponse(Response response) {
                try {
                    JSONObject result = new JSONObject(response.body().string());
                    // isSuccess is compared as text, so a JSON boolean true and the string "true"
                    // both pass. For example, {"isSuccess":true,"src":"/a.mp4",...} becomes
                    // message 1 with src "/a.mp4", which is then played from Util.baseServerUrl +
                    // "/a.mp4".
                    if(result.get("isSuccess").toString().equalsIgnoreCase("true")){
                        Bundle bundle = new Bundle();
                        // The handler reads only "src"; videoId and fileName just travel along in
                        // the Bundle.
                        bundle.putString("videoId",result.get("videoId").toString());
                        bundle.putString("fileName",result.get("fileName").toString());
                        bundle.putString("src",result.get("src").toString());
                        Message message = new Message();
                        message.what = 1;
                        //带给handler处理界面
                        message.setData(bundle);
                        mHandler.sendMessage(message);
                    }else{
                        Util.showMessage("","视频读取失败!","toast",context);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    Util.showMessage("","视频读取失败,请稍后重试!","toast",context);
                } catch (IOException e) {
                    e.printStackTrace();
                    Util.showMessage("","视频读取失败,请稍后重试!","toast",context);
                }
            }

            @Override
            public void onFailure() {
                // Reached when the request itself fails, before any body exists to parse.
                Util.showMessage("","服务器连接失败请稍后重试!","toast",context);
            }
        });
        Map<String, String> postParam = new HashMap<>();
        postParam.put("subtype",subtype);
        postParam.put("type","2");
        commonOkHttpUtils.postFormAsynsRequest("/front/videos/requestVideoByTypeAndSubtypeCreateTimeDesc", postParam);

    }


}
