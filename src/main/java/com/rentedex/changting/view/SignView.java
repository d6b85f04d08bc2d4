/*
 * Builds, in code, one white list row for a sign-language translator: an avatar and star row on
 * the left, then name, service number, description, dialect and up to three translation-type tags
 * on the right, plus an optional call-status button pinned to the right edge. The constructor
 * creates the button first, then the left column, then the right column, because the right
 * column's RelativeLayout rules point at the ids of the other two. A tap on the row or on the
 * button branches on the status string "0", "1" or "2": "0" and "2" show a notice, and "1" first
 * asks for camera and microphone permission. Once both are granted, a member value of "0" sends a
 * request through SignLanguageTranslationOkHttp, and any other value shows a dialog that can open
 * WXPayEntryActivity. That dialog is kept in the static mDialog, so all rows share it.
 */
package com.rentedex.changting.view;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.request.RequestOptions;
import com.rentedex.changting.OrderActivity;
import com.rentedex.changting.R;
import com.rentedex.changting.common.Util;
import com.rentedex.changting.ui.home.SignLanguageTranslationOkHttp;
import com.rentedex.changting.wxapi.WXPayEntryActivity;

import java.util.List;
import java.util.Timer;

/**
 * A RelativeLayout, so children are placed by rules such as ALIGN_PARENT_RIGHT, RIGHT_OF and
 * LEFT_OF that refer to sibling ids.
 */
public class SignView extends RelativeLayout {
    private boolean btn_flg = false;
    /**
     * Read by every builder method and both click listeners; rows made with the one-argument
     * constructor keep it null.
     */
    private SignViewData signData = null;
    /**
     * Set by leftLinearLayout and read by rightLinearLayout for its RIGHT_OF rule, so the left
     * column must be built first.
     */
    private LinearLayout leftLayout = null;
    private Context context;
    private  TextView mOffTextView;
    /**
     * Null when the row was built without a call button; rightLinearLayout checks this before
     * adding LEFT_OF.
     */
    private TextView switchButton;
    private Handler mOffHandler;
    /**
     * Static, so each new membership dialog replaces the one stored by any earlier row.
     */
    public static Dialog mDialog;


