/*
 * Shows a full-width share sheet whose buttons cancel, share a generated poster to a WeChat friend
 * or to Moments, share the invitation link, or display a QR code for the link. The link is built
 * in onCreate from Util.serverUrl and Util.invitationCode. The poster is a server image downloaded
 * with Glide, with a QR code of the link drawn on top. onCreate, setViewLocation and getBitmap all
 * use activity, which only the Context-and-Activity constructor sets.
 */
package com.rentedex.changting.common;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.PixelFormat;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.NinePatchDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.FutureTarget;
import com.rentedex.changting.R;
import com.rentedex.changting.utils.NativeShareTool;

public class ShareDialog extends Dialog implements View.OnClickListener {

    public ShareDialog(Context context, int theme) {
        super(context, theme);
    }
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            //取消
            case R.id.share_qx:
                if (cancelListener != null) {
                    // The cancel callback runs before the dialog is dismissed.
                    cancelListener.onCancel(this);
                }
                this.dismiss();
                break;
            // getBitmap waits for the download, which Glide refuses on the main thread: it runs on a
            // worker and shareHandler shares the picture back on the main thread.
            case R.id.share_wx:
                //分享微信
            case R.id.share_pyq:
                //分享至微信朋友圈
                final int which = v.getId();
                // share_wx has no break and falls into share_pyq's code; which records the clicked
                // id, so shareHandler can choose between friend and Moments.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        shareHandler.obtainMessage(which, getBitmap()).sendToTarget();
                    }
                }).start();
                break;
            case R.id.share_lj:
                //分享链接
                nativeShareTool.shareWechatFriend(shareUrl);
                break;
            case R.id.share_mdm:
                //二维码生成
                int qrWidth = Util.dp2px(activity, 200);
                int qrHeight = Util.dp2px(activity, 200);
                Bitmap mBitmap = QRCode.createQRCodeBitmap(shareUrl, qrWidth, qrHeight, "UTF-8", "H", "1", Color.BLACK, Color.WHITE);
                iv.setImageBitmap(mBitmap);
                LinearLayout qrCodePanel =findViewById(R.id.share_ll_showmdm);
                qrCodePanel.setVisibility(View.VISIBLE);
                break;
            default:
                break;
        }
    }

    private Activity activity;

    /**
     * Bound to the main looper. The message's what is the clicked view id: share_wx shares to a
     * friend and any other id to Moments. Its obj is the merged bitmap from getBitmap.
     */
    private final Handler shareHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == R.id.share_wx) {
                nativeShareTool.shareWechatFriend((Bitmap) msg.obj);
            } else {
                nativeShareTool.shareWechatMoment((Bitmap) msg.obj);
            }
        }
    };

    public ShareDialog(Context context, Activity activity) {
        super(context);
        this.activity = activity;
    }

    private String shareUrl;
    private IOnCancelListener cancelListener;
    private NativeShareTool nativeShareTool;

    public interface IOnCancelListener {
        void onCancel(ShareDialog dialog);
    }

    private String confirm;
    private String cancel;
    private ImageView iv;

    /**
     * cancel is only stored; the listener fires from the share_qx button.
     */
    public void setCancel(String cancel, IOnCancelListener cancelListener) {
        this.cancel = cancel;
        this.cancelListener = cancelListener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //设置对话框背景透明
        setContentView(R.layout.custom_share_dialog);
        this.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        setViewLocation();
        iv = (ImageView) findViewById(R.id.share_iv_mdm);
        //取消按钮
        Button btn_cancel = (Button) findViewById(R.id.share_qx);
        //微信分享按钮
        ImageView share_wx = (ImageView) findViewById(R.id.share_wx);
        //朋友圈分享按钮
        ImageView share_pyq = (ImageView) findViewById(R.id.share_pyq);
        //二维码图片按钮
        ImageView share_mdm = (ImageView) findViewById(R.id.share_mdm);
        //链接分享按钮
        ImageView share_lj = (ImageView) findViewById(R.id.share_lj);

        btn_cancel.setOnClickListener(this);
        share_wx.setOnClickListener(this);
        share_pyq.setOnClickListener(this);
        share_mdm.setOnClickListener(this);
        share_lj.setOnClickListener(this);
        nativeShareTool = NativeShareTool.getInstance(activity);

        shareUrl = Util.serverUrl + "/event/jumpToEventRegister?pid=" + Util.invitationCode;
    }

    /**
     * Reads the screen height from the activity's display and applies a full-width, wrap-content
     * layout with x at 0 and y at that height through onWindowAttributesChanged. It runs from
     * onCreate after the content view is set.
     */
    private void setViewLocation() {
        /**
         * 获取屏幕信息，因为横竖屏会导致长宽发生变化
         */
        DisplayMetrics dm = new DisplayMetrics();
        activity.getWindowManager()                         //获取当前屏幕信息
                .getDefaultDisplay()
                .getMetrics(dm);
        int screenHeight = dm.heightPixels;

        /**
         * 设置最终的对话框布局参数
         */
        WindowManager.LayoutParams params = getWindow().getAttributes();
        //横坐标
        params.x = 0;
        //纵坐标
        params.y = screenHeight;
        //自定义对话框宽度
        params.width = ViewGroup.LayoutParams.MATCH_PARENT;
        //自定义对话框高度
        params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        //以位置：左上角为坐标原点
        onWindowAttributesChanged(params);
    }

    private Bitmap getBitmap() {
        // The timestamp query makes every URL unique, so Glide fetches a fresh image instead of
        // returning one cached under the same URL.
        String url = Util.serverUrl + "/appHtml/b.png?" + System.currentTimeMillis();
        //下载图片
        FutureTarget<Bitmap> submit = Glide.with(activity).asBitmap().load(url).submit();
        //获取下载的图片
        try {
            // On failure backgroundBitmap keeps whatever it held before, which is null if no
            // download has ever succeeded.
            backgroundBitmap = submit.get();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The poster's QR code is 300 dp square, larger than the one shown inside the dialog.
        int qrWidth = Util.dp2px(activity, 300);
        int qrHeight = Util.dp2px(activity, 300);
        Bitmap linkQRCode = QRCode.createQRCodeBitmap(shareUrl, qrWidth, qrHeight, "UTF-8", "H", "1", Color.BLACK, Color.WHITE);
        //将二维码与backgroundBitmap生成一个图片；没有背景图时返回null，分享时提示生成失败
        return backgroundBitmap == null ? null : mergeBitmap(backgroundBitmap, linkQRCode);
    }

    /**
     * Scales the background to its own pixel dimensions passed through Util.dp2px and draws it at
     * the origin of a new bitmap of that size. The QR code is then drawn with its top-left corner
     * at dp2px(173), dp2px(1341).
     */
    private Bitmap mergeBitmap(Bitmap firstBitmap, Bitmap secondBitmap) {
        int width = Util.dp2px(activity, firstBitmap.getWidth());
        int height = Util.dp2px(activity, firstBitmap.getHeight());
        Bitmap newBitmap = resizeBitmap(width, height, firstBitmap);
        Bitmap bitmap = Bitmap.createBitmap(width, height, newBitmap.getConfig());
        Canvas canvas = new Canvas(bitmap);
        canvas.drawBitmap(newBitmap, new Matrix(), null);
        canvas.drawBitmap(secondBitmap, Util.dp2px(activity, 173), Util.dp2px(activity,  1341), null);
        return bitmap;
    }
    Bitmap backgroundBitmap = null;
    /**
     * A BitmapDrawable yields its own bitmap. A NinePatchDrawable is drawn at its intrinsic size
     * into a new ARGB_8888 bitmap, or RGB_565 when opaque. Any other drawable gives null.
     */
    Bitmap drawable2Bitmap(Drawable drawable){
        if(drawable instanceof BitmapDrawable){
            return ((BitmapDrawable)drawable).getBitmap();
        }else if(drawable instanceof NinePatchDrawable){
            Bitmap bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(),drawable.getIntrinsicHeight(),drawable.getOpacity()!= PixelFormat.OPAQUE? Bitmap.Config.ARGB_8888 : Bitmap.Config.RGB_565);
            Canvas canvas = new Canvas(bitmap);
            drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
            drawable.draw(canvas);
            return bitmap;
        }
        return null;
    }
    /**
     * Scales by newWidth/width and newHeight/height with filtering. For example, 100x200 resized
     * to 300x400 uses factors 3.0 and 2.0 and returns a 300x400 copy.
     */
    public Bitmap resizeBitmap(float newWidth, float newHeight, Bitmap bitmap){
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        float scaleWidth = newWidth/width;
        float scaleHeigth = newHeight/height;
        Matrix matrix = new Matrix();
        matrix.postScale(scaleWidth, scaleHeigth);
        return Bitmap.createBitmap(bitmap, 0, 0, width, height, matrix, true);
    }

}
