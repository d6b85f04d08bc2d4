/*
 * Records 16 kHz mono 16-bit microphone audio on one background thread, sends each chunk read as
 * Base64 JSON over a WebSocket, and appends the raw PCM to a .pcm file. startRecorder stores the
 * file path, name and handler, sets the recording flag and submits dostart. The stop methods clear
 * the flag, wait in doStop up to a second for that thread, and report success or failure to the
 * handler through a main-thread Handler. stopRecorder also writes a WAV copy with a 44-byte header
 * and a .txt file holding the last text given to setRasrTextResult, then sends rasrEnd and closes
 * the socket. The sign-language path reuses the connection held by IncomingWebSocketClientUtill
 * instead of opening its own.
 */
package com.rentedex.changting.service;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Base64;

import com.rentedex.changting.common.EsdLog;
import com.rentedex.changting.common.Util;
import com.rentedex.changting.view.WaveView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URISyntaxException;
import java.util.Arrays;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.java_websocket.WebSocket;

import tech.oom.idealrecorder.utils.BytesTransUtil;

/**
 * rasrService
 */
public class IncomingRasrService {
    private static final String TAG = "IncomingRasrService";
    /**
     * Bytes asked for per read: 4096 bytes of 16-bit mono is 2048 samples, which is 128 ms at
     * 16000 Hz.
     */
    private static final int BUFFER_SIZE = 1024 * 4;
    private String rasrTextResult;
    private String saveFileName, saveFilePath;
    /**
     * Volatile because the loop on the executor thread reads it while the stop methods clear it
     * from another thread.
     */
    private volatile boolean mIsRecording = false;
    /**
     * Bound to the main looper, so success and failure messages are built on the main thread
     * before they go to handler.
     */
    private Handler mHandler;
    private File mAudioRecordFile;
    private AudioRecord mAudioRecord;
    private FileOutputStream mFileOutputStream;
    private ExecutorService mExecutorService;
    private long startRecorderTime;
    private long stopRecorderTime;
    private byte[] mBuffer = new byte[BUFFER_SIZE];
    /**
     * Created lazily by getInstance; the public constructor can still make other instances, which
     * do not share this one.
     */
    private static IncomingRasrService rasrService;
    private IncomingWebSocketClient webSocketClient = null;
    /**
     * Static, so a view set through any instance is shared by all instances.
     */
    private static WaveView waveView;
    /**
     * Handler from startRecorder; it gets the recording results and, for sockets opened by
     * openWsConnect, the server's messages too.
     */
    private Handler handler = null;

    /**
     * new instance
     *
     */
    public static IncomingRasrService getInstance() {
        // Double-checked: the outer test skips the lock once the instance exists, and the inner
        // test keeps two threads from both creating it.
        if (rasrService == null) {
            synchronized (IncomingRasrService.class) {
                if (rasrService == null) {
                    rasrService = new IncomingRasrService();
                }
            }
        }
        return rasrService;
    }

    /**
     * 拿到rasr语音识别后的文字结果，存到这里来，保存录音的时候用
     */
    public void setRasrTextResult(String textResult) {
        this.rasrTextResult = textResult;
    }

    public IncomingRasrService() {
        mHandler = new Handler(Looper.getMainLooper());
    }

    public void startRecorder(final Handler inHandler, final String filePath, final String fileName, final String businessType, final boolean append) {
        this.saveFileName = fileName;
        this.saveFilePath = filePath;
        // A new executor is made on each call; doStop shuts down only the one stored last.
        mExecutorService = Executors.newSingleThreadExecutor();
        handler = inHandler;
        mIsRecording = true;
        mExecutorService.submit(new Runnable() {
            @Override
            public void run() {
                // A failure in dostart is reported through recorderFail.
                if (!dostart(businessType, append)) {
                    recorderFail();
                }
            }
        });
    }

