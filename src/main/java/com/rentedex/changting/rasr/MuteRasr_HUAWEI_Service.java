package com.rentedex.changting.rasr;

import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.AudioPlaybackCaptureConfiguration;
import android.media.AudioRecord;
import android.media.projection.MediaProjection;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Base64;

import com.rentedex.changting.common.EsdLog;
import com.rentedex.changting.common.Util;
import com.rentedex.changting.service.AudioChatWebSocketClient;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URISyntaxException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.java_websocket.WebSocket;

/**
 * Captures media playback through a MediaProjection and streams it as base64 JSON messages over a
 * websocket; one shared instance.
 */
public class MuteRasr_HUAWEI_Service {
	private static final String TAG = "MuteRasr_HUAWEI_Service";
	private static MuteRasr_HUAWEI_Service rasrService = null;
	private  String saveFileName;
    private String saveFilePath;
	private volatile boolean mIsRecording = false;
	private ExecutorService mExecutorService;
	private Handler mHandler = new Handler(Looper.getMainLooper());
	private File mAudioRecordFile;
	private FileOutputStream mFileOutputStream;
	private long startRecorderTime,stopRecorderTime;
	private Handler handler = null;
	private AudioChatWebSocketClient webSocketClient = null;
	private String rasrTextResult;
	private static final int BUFFER_SIZE = 2148;
	private byte[]  mBuffer = new byte[BUFFER_SIZE];
	
	/**
	 * Creates the shared instance lazily, locking only on first creation.
	 */
	public static MuteRasr_HUAWEI_Service getInstance() {
        if (rasrService == null) {
        	synchronized (MuteRasr_HUAWEI_Service.class) {
        		if (rasrService == null) {
        			rasrService = new MuteRasr_HUAWEI_Service();
        		}
			}
        }
        return rasrService;
    }
	
	public void setRasrTextResult(String result) {
		this.rasrTextResult = result;
	}
	
	 	
	public void startRecorder(Handler handler, String filePath, String fileName, final String businessType, 
			final boolean append, MediaProjection mediaProjection) {
		this.saveFileName = fileName;
	    this.saveFilePath = filePath;
		// Each start gets a fresh single-thread executor, so the blocking capture loop runs there,
		// not on the caller's thread.
		mExecutorService = Executors.newSingleThreadExecutor();
        this.handler = handler;
        // Set before submitting so the loop's first check passes.
        mIsRecording = true;
        mExecutorService.submit(new Runnable() {
            @Override
            public void run() {
                if (!dostart(businessType, append, mediaProjection, "")) {
                	recorderFail();
                }
            }
        });
	}

	public void stopRecorderNotSaveFiles(String businessType) {
		 // Clearing the flag ends the capture loop after its current read.
		 mIsRecording = false;
		 if (!doStop()) {
			 recorderFail();
		 }
		//发送websocket请求，停止一路ASR。
		if (webSocketClient.isOpen()) {
			webSocketClient.send("{\"type\":\"command\",\"data\":\"rasrEnd\",\"businessType\":\"" + businessType +"\"}");
			webSocketClient.close();
		}
	}
	
