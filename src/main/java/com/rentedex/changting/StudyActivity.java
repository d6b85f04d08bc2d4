/*
 * Tutorial menu screen. Four image buttons each open StudyVideoActivity with a different "subtype"
 * extra, and that screen sends the value to the server to pick which video to play. The other
 * fields declared here are never bound to views in onCreate.
 */
package com.rentedex.changting;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

public class StudyActivity extends TitleActivity {
    private static final String TAG = "StudyActivity";
    private ImageView study_talk;//会话口译
    private ImageView study_rasr;//预约速记
    private ImageView study_online_order;//在线订单
    private ImageView study_offline_order;//线下订单
    private ImageView study_telephone;//电话订单
    private ImageView study_translator;

    /**
     * Self-reference used as the Intent context inside the anonymous click listeners, where this
     * would refer to the listener.
     */
    private StudyActivity thisActivity;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setTitle(R.string.ACTIVITY_TITLE_STUDY);
        this.setContentView(R.layout.activity_study);
        thisActivity = this;
        // Buttons and subtype values correspond one to one: talk "2", rasr "4", online order "3",
        // offline order "5". Changing a value changes which video the server returns for that
        // button.
        study_talk = (ImageView) findViewById(R.id.study_talk);
        study_talk.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view) {
                // The subtype is passed as a String extra, which StudyVideoActivity reads with
                // getStringExtra.
                Intent intent = new Intent(thisActivity,StudyVideoActivity.class);
                intent.putExtra("subtype", "2");
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            }
        });
        study_rasr = (ImageView) findViewById(R.id.study_rasr);
        study_rasr.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(thisActivity,StudyVideoActivity.class);
                intent.putExtra("subtype", "4");
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            }
        });
        study_online_order = (ImageView) findViewById(R.id.study_online_order);
        study_online_order.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(thisActivity,StudyVideoActivity.class);
                intent.putExtra("subtype", "3");
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            }
        });
        study_offline_order = (ImageView) findViewById(R.id.study_offline_order);
        study_offline_order.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(thisActivity,StudyVideoActivity.class);
                intent.putExtra("subtype", "5");
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            }
        });
    }
}
