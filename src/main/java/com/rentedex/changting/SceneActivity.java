/*
 * Offers six scene buttons, and each one starts a sign-language translation request. Every click
 * makes a new session id, looks up the translation type id for the scene's name through Util, and
 * hands both to SignLanguageTranslationOkHttp.requestSignLanguageTranslation with the clicked
 * view's context. The buttons share no state with one another, and each tap gets its own id.
 */
package com.rentedex.changting;

import android.view.View;
import android.widget.Button;

import com.rentedex.changting.common.Util;
import com.rentedex.changting.ui.home.SignLanguageTranslationOkHttp;

import java.util.UUID;

public class SceneActivity extends TitleActivity {

    Button BANK_FINANCIAL;
    Button FAMILY_FRIENDS_COMMUNICATION;
    Button GOVERNMENT_POLICE;
    Button LEGAL_CONSULTATION;
    Button MEDICAL_TREATMENT;
    Button OTHER_SCENARIOS;
    private static final int COMPLETED = 0;

    public static String result=null;


    @Override
    protected void onCreate(android.os.Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setTitle(R.string.ACTIVITY_TITLE_SCENE);

        setContentView(com.rentedex.changting.R.layout.activity_scene);

        // Views are looked up after setContentView, because before it findViewById has no layout
        // to search and returns null.
        MEDICAL_TREATMENT = (Button) findViewById(R.id.MEDICAL_TREATMENT);
        BANK_FINANCIAL = (Button) findViewById(R.id.BANK_FINANCIAL);
        GOVERNMENT_POLICE =  (Button) findViewById(R.id.GOVERNMENT_POLICE);
        LEGAL_CONSULTATION =  (Button) findViewById(R.id.LEGAL_CONSULTATION);
        FAMILY_FRIENDS_COMMUNICATION =  (Button) findViewById(R.id.FAMILY_FRIENDS_COMMUNICATION);
        OTHER_SCENARIOS =  (Button) findViewById(R.id.OTHER_SCENARIOS);

        MEDICAL_TREATMENT.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A random UUID has four dashes in its 8-4-4-4-12 hex groups; removing them leaves
                // one 32-character hex string, made fresh on every click.
                String sessionId = UUID.randomUUID().toString().replace("-", "");
                // The type id is looked up by this exact scene text, so the string here decides
                // which id is sent.
                String translationType = Util.getTranslationTypeIdByName("医疗问诊");
                // 获取手语翻译的语音文字描述
                SignLanguageTranslationOkHttp.requestSignLanguageTranslation(sessionId,v.getContext(),translationType);
            }
        });

        // Same steps as the medical button; only the scene name passed to Util differs.
        BANK_FINANCIAL.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String sessionId = UUID.randomUUID().toString().replace("-", "");
                String translationType = Util.getTranslationTypeIdByName("银行金融");
                // 获取手语翻译的语音文字描述
                SignLanguageTranslationOkHttp.requestSignLanguageTranslation(sessionId,v.getContext(),translationType);
            }
        });
        // Same steps again, with the government and police scene name.
        GOVERNMENT_POLICE.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String sessionId = UUID.randomUUID().toString().replace("-", "");
                String translationType = Util.getTranslationTypeIdByName("政府警察");
                // 获取手语翻译的语音文字描述
                SignLanguageTranslationOkHttp.requestSignLanguageTranslation(sessionId,v.getContext(),translationType);
            }
        });
        // Same steps again, with the legal consultation scene name.
        LEGAL_CONSULTATION.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String sessionId = UUID.randomUUID().toString().replace("-", "");
                String translationType = Util.getTranslationTypeIdByName("法律咨询");
                // 获取手语翻译的语音文字描述
                SignLanguageTranslationOkHttp.requestSignLanguageTranslation(sessionId,v.getContext(),translationType);
            }
        });
        // Same steps again, with the family and friends scene name.
        FAMILY_FRIENDS_COMMUNICATION.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String sessionId = UUID.randomUUID().toString().replace("-", "");
                String translationType = Util.getTranslationTypeIdByName("亲友沟通");
                // 获取手语翻译的语音文字描述
                SignLanguageTranslationOkHttp.requestSignLanguageTranslation(sessionId,v.getContext(),translationType);
            }
        });
        // Button.OnClickListener is the inherited View.OnClickListener, so this listener behaves
        // like the others.
        OTHER_SCENARIOS.setOnClickListener( new Button.OnClickListener() {
            @Override
            public void onClick(View v) {
                String sessionId = UUID.randomUUID().toString().replace("-", "");
                String translationType = Util.getTranslationTypeIdByName("其他场景");
                // 获取手语翻译的语音文字描述
                SignLanguageTranslationOkHttp.requestSignLanguageTranslation(sessionId,v.getContext(),translationType);
            }
        });
    }
}