    public void stopRecorder(String businessType) {
        // Clearing the flag first lets the recording loop leave after its current read, so the
        // wait in doStop can end.
        mIsRecording = false;

        // doStop returns false for three seconds or less, but the files below are still written.
        if (!doStop()) {
            recorderFail();
        }
        //保存wav格式的音频文件
        try {
            // Uses the same path and name as the .pcm in dostart, so the WAV holds whatever was
            // appended there.
            convertAudioFiles(saveFilePath + saveFileName + ".pcm", saveFilePath + saveFileName + ".wav");
        } catch (Exception e) {
            EsdLog.i(TAG, "保存wav失败");
            e.printStackTrace();
        }
        //保存文字文件
        try {
            File f = new File(saveFilePath + saveFileName + ".txt");
            if (!f.exists()) {
                f.createNewFile();
            }
            // Opened without append, so an earlier text file of this name is replaced; a null
            // result leaves it empty.
            FileOutputStream os = new FileOutputStream(f);
            if (rasrTextResult != null) {
                os.write(rasrTextResult.getBytes());
            }
            os.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

        // rasrEnd goes out before close, so the server gets the end command on the open socket.
        if (webSocketClient.isOpen()) {
            webSocketClient.send("{\"type\":\"command\",\"data\":\"rasrEnd\",\"businessType\":\"" + businessType + "\"}");
            webSocketClient.close();  //关掉ws连接
        }
    }


    /**
     * Same stop sequence as stopRecorder, but writes no WAV or text file.
     */
    public void stopRecorderNotSaveFiles(String businessType) {
        mIsRecording = false;

        if (!doStop()) {
            recorderFail();
        }

        if (webSocketClient.isOpen()) {
            webSocketClient.send("{\"type\":\"command\",\"data\":\"rasrEnd\",\"businessType\":\"" + businessType + "\"}");
            webSocketClient.close();
        }
    }


    /**
     * Sends rasrEnd without checking isOpen and without closing, so the shared connection from
     * IncomingWebSocketClientUtill stays open.
     */
    public void stopRecorderForSignLanguageTranslation(String businessType) {
        mIsRecording = false;

        if (!doStop()) {
            recorderFail();
        }
        webSocketClient.send("{\"type\":\"command\",\"data\":\"rasrEnd\",\"businessType\":\"" + businessType + "\"}");
    }


    /**
     * 具体开始录音
     */
    private boolean dostart(String businessType, boolean append) {
        // Return value: false when the socket cannot connect, a read returns no data or an
        // exception is thrown.
        boolean recorded = true;
        //先打开websocket连接


        if (businessType.equalsIgnoreCase("signLanguageTranslation")) {
            // Its messages go to the handler that connection was created with, not to the handler
            // from this call.
            webSocketClient = IncomingWebSocketClientUtill.getWebSocketClient();
            webSocketClient.send("{\"type\":\"command\",\"data\":\"rasrStart\",\"businessType\":\"" + businessType + "\",\"username\":\"" + Util.loginedUsername + "\"}");
        } else {
            // openWsConnect blocks this thread until the socket opens or fails.
            openWsConnect(businessType);
            if (!webSocketClient.isOpen()) {   //连不上则不录音,报告失败
                return false;
            }
        }

        try {
            startRecorderTime = System.currentTimeMillis();

            // Must match SamplesPerSec in convertAudioFiles, because the WAV header is always
            // written with 16000.
            int sampleRate = 16000;
            mAudioRecordFile = new File(saveFilePath + saveFileName + ".pcm");
            File parent = mAudioRecordFile.getParentFile();
            if (!parent.exists()) {
                parent.mkdirs();
            }
            // With append true, an existing file is kept and new audio goes after it; otherwise
            // the file is recreated empty.
            if (!append) {
                if (mAudioRecordFile.exists()) {
                    mAudioRecordFile.delete();
                }
                mAudioRecordFile.createNewFile();
            }
            mFileOutputStream = new FileOutputStream(mAudioRecordFile, true);// 建立一个可存取字节的文件


            // At least BUFFER_SIZE, so one read of BUFFER_SIZE bytes fits in the record buffer
            // even when the platform minimum is smaller.
            int bufferSize = Math.max(
                    AudioRecord.getMinBufferSize(
                            sampleRate,
                            AudioFormat.CHANNEL_IN_MONO,
                            AudioFormat.ENCODING_PCM_16BIT
                    ),
                    BUFFER_SIZE
            );


            mAudioRecord = new AudioRecord(
                    MediaRecorder.AudioSource.MIC,
                    sampleRate,
                    AudioFormat.CHANNEL_IN_MONO,
                    AudioFormat.ENCODING_PCM_16BIT,
                    bufferSize);

            mAudioRecord.startRecording();// 开始录制
            while (mIsRecording) {


                // Blocking read that returns the number of bytes read, or zero or a negative error
                // code.
                int read = mAudioRecord.read(mBuffer, 0, BUFFER_SIZE);

                // A zero or negative read marks the recording failed and ends the loop; a stop
                // request ends it instead with recorded still true.
                if (read <= 0) {
                    recorded = false;
                    break;
                }

                // Encodes only the bytes read, so a short read does not send stale bytes left at
                // the end of the buffer.
                String encoded = Base64.encodeToString(mBuffer, 0, read, Base64.NO_WRAP);   //只发本次读到的字节,不换行


                webSocketClient.send("{\"type\":\"buffer\",\"data\":\"" + encoded + "\"}");

                //给小波形设值
                if (waveView != null) {
                    // Copies only the bytes read before converting them to samples, so a 4096-byte
                    // read gives 2048 shorts.
                    short[] dest = BytesTransUtil.getInstance().Bytes2Shorts(Arrays.copyOf(mBuffer, read));
                    for (int i = 0; i < dest.length; ) {
                        waveView.addData(dest[i]);
                        // For 2048 samples this takes indexes 0, 60, …, 2040, which is 35 points
                        // per chunk.
                        i = i + 60;  //减少波形刷新，每60个采样设置一次数据显示
                    }

                }
                // 将 buffer 内容写入文件
                mFileOutputStream.write(mBuffer, 0, read);
                recorded = true;
            }

        } catch (Exception e) {
            e.printStackTrace();
            recorded = false;
        } finally {
            // Runs on every exit from the try, so the recorder is stopped and released even after
            // an exception.
            if (mAudioRecord != null) {
                mAudioRecord.stop();
                mAudioRecord.release();
            }
        }
        return recorded;
    }


    /**
     * 提供给外部设置小波形的方法
     */
    public void setWaveView(WaveView view) {
        waveView = view;
    }

    /**
     * 获取小波形view
     */
    public WaveView getWaveView() {
        return waveView;
    }

    /**
     * Posts to the main thread, so the failure message and the flag change happen later, not
     * before this returns; it always returns false.
     */
    private boolean recorderFail() {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                String message = "录取失败，请重新录入";
                Bundle bundle = new Bundle();
                bundle.putString("result", message);
                Message msg = new Message();
                msg.what = 0;
                msg.setData(bundle);
                handler.sendMessage(msg);
                mIsRecording = false;
            }
        });
        return false;
    }

    private boolean doStop() {
        if (mExecutorService != null) {   //等录音线程读完并在它的finally里释放录音器,不在它读时释放
            mExecutorService.shutdown();
            try {
                // Waits at most one second; if the thread is still reading after that, doStop goes
                // on without it.
                mExecutorService.awaitTermination(1, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        // Stopped and released only while it is still initialized.
        if (mAudioRecord != null) {
            if (mAudioRecord.getState() == AudioRecord.STATE_INITIALIZED) {
                mAudioRecord.stop();
                mAudioRecord.release();  //释放资源
            }
        }
        mAudioRecord = null;
        stopRecorderTime = System.currentTimeMillis();
        // Whole seconds by integer division: 3999 ms gives 3, which fails the check below, and
        // 4000 ms gives 4.
        final int seconds = (int) (stopRecorderTime - startRecorderTime) / 1000;
        //录音时长超过3秒才算成功
        if (seconds > 3) {
            // The success message carries the whole number of seconds to the handler.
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
        } else {
            recorderFail();
            return false;
        }
    }

    /**
     * 开启一个ws连接 , 并同步调用
     */
    private void openWsConnect(String businessType) {
        // Each call makes a new connection that reports to the handler from startRecorder;
        // rasrStart is sent only once the socket is OPEN, and not at all when it cannot connect.
        try {
            // Built with the handler from startRecorder, so server replies on this socket reach
            // the same handler as the recording results.
            webSocketClient = new IncomingWebSocketClient(Util.websocketServerUrl, handler);
            if (!webSocketClient.connectBlocking()) { // the loop alone may never see OPEN (readystate is not volatile)
                return;   //连不上(已关闭)则不发rasrStart
            }
            while (!webSocketClient.getReadyState().equals(WebSocket.READYSTATE.OPEN)) {
            }
            EsdLog.i(TAG, "建立websocket连接");
            webSocketClient.send("{\"type\":\"command\",\"data\":\"rasrStart\",\"businessType\":\"" + businessType + "\",\"username\":\"" + Util.loginedUsername + "\"}");
        } catch (URISyntaxException | InterruptedException e) {
            e.printStackTrace();
        }
    }


    /**
     * shutdownNow interrupts the recording thread, and the recorder is then released here
     * directly.
     */
    public void onDestroy() {
        if (mExecutorService != null) {
            mExecutorService.shutdownNow();
        }
        if (mAudioRecord != null) {
            mAudioRecord.stop();
            mAudioRecord.release();
            mAudioRecord = null;
        }
    }

    /**
     * 保存pcm文件为wav格式
     *
     * @param inFileName  pcm录音文件路径
     * @param outFileName 存储的wav文件路径
     * @throws Exception
     */
    public void convertAudioFiles(String inFileName, String outFileName)
            throws Exception {
        // Reads the PCM file twice: first only to count its bytes for the header, then to copy
        // them after it.
        FileInputStream fis = new FileInputStream(inFileName);
        FileOutputStream fos = new FileOutputStream(outFileName);
        int size;
        byte[] buf = new byte[1024 * 1000];
        long datasize = 0;
        size = fis.read(buf);
        while (size != -1) {
            datasize += size;
            size = fis.read(buf);
        }
        fis.close();
        // fileLength is data plus 36 because the 44-byte header counts everything after the 8-byte
        // RIFF ID and length fields; one second of audio, 32000 bytes, gives 32036.
        WaveHeader mHeader = new WaveHeader();
        // 由于不包括RIFF和WAV
        mHeader.fileLength = (int) (datasize + 36);
        // 16 is the size of the fmt chunk for plain PCM, and FormatTag 1 marks PCM.
        mHeader.FmtHdrLeth = 16;
        mHeader.BitsPerSample = 16;
        mHeader.Channels = 1;
        mHeader.FormatTag = 0x0001;
        mHeader.SamplesPerSec = 16000;
        // BlockAlign is 1 × 16 / 8 = 2 bytes per frame, so AvgBytesPerSec is 2 × 16000 = 32000.
        mHeader.BlockAlign = (short) (mHeader.Channels * mHeader.BitsPerSample / 8);
        mHeader.AvgBytesPerSec = mHeader.BlockAlign * mHeader.SamplesPerSec;
        mHeader.DataHdrLeth = (int) datasize;
        byte[] header = mHeader.getHeader();
        fos.write(header, 0, header.length);
        fis = new FileInputStream(inFileName);
        size = fis.read(buf);
        while (size != -1) {
            fos.write(buf, 0, size);
            size = fis.read(buf);
        }
        fis.close();
        fos.close();
    }

    /**
     * getHeader writes these fields in exactly this order, which is the RIFF/WAVE PCM header
     * layout; reordering them breaks the file.
     */
    private class WaveHeader {
        public final char fileID[] = {'R', 'I', 'F', 'F'};
        public int fileLength;
        public char wavTag[] = {'W', 'A', 'V', 'E'};
        public char FmtHdrID[] = {'f', 'm', 't', ' '};
        public int FmtHdrLeth;
        public short FormatTag;
        public short Channels;
        public int SamplesPerSec;
        public int AvgBytesPerSec;
        public short BlockAlign;
        public short BitsPerSample;
        public char DataHdrID[] = {'d', 'a', 't', 'a'};
        public int DataHdrLeth;

        /**
         * 4+4+4+4+4+2+2+4+4+2+2+4+4 = 44 bytes, which is the size of the WAV header.
         */
        public byte[] getHeader() throws IOException {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            WriteChar(bos, fileID);
            WriteInt(bos, fileLength);
            WriteChar(bos, wavTag);
            WriteChar(bos, FmtHdrID);
            WriteInt(bos, FmtHdrLeth);
            WriteShort(bos, FormatTag);
            WriteShort(bos, Channels);
            WriteInt(bos, SamplesPerSec);
            WriteInt(bos, AvgBytesPerSec);
            WriteShort(bos, BlockAlign);
            WriteShort(bos, BitsPerSample);
            WriteChar(bos, DataHdrID);
            WriteInt(bos, DataHdrLeth);
            bos.flush();
            byte[] r = bos.toByteArray();
            bos.close();
            return r;
        }

        /**
         * Little-endian, low byte first: (s<<24)>>24 keeps bits 0–7 and (s<<16)>>24 keeps bits
         * 8–15, so 16 is written as 0x10, 0x00.
         */
        private void WriteShort(ByteArrayOutputStream bos, int s)
                throws IOException {
            byte[] mybyte = new byte[2];
            mybyte[1] = (byte) ((s << 16) >> 24);
            mybyte[0] = (byte) ((s << 24) >> 24);
            bos.write(mybyte);
        }

        /**
         * Little-endian, low byte first; for example, 16000 (0x3E80) is written as 0x80, 0x3E,
         * 0x00, 0x00.
         */
        private void WriteInt(ByteArrayOutputStream bos, int n)
                throws IOException {
            byte[] buf = new byte[4];
            buf[3] = (byte) (n >> 24);
            buf[2] = (byte) ((n << 8) >> 24);
            buf[1] = (byte) ((n << 16) >> 24);
            buf[0] = (byte) ((n << 24) >> 24);
            bos.write(buf);
        }

        /**
         * Writes each char as its low byte, which is exact for these ASCII tags.
         */
        private void WriteChar(ByteArrayOutputStream bos, char[] id) {
            for (int i = 0; i < id.length; i++) {
                char c = id[i];
                bos.write(c);
            }
        }
    }

}