    public static Timer mOffTime;
    /**
     * Builds no children and leaves signData null.
     */
    public SignView(Context context) {
        super(context);
    }
    /**
     * Only stores the flag; the call button is created once in the three-argument constructor and
     * is not added or removed by this call.
     */
    public void setBtnFlg(Boolean btn_flg) {
        this.btn_flg = btn_flg;
    }
    /**
     * Builds the whole row at once from signData; btn_flg decides whether the call-status button
     * is created.
     */
    public SignView(Context context, SignViewData signData, Boolean btn_flg) {
        super(context);
        this.signData = signData;

        setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        setBackgroundResource(R.color.white);

        // 15 dp is turned into pixels for the current screen density before being used as padding
        // on all four sides.
        int mainEdge = Util.dip2px(getContext(), 15);
        setPadding(mainEdge, mainEdge, mainEdge, mainEdge);

        // The button must exist before rightLinearLayout runs, because that method reads
        // switchButton's id.
        if (btn_flg) {
            switchButton = createSwitchButton(this, context, signData);
        }
        leftLinearLayout(this);
        rightLinearLayout(this);
        /**
         * 设置 ItemOnClickListener
         */
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // 手语翻译在线状态："0" 离线，"1" 在线，"2" 忙线
                if (signData.getIsonline().equals("1")){
                    // A tap that triggers the request does not place the call, so the user taps
                    // again after granting. The cast needs context to be an Activity, and request
                    // code 1 is what that activity's permission callback receives.
                    if (ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED
                            || ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
                        ActivityCompat.requestPermissions((Activity) context, new String[]{Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA}, 1);
                    }else {

                        // The type id is looked up by the fixed scene name and sent with every
                        // call placed from this row.
                        String translationTypeId = Util.getTranslationTypeIdByName("其他场景");
                        // Comparing from the literal means a null member value shows the dialog
                        // instead of throwing.
                        if("0".equals(signData.getMember())) {
                            SignLanguageTranslationOkHttp.requestSignLanguageTranslationDesignateServiceStuffWithPhoneNumber(signData.getPhoneNum(), getContext(), translationTypeId, "0", null);

                        }else {
                            // An empty text view given to the dialog as its custom view; it holds
                            // no text here.
                            mOffTextView = new TextView(context);

                            // setCancelable(false) turns off the back key, and the line after show
                            // turns off outside touches, so the dialog closes only through its two
                            // buttons.
                            mDialog = new AlertDialog.Builder(context).setTitle("提示").
                                    setCancelable(false).
                                    setView(mOffTextView).
                                    setMessage("请办理会员后呼叫，是否跳转？").
                                    setPositiveButton("确定",
                                            new DialogInterface.OnClickListener() {
                                                public void onClick(
                                                        DialogInterface dialog,int which) {

                                                    //跳转页面
                                                    Intent i = new Intent(context,WXPayEntryActivity.class);
                                                    // Needed to start an activity from a context that
                                                    // may not be an Activity.
                                                    i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                                                    context.startActivity(i);

                                                }

                                            }).setNegativeButton("取消",new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog,int id) {
                                            // 取消弹窗
                                            dialog.cancel();
                                        }
                                    }).create();
                            mDialog.show();
                            mDialog.setCanceledOnTouchOutside(false);
                        }
                    }
                }else if (signData.getIsonline().equals("0")){
                    // Offline notice; its button has no action of its own, and pressing it just
                    // dismisses the dialog.
                    AlertDialog.Builder builder=new AlertDialog.Builder(context);
                    builder.setTitle("提示:");
                    builder.setMessage("客服人员离线了，请选择其他客服!");
                    builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                        }
                    });
                    builder.show();
                }else if (signData.getIsonline().equals("2")){
                    // Busy notice, built the same way as the offline one.
                    AlertDialog.Builder builder=new AlertDialog.Builder(context);
                    builder.setTitle("提示:");
                    builder.setMessage("当前手语翻译人员正在忙线!");
                    builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                        }
                    });
                    builder.show();
                }

            }
        });
    }

    /**
     * 创建呼叫状态按钮
     */
    private TextView createSwitchButton(RelativeLayout row, Context context, SignViewData signData) {
        // The button handles its own taps, so a tap on it does not also reach the row's listener.
        TextView tv = new TextView(getContext());

        // 110 by 40 dp, converted to pixels.
        int w = Util.dip2px(getContext(), 110);
        int h = Util.dip2px(getContext(), 40);

        tv.setGravity(Gravity.CENTER);
        tv.setLayoutParams(new ViewGroup.LayoutParams(w, h));
        // A generated id lets rightLinearLayout anchor its LEFT_OF rule to this button.
        tv.setId(View.generateViewId());

        // Status picks the label and background; only the online label gets black text, and a
        // value other than "0", "1" or "2" leaves the button without text.
        if (signData.getIsonline().equals("0")){
            tv.setText("已离线");
            tv.setBackgroundResource(R.drawable.sign_0_selector);
        } else if (signData.getIsonline().equals("1")){
            tv.setTextColor(Color.BLACK);
            tv.setText("立即呼叫");
            tv.setBackgroundResource(R.drawable.sign_1_selector);
        } else if (signData.getIsonline().equals("2")){
            tv.setText("忙线中");
            tv.setBackgroundResource(R.drawable.sign_2_selector);
        }

        tv.setTextSize(18);
        tv.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));

        // addView swaps the plain ViewGroup.LayoutParams for RelativeLayout.LayoutParams, which is
        // why the cast below only works after this line.
        row.addView(tv);

        RelativeLayout.LayoutParams rl = (RelativeLayout.LayoutParams) tv.getLayoutParams();
        rl.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);

        tv.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {

                // As the row click: without camera or microphone it asks for them instead.
                if (signData.getIsonline().equals("1") && (ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED
                        || ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED)) {
                    ActivityCompat.requestPermissions((Activity) context, new String[]{Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA}, 1);
                }else if (signData.getIsonline().equals("1")){

                    String translationTypeId = Util.getTranslationTypeIdByName("其他场景");
                    if("0".equals(signData.getMember())) {
                        SignLanguageTranslationOkHttp.requestSignLanguageTranslationDesignateServiceStuffWithPhoneNumber(signData.getPhoneNum(), getContext(), translationTypeId, "0", null);

                    }else {
                        mOffTextView = new TextView(context);

                        mDialog = new AlertDialog.Builder(context).setTitle("提示").
                                setCancelable(false).
                                setView(mOffTextView).
                                setMessage("请办理会员后呼叫，是否跳转？").
                                setPositiveButton("确定",
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(
                                                    DialogInterface dialog,int which) {

                                                //跳转页面
                                                Intent i = new Intent(context,WXPayEntryActivity.class);
                                                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                                                context.startActivity(i);

                                            }

                                        }).setNegativeButton("取消",new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog,int id) {
                                        // 取消弹窗
                                        dialog.cancel();
                                    }
                                }).create();
                        mDialog.show();
                        mDialog.setCanceledOnTouchOutside(false);
                    }

                }else if (signData.getIsonline().equals("0")){

                    AlertDialog.Builder builder=new AlertDialog.Builder(context);
                    builder.setTitle("提示:");
                    builder.setMessage("客服人员离线了，请选择其他客服!");
                    builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                        }
                    });
                    builder.show();
                }else if (signData.getIsonline().equals("2")){

                    AlertDialog.Builder builder=new AlertDialog.Builder(context);
                    builder.setTitle("提示:");
                    builder.setMessage("当前手语翻译人员正在忙线!");
                    builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                        }
                    });
                    builder.show();
                }



            }
        });

        return tv;
    }

    /**
     * 创建预约按钮
     */
    private TextView createOrderButton(RelativeLayout rightLayout) {
        TextView tv = new TextView(getContext());

        int w = Util.dip2px(getContext(), 90);
        int h = Util.dip2px(getContext(), 30);

        tv.setGravity(Gravity.CENTER);
        tv.setLayoutParams(new ViewGroup.LayoutParams(w, h));
        tv.setText("我要预约");
        tv.setBackgroundResource(R.drawable.button_selector_yellow);
        tv.setTextColor(ContextCompat.getColor(getContext(), R.color.white));
        tv.setTextSize(13);
        tv.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));

        rightLayout.addView(tv);

        RelativeLayout.LayoutParams rl = (RelativeLayout.LayoutParams) tv.getLayoutParams();
        rl.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);

        tv.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {

                Intent intent = new Intent(getContext(), OrderActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                // The translator's phone number is passed under the key "serviceStuffPhone".
                intent.putExtra("serviceStuffPhone", signData.getPhoneNum());
                getContext().startActivity(intent);
            }
        });

        return tv;
    }

    /**
     * 左侧线性布局
     */
    private LinearLayout leftLinearLayout(RelativeLayout rl) {

        LinearLayout ll = new LinearLayout(getContext());

        // The generated id is what the right column's RIGHT_OF rule refers to.
        ll.setId(View.generateViewId());
        leftLayout = ll;

        ll.setOrientation(LinearLayout.VERTICAL);

        int mainW = Util.dip2px(getContext(), 80);
        ll.setLayoutParams(new ViewGroup.LayoutParams(mainW, ViewGroup.LayoutParams.WRAP_CONTENT));

        // Added to the row before its children, so the LinearLayout params casts in the helpers
        // see a parent that has already converted their params.
        rl.addView(ll);

        niceImageView(ll);

        starLinearLayout(ll);

        return ll;
    }


    /**
     * A horizontal row of star icons, centred under the avatar with a 6 dp top margin.
     */
    private LinearLayout starLinearLayout(LinearLayout ll){
        LinearLayout linearLayout = new LinearLayout(getContext());
        linearLayout.setOrientation(LinearLayout.HORIZONTAL);

        linearLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        ll.addView(linearLayout);

        LinearLayout.LayoutParams llrl = (LinearLayout.LayoutParams) linearLayout.getLayoutParams();
        llrl.gravity = Gravity.CENTER_HORIZONTAL;
        llrl.setMargins(Util.dip2px(getContext(), 0),Util.dip2px(getContext(),6),Util.dip2px(getContext(), 0), Util.dip2px(getContext(), 0));

        int size = 0;

        // A null level shows no stars; a non-numeric level makes Integer.valueOf throw, and a zero
        // or negative level skips the loop.
        if (signData.getStarLevel() == null) {
            size = 0;
        } else {
            size = Integer.valueOf(signData.getStarLevel());
        }

        // One icon per level, so a level of "3" gives three 12 dp stars, each with a 3 dp left
        // margin.
        for (int i = 0; i < size; i++) {
            starImageView(linearLayout);
        }

        return linearLayout;
    }

    /**
     * Adds one 12 by 12 dp star to the given row and returns it.
     */
    private ImageView starImageView(LinearLayout linearLayout) {
        ImageView iv = new ImageView(getContext());

        int h = Util.dip2px(getContext(), 12);
        int w = Util.dip2px(getContext(), 12);

        iv.setLayoutParams(new ViewGroup.LayoutParams(w, h));
        iv.setImageResource(R.drawable.star);
        linearLayout.addView(iv);

        LinearLayout.LayoutParams rl = (LinearLayout.LayoutParams) iv.getLayoutParams();
        rl.setMargins(Util.dip2px(getContext(), 3), Util.dip2px(getContext(), 0), Util.dip2px(getContext(), 0), Util.dip2px(getContext(), 0));
        rl.gravity = Gravity.CENTER;

        return iv;
    }

    /**
     * A 70 dp square avatar, cropped to fill and drawn by Glide with rounded corners.
     */
    private ImageView niceImageView(LinearLayout ll) {

        ImageView iv = new ImageView(getContext());

        int h = Util.dip2px(getContext(), 70);
        int w = Util.dip2px(getContext(), 70);
        iv.setLayoutParams(new ViewGroup.LayoutParams(w, h));

        iv.setScaleType(ImageView.ScaleType.CENTER_CROP);

        iv.setId(View.generateViewId());

        //加载圆角
        RoundedCorners roundedCorners = new RoundedCorners(100);
        RequestOptions options = new RequestOptions().transform(new CenterCrop(), roundedCorners);
        // Offline loads one drawable; online and busy share another.
        if (signData.getIsonline().equals("0")){
            Glide.with(getContext()).load(R.drawable.img_8).apply(options).into(iv);
            ll.addView(iv);
        }else if (signData.getIsonline().equals("1")){
            Glide.with(getContext()).load(R.drawable.img_9).apply(options).into(iv);
            ll.addView(iv);
        }else if (signData.getIsonline().equals("2")){
            Glide.with(getContext()).load(R.drawable.img_9).apply(options).into(iv);
            ll.addView(iv);
        }

        // The cast needs the LinearLayout params that addView supplies, so it relies on the status
        // being "0", "1" or "2".
        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) iv.getLayoutParams();
        layoutParams.gravity = Gravity.CENTER_HORIZONTAL;

        return iv;
    }


    /**
     * 右侧线性布局
     */
    private LinearLayout rightLinearLayout(RelativeLayout rl) {

        LinearLayout rightLinearLayout = new LinearLayout(getContext());

        rightLinearLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        rl.addView(rightLinearLayout);

        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) rightLinearLayout.getLayoutParams();
        layoutParams.setMargins(Util.dip2px(getContext(), 10), Util.dip2px(getContext(), 0), Util.dip2px(getContext(), 0), Util.dip2px(getContext(), 0));
        rightLinearLayout.setOrientation(LinearLayout.VERTICAL);
        // Reads leftLayout's id, so leftLinearLayout must have run already.
        layoutParams.addRule(RelativeLayout.RIGHT_OF, leftLayout.getId());
        // 有呼叫按钮时，右侧内容止于按钮左边
        if (switchButton != null) {
            layoutParams.addRule(RelativeLayout.LEFT_OF, switchButton.getId());
        }


        // Child order sets the vertical order: name, service number row, description, dialect,
        // then the type tags.
        rightLinearLayout.addView(createNameTextView(signData.getName()));

        rightLinearLayout.addView(serviceLinearLayout());

        rightLinearLayout.addView(serviceDesTextView());

        serviceDialectTextView(rightLinearLayout);

        doMainLinearLayout(rightLinearLayout);

        return rightLinearLayout;
    }

    /**
     * Bold 18 sp black name label.
     */
    private TextView createNameTextView(String title){

        TextView tv = new TextView(getContext());

        tv.setText(title);
        tv.setTextColor(Color.BLACK);
        tv.setTextSize(18);
        tv.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
        tv.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));

        return tv;

    }


    /**
     * A horizontal row that currently holds only the service number text.
     */
    private LinearLayout serviceLinearLayout(){
        LinearLayout ll = new LinearLayout(getContext());

        ll.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));



        ll.setOrientation(LinearLayout.HORIZONTAL);

        serviceNumberTextView(ll);

        return ll;
    }


    /**
     * Joins the label resource with getServiceNum(); string concatenation prints a null value as
     * "null".
     */
    private TextView serviceNumberTextView(LinearLayout linearLayout){
        TextView tv = new TextView(getContext());

        tv.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        String str = getResources().getString(R.string.TEXT_SERVICE_NUMBER);

        tv.setText(str + signData.getServiceNum());
        tv.setTextSize(18);
        linearLayout.addView(tv);

        return tv;
    }


    /**
     * A yellow label with a 5 dp left margin; the label text comes from a string resource.
     */
    private TextView serviceLevelTextView(LinearLayout linearLayout){
        TextView tv = new TextView(getContext());

        tv.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        String str = getResources().getString(R.string.TEXT_SERVICE_LEVEL);

        tv.setText(str);
        tv.setTextSize(18);
        tv.setTextColor(getContext().getColor(R.color.yellow));

        linearLayout.addView(tv);

        LinearLayout.LayoutParams rl = (LinearLayout.LayoutParams) tv.getLayoutParams();
        rl.setMargins(Util.dip2px(getContext(), 5), Util.dip2px(getContext(), 0), Util.dip2px(getContext(), 0), Util.dip2px(getContext(), 0));

        return tv;
    }

    /**
     * Not added to a parent here; rightLinearLayout adds the returned view.
     */
    private TextView serviceDesTextView(){
        TextView tv = new TextView(getContext());

        tv.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        String str = getResources().getString(R.string.TEXT_SERVICE_DES);
        String des = "";
        // Descriptions over 24 characters are cut to 24 plus "...", so a 30-character text shows
        // 24 characters and the ellipsis, while one of exactly 24 is shown whole; a null
        // description throws here.
        if(signData.getDes().length()>24){
            des = signData.getDes().substring(0,24)+"...";
            tv.setText(str + des);
        } else {
            tv.setText(str + signData.getDes());
        }
        tv.setTextSize(18);
        tv.setTextColor(Color.BLACK);
        tv.setPadding(Util.dip2px(getContext(), 0), Util.dip2px(getContext(), 5), Util.dip2px(getContext(), 0), Util.dip2px(getContext(), 5));
        // Letter spacing is in ems, so 0.05 adds a twentieth of the text size between letters.
        tv.setLetterSpacing(0.05f);

        return tv;
    }

    /**
     * Label resource followed by getDialect(); a null dialect prints as "null".
     */
    private TextView serviceDialectTextView(LinearLayout linearLayout){
        TextView tv = new TextView(getContext());
        String str = getResources().getString(R.string.TEXT_SERVICE_DIALECT);
        tv.setText(str + signData.getDialect());
        tv.setTextSize(18);
        tv.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        linearLayout.addView(tv);

        LinearLayout.LayoutParams rl = (LinearLayout.LayoutParams) tv.getLayoutParams();
        rl.setMargins(Util.dip2px(getContext(), 0), Util.dip2px(getContext(), 0), Util.dip2px(getContext(), 0), Util.dip2px(getContext(), 0));

        return tv;
    }

    /**
     * A horizontal row of tag labels, 10 dp below the dialect line.
     */
    private LinearLayout doMainLinearLayout(LinearLayout ll) {

        LinearLayout linearLayout = new LinearLayout(getContext());

        linearLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        ll.addView(linearLayout);

        LinearLayout.LayoutParams mainRL = (LinearLayout.LayoutParams) linearLayout.getLayoutParams();
        mainRL.setMargins(Util.dip2px(getContext(), 0), Util.dip2px(getContext(), 10), Util.dip2px(getContext(), 0), Util.dip2px(getContext(), 0));

        linearLayout.setOrientation(LinearLayout.HORIZONTAL);

        List<String> styleList = signData.getTranslationTypeList();

        // 最多显示三个翻译类型
        if (styleList != null && !styleList.isEmpty()) {
            // Caps the count, so a list of five types shows only the first three.
            int size = styleList.size() > 3 ? 3 : styleList.size();
            for (int i = 0; i < size; i++) {
                doMainTextView(styleList.get(i), linearLayout);
            }
        }

        return linearLayout;
    }

    /**
     * One white tag with 3 dp padding and a 4 dp right margin to keep tags apart.
     */
    private TextView doMainTextView(String title, LinearLayout linearLayout) {

        TextView tv = new TextView(getContext());

        tv.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));

        tv.setText(title);
        tv.setTextSize(18);

        int edge = Util.dip2px(getContext(), 3);
        tv.setTextColor(Color.WHITE);
        tv.setPadding(edge, edge, edge, edge);
        tv.setBackgroundResource(R.drawable.talk_right_selector);

        linearLayout.addView(tv);

        LinearLayout.LayoutParams mainRL = (LinearLayout.LayoutParams) tv.getLayoutParams();

        mainRL.setMargins(Util.dip2px(getContext(), 0), Util.dip2px(getContext(), 0), Util.dip2px(getContext(), 4), Util.dip2px(getContext(), 0));

        return tv;

    }


}
