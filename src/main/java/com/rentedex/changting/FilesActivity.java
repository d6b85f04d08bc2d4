/*
 * Lists the recorded audio and text files from the app's record directory in two tabs and lets the
 * user share or delete each one. getAudioList scans the directory in onCreate. For each file named
 * by a millisecond timestamp, it builds a card in code: addItem for wav files in the audio tab,
 * and addDocItem for txt files in the document tab. Each card gets a label, a formatted date, and
 * share and delete buttons made by the helper methods. Deleting a file clears both tabs and
 * rescans the directory, so the lists are rebuilt from what is on disk.
 */
package com.rentedex.changting;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.rentedex.changting.common.CustomDialog;
import com.rentedex.changting.common.EsdLog;
import com.rentedex.changting.common.Util;

import java.io.File;
import java.text.SimpleDateFormat;

public class FilesActivity extends TitleActivity {

    private static final String TAG = "FilesActivity";
    private LinearLayout audioTab;
    private LinearLayout docTab;
    private Activity thisActivity;
    /**
     * Suffixes are matched ignoring case when listing, but this lowercase form is appended when a
     * path is rebuilt for share or delete.
     */
    private final String wav_suffix = "wav";
    private final String txt_suffix = "txt";
    private SimpleDateFormat dateformat;
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_files);
        setTitle(R.string.BOTTOM_NAV_TITLE_FILE);
        thisActivity = this;
        TabHost host = findViewById(R.id.tabHost);
        // TabHost.setup must run before addTab when the host is found by id rather than used in a
        // TabActivity.
        host.setup();
        TabHost.TabSpec spec = host.newTabSpec("tab1").setIndicator("音频", null).setContent(R.id.tab1);
        host.addTab(spec);
        //Tab 2
        spec = host.newTabSpec("tab2").setIndicator("文档", null).setContent(R.id.tab2);
        host.addTab(spec);
        audioTab = findViewById(R.id.tab1);
        docTab = findViewById(R.id.tab2);
        getAudioList(getApplicationContext());

    }

    private void getAudioList(Context context){
        dateformat=new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        File fileSaveDir = new File(Util.recordSaveFilePath);

        //文件不存在则创建文件夹
        if(!fileSaveDir.exists())
            fileSaveDir.mkdirs();
        // listFiles returns null if the path is not a readable directory. The check below treats
        // that like an empty folder.
        File files[] = fileSaveDir.listFiles();

        if(files != null && files.length > 0){
            // Walks the array from last to first. listFiles promises no order, so the cards appear
            // in the reverse of whatever order it returned.
            for(int i=files.length -1; i>=0; i--){
                // Names must look like "<millis>.<ext>". "1000.wav" splits into ["1000", "wav"]. A
                // name with no dot or a non-numeric stem is skipped.
                String[] arr= (files[i].getName()).split("\\.");
                if(arr.length < 2 || !arr[0].matches("\\d+"))
                    continue;
                EsdLog.i(TAG,arr[0]);
                // The stem is read as milliseconds since the epoch and formatted with the pattern
                // above in the device's default time zone.
                String fileDate = dateformat.format(Long.valueOf(arr[0]));
                // Only arr[1] is checked. "1.2.wav" gives stem "1" and extension "2", which
                // matches neither suffix, so it gets no card. Any extension other than wav or txt
                // is skipped the same way.
                if(arr[1].equalsIgnoreCase(wav_suffix))
                    addItem(context, fileDate, getResources().getString(R.string.wav_file), arr[0]);
                else if(arr[1].equalsIgnoreCase(txt_suffix))
                    addDocItem(context, fileDate, getResources().getString(R.string.txt_file),arr[0]);

            }
        }

    }

    /**
     * Builds one txt card. The formatted date is passed as title, the label string as recordTime,
     * and the numeric stem as fileName for the buttons.
     */
    private void addDocItem(Context context, String title, String recordTime, String fileName){
        RelativeLayout relativeLayout = new RelativeLayout(context);
        // The row is 80dp tall.
        relativeLayout.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, Util.dip2px(context, 80)));
        // This is the same params object set just above, so changing it sets the row's margins:
        // 10dp left, top and right, and 5dp below.
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) relativeLayout.getLayoutParams();
        int dp10= Util.dip2px(context, 10);
        int dp5= Util.dip2px(context, 5);
        params.setMargins(dp10, dp10, dp10, dp5);
        relativeLayout.setBackgroundResource(R.drawable.doc_selector);
        // Elevation is given in pixels here, not dp.
        relativeLayout.setElevation(5);

        addDetailTextView(context, relativeLayout, recordTime);
        addTitleTextView(context,relativeLayout,title);
        addButton(context,relativeLayout,fileName, txt_suffix);
        docTab.addView(relativeLayout);
    }

    /**
     * Same card layout as addDocItem, but tagged wav and added to the audio tab.
     */
    private void addItem(Context context, String title, String recordTime, String fileName){
        RelativeLayout relativeLayout = new RelativeLayout(context);
        relativeLayout.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, Util.dip2px(context, 80)));

        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) relativeLayout.getLayoutParams();
        int dp10= Util.dip2px(context, 10);
        int dp5= Util.dip2px(context, 5);
        params.setMargins(dp10, dp10, dp10, dp5);
        relativeLayout.setBackgroundResource(R.drawable.doc_selector);
        relativeLayout.setElevation(5);

        addDetailTextView(context, relativeLayout, recordTime);
        addTitleTextView(context,relativeLayout,title);
        addButton(context,relativeLayout,fileName, wav_suffix);
        audioTab.addView(relativeLayout);
    }

    /**
     * The detail text is the wav or txt label, and its background is chosen by comparing it to
     * those resource strings. Any other text keeps the default background.
     */
    private void addDetailTextView(Context context, RelativeLayout relativeLayout, String  detail){
        TextView textView = new TextView(context);

        if(detail.equals(getResources().getString(R.string.wav_file)))
            textView.setBackgroundResource(R.drawable.login_selector_5dp);
        else if(detail.equals(getResources().getString(R.string.txt_file)))
            textView.setBackgroundResource(R.drawable.login_selector);

        textView.setTextColor(ContextCompat.getColor(context, R.color.white));
        textView.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
        textView.setPadding(15,5,15,5);
        // Adding the view first gives the TextView RelativeLayout params from its parent. Before
        // that, getLayoutParams returns null and addRule below would fail.
        relativeLayout.addView(textView);

        // setTextSize takes sp, while the padding above is in raw pixels.
        textView.setTextSize(12);
        textView.setText(detail);
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) textView.getLayoutParams();
        // Anchors the label to the card's bottom-left corner, 10dp in from the edges.
        params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);

        int dp10= Util.dip2px(context, 10);
        params.setMargins(dp10, 0, 0, dp10);
        textView.setLayoutParams(params);
    }

    private void addTitleTextView(Context context, RelativeLayout relativeLayout, String title){
        TextView textView = new TextView(context);
        relativeLayout.addView(textView);

        textView.setText(title);
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) textView.getLayoutParams();
        // The date sits at the top-left, so it stays clear of the bottom label.
        params.addRule(RelativeLayout.ALIGN_PARENT_TOP);

        int dp10= Util.dip2px(context, 10);
        params.setMargins(dp10, dp10, 0, 0);
        textView.setLayoutParams(params);
    }

    /**
     * Adds a share button and a delete button to a card. The click handlers keep fileName and
     * fileType to rebuild the file's path: stem "1000" with "wav" gives recordSaveFilePath
     * followed by "1000.wav".
     */
    private void addButton(Context context,RelativeLayout relativeLayout, final String fileName, final String fileType){
        TextView shareButton = new TextView(context);
        // A generated id is needed so the delete button can be placed LEFT_OF the share button.
        shareButton.setId(View.generateViewId());
        int dp30= Util.dip2px(context, 30);
        int dp60= Util.dip2px(context, 60);
        shareButton.setLayoutParams(new ViewGroup.LayoutParams(dp60,dp30));
        // The parent converts the plain ViewGroup params into RelativeLayout params with the same
        // 60dp by 30dp size, which makes the cast below valid.
        relativeLayout.addView(shareButton);

        shareButton.setText(R.string.share);
        if(fileType.equals(wav_suffix))
            shareButton.setBackgroundResource(R.drawable.button_selector);
        else if(fileType.equals(txt_suffix))
            shareButton.setBackgroundResource(R.drawable.button_selector);

        shareButton.setTextColor(ContextCompat.getColor(context, R.color.white));
        RelativeLayout.LayoutParams shareParams = (RelativeLayout.LayoutParams) shareButton.getLayoutParams();

        shareParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        shareParams.addRule(RelativeLayout.CENTER_VERTICAL);

        int dp10= Util.dip2px(context, 10);
        shareParams.setMargins(0, 0, dp10, 0);
        shareButton.setLayoutParams(shareParams);
        shareButton.setGravity(Gravity.CENTER);

        shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                File file = new File(Util.recordSaveFilePath + fileName + "." + fileType);
                // The authority is the package name plus ".provider". FileProvider.getUriForFile
                // throws IllegalArgumentException if no provider with that authority covers the
                // file's location.
                Uri uriForFile = FileProvider.getUriForFile(getApplicationContext(), getApplicationContext().getPackageName() + ".provider", file);
                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_SEND);
                EsdLog.i(TAG, uriForFile);

                intent.putExtra(Intent.EXTRA_STREAM, uriForFile);
                intent.setType("*/*");
                // The chooser opens with a new-task flag and a wildcard MIME type, so any app that
                // accepts ACTION_SEND can be offered.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(Intent.createChooser(intent, "选择分享应用"));
            }
        });

        TextView deleteButton = new TextView(context);
        deleteButton.setLayoutParams(new ViewGroup.LayoutParams(dp60,dp30));
        relativeLayout.addView(deleteButton);
        deleteButton.setText("删除");

        if(fileType.equals(wav_suffix))
            deleteButton.setBackgroundResource(R.drawable.button_selector);
        else if(fileType.equals(txt_suffix))
            deleteButton.setBackgroundResource(R.drawable.button_selector);

        deleteButton.setTextColor(ContextCompat.getColor(context, R.color.white));
        RelativeLayout.LayoutParams deleteParams = (RelativeLayout.LayoutParams) deleteButton.getLayoutParams();

        deleteParams.addRule(RelativeLayout.CENTER_VERTICAL);
        // Sits to the left of the share button, vertically centred, with the same 10dp right
        // margin.
        deleteParams.addRule(RelativeLayout.LEFT_OF, shareButton.getId());

        deleteParams.setMargins(0, 0, dp10, 0);
        deleteButton.setLayoutParams(deleteParams);
        deleteButton.setGravity(Gravity.CENTER);
        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CustomDialog customDialog = new CustomDialog(thisActivity);
                customDialog.setTitle("提示");
                customDialog.setMessage("确定删除该文件吗?");
                customDialog.setCancel("取消", new CustomDialog.IOnCancelListener() {
                    @Override
                    public void onCancel(CustomDialog customDialog) {

                    }
                });
                customDialog.setConfirm("确定", new CustomDialog.IOnConfirmListener() {
                    @Override
                    public void onConfirm(CustomDialog customDialog) {
                        File file = new File(Util.recordSaveFilePath + fileName + "." + fileType);
                        // If the file is already gone, nothing is deleted and the lists are not
                        // refreshed.
                        if (file.exists())
                        {
                            file.delete();
                            // Both tabs are cleared because the rescan below adds every wav and
                            // txt card again. Clearing only one tab would duplicate the other
                            // tab's cards.
                            if(audioTab.getChildCount() > 0)
                                audioTab.removeAllViews();
                            if(docTab.getChildCount() > 0)
                                docTab.removeAllViews();
                            getAudioList(thisActivity);
                        }
                    }
                });
                customDialog.show();
            }
        });
    }
}