	private boolean dostart(String businessType, boolean append, MediaProjection mediaProjection, String batchId) {
	    // Blocks until the socket is open or closed, so rasrStart goes out before any audio buffer.
	    openWsConnect(businessType, batchId);
	    if (!webSocketClient.isOpen()) {   //连不上则不采集,报告失败
	    	return false;
	    }
        AudioPlaybackCaptureConfiguration.Builder captureConfigBuilder= new AudioPlaybackCaptureConfiguration.Builder(mediaProjection);
        captureConfigBuilder.addMatchingUsage(AudioAttributes.USAGE_MEDIA);
        AudioPlaybackCaptureConfiguration captureConfig = captureConfigBuilder.build();
        // 16 kHz, 16-bit mono is 32000 bytes per second, so each 2148-byte read holds about 67 ms
        // of audio.
        AudioFormat audioFormat = new AudioFormat.Builder()
                .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                .setSampleRate(16000)
                .setChannelMask(AudioFormat.CHANNEL_IN_MONO)
                .build();
        AudioRecord audioRecord = new AudioRecord.Builder()
                .setAudioPlaybackCaptureConfig(captureConfig)
                .setAudioFormat(audioFormat)
                .setBufferSizeInBytes(BUFFER_SIZE)
                .build();
       
        captureConfigBuilder.build();
        audioRecord.startRecording();
        try {
        	startRecorderTime = System.currentTimeMillis();
        	mAudioRecordFile = new File(saveFilePath + saveFileName + ".pcm");
            if (!mAudioRecordFile.getParentFile().exists()) {
                mAudioRecordFile.getParentFile().mkdirs();
            }
            // Without append the file is recreated empty; with append, the stream opened below
            // keeps the existing content.
            if (!append) {
                if (mAudioRecordFile.exists()) {
                    mAudioRecordFile.delete();
                }
                    mAudioRecordFile.createNewFile();
            }
            mFileOutputStream = new FileOutputStream(mAudioRecordFile, true);
            
            while (mIsRecording) {
            	int result = audioRecord.read(mBuffer, 0, BUFFER_SIZE);
            	// A zero or negative result stops the loop and returns false, which startRecorder
            	// reports as a failure.
            	if (result <= 0)
            	{
            		mIsRecording = false;
            		return false;
            	}
            	//对mBuffer进行base64编码发送。
            	String encoded = Base64.encodeToString(mBuffer, 0, result, Base64.NO_WRAP);   //只发本次读到的字节,不换行
                // Chunks read while the socket is closed are dropped; send errors are logged and
                // capture continues.
                if (webSocketClient.isOpen()) {
                	try {
                		webSocketClient.send("{\"type\":\"buffer\",\"data\":\"" + encoded +"\"}");
					} catch (Exception e) {
						e.printStackTrace();
					}
                	
                }
                
            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            audioRecord.stop();
            audioRecord.release();
        }
        return false;
	}
	
	private boolean recorderFail() {
	    //录音失败
	    mHandler.post(new Runnable() {
	        @Override
	        public void run() {
	        	Bundle bundle = new Bundle();
                bundle.putString("result", "录取失败，请重新录入");
                Message msg = new Message();
                msg.what = 0;
                msg.setData(bundle);
                handler.sendMessage(msg);

	            mIsRecording = false;
	        }
	    });
	    return false;
	}
	
	private boolean doStop()
	{
		//录音完成
        mIsRecording = false;
        stopRecorderTime = System.currentTimeMillis();
        // The cast applies before dividing, so 3999 ms gives 3 seconds and counts as failure;
        // success needs at least 4000 ms.
        final int seconds = (int) (stopRecorderTime - startRecorderTime) / 1000;
        if (seconds > 3)
        {
        	mHandler.post(new Runnable() {
	            @Override
	            public void run() {
	            	String message = "录音成功：" + seconds + "秒";
	                
	                Bundle bundle = new Bundle();
	                bundle.putString("result", message);
	                Message msg = new Message();
	                msg.what = 0;
	                msg.setData(bundle);
	                handler.sendMessage(msg);
	            }
	        });
	        return true;
        }
        
        recorderFail();	
        return false;
	}
	
	public void onDestroy() {
        mIsRecording = false;   //采集循环只看这个标志
        if (mExecutorService != null) {
            // Interrupts the worker thread running the capture loop.
            mExecutorService.shutdownNow();
        }
    }
	
	private void openWsConnect(String businessType, String batchId) {
		try {
			// connectBlocking waits for the handshake or the close: the loop alone may never see OPEN (readystate is not volatile).
			webSocketClient = new AudioChatWebSocketClient(Util.websocketServerUrl, handler);
			if (!webSocketClient.connectBlocking()) {   //连不上(已关闭)则不发rasrStart
				return;
			}
			
			// 等待连接建立后再发送开始命令
			while (true) {
				if (webSocketClient.getReadyState().equals(WebSocket.READYSTATE.OPEN)) {
					 EsdLog.i(TAG, "建立websocket连接");
					 //发送命令
					 webSocketClient.send("{\"type\":\"command\",\"data\":\"rasrStart\",\"businessType\":\"" + businessType +"\",\"username\":\""+  Util.loginedUsername + "\",\"batchId\":\"" +batchId +"\"}");
					 break;
				}
			}
		} catch (URISyntaxException | InterruptedException e) {
			e.printStackTrace();
		}	
	}
}
