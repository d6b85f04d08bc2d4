/*
 * Shows four server-backed lists of translation orders and records in a TabHost, each tab a
 * LinearLayout inside a ScrollView wrapped by a SwipeRefreshLayout. Switching tabs, pulling to
 * refresh, resuming, or lifting a finger at the bottom of a list calls requestTabDatas with that
 * tab's endpoint and its current row count as the offset. A successful reply goes to tabHandler,
 * which drops pages that no longer match the list and builds rows with addTab1Tab2Tab3 or addTab4.
 * An empty page clears that tab's canScroll flag until the tab is reset. Rows in the first two
 * tabs carry accept and cancel buttons that confirm in a dialog, post to the server and, on
 * success, reload that tab through subscribeChangeHandler.
 */
package com.rentedex.changting.ui.translator;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.rentedex.changting.MainActivity2;
import com.rentedex.changting.R;
import com.rentedex.changting.TitleActivity;
import com.rentedex.changting.common.CommonOkHttpUtils;
import com.rentedex.changting.common.CustomDialog;
import com.rentedex.changting.common.EsdLog;
import com.rentedex.changting.common.OkHttpListener;
import com.rentedex.changting.common.Util;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Must be hosted by a TitleActivity: onCreate, onCreateView and onDestroyView all cast
 * getActivity() to it to drive the title bar's extra button, and any other host makes those casts
 * throw ClassCastException.
 */
public class TranslatorFragment extends Fragment {
    private static final String TAG = "TranslatorFragment";
    /**
     * File extensions appended to docName when a share button builds its path; addDocItem passes
     * txt_suffix and addItem passes wav_suffix, and addButton compares the suffix against "wav"
     * and "txt" when choosing a background.
     */
    private final String txt_suffix = "txt";
    private final String wav_suffix = "wav";
    /**
     * Inflated layout from onCreateView; share button clicks take their context from it, so it has
     * to be set before any card with a share button is clicked.
     */
    private View root;
    private SwipeRefreshLayout translatorTab1_SwipeRefreshLayout;
    private SwipeRefreshLayout translatorTab2_SwipeRefreshLayout;
    private SwipeRefreshLayout translatorTab3_SwipeRefreshLayout;
    private SwipeRefreshLayout translatorTab4_SwipeRefreshLayout;

    /**
     * Row containers of the four tabs. Their child counts double as paging offsets: every record
     * adds exactly one child, so getChildCount equals the number of records already loaded. That
     * number is sent as total for the next page and checked again by tabHandler when the page
     * returns.
     */
    private LinearLayout tab1;
    private LinearLayout tab2;
    private LinearLayout tab3;
    private LinearLayout tab4;
    /**
     * Static, so it is shared by every instance and holds the activity from the most recent
     * onCreateView; every toast and message raised from a network callback or handler goes through
     * it.
     */
    private static Activity hostActivity;

    private static final String ARG_SHOW_TEXT = "text";
    /**
     * Kept from onCreateView so the row builders can inflate row layouts with the same parent for
     * layout params while attaching them later themselves.
     */
    private LayoutInflater layoutInflater;
    private ViewGroup viewGroupContainer;
    private ScrollView translatorTab1_Scroll;
    private ScrollView translatorTab2_Scroll;
    private ScrollView translatorTab3_Scroll;
    private ScrollView translatorTab4_Scroll;
    /**
     * Per-tab paging flags. tabHandler clears one when its tab gets an empty page, which turns the
     * next bottom release into an end-of-list toast instead of a request. Each reset path (tab
     * switch, pull to refresh, refreshTabs, subscribeChangeHandler) sets the flag true again
     * before emptying the tab.
     */
    private boolean isTab1_canScroll = true;
    private boolean isTab2_canScroll = true;
    private boolean isTab3_canScroll = true;
    private boolean isTab4_canScroll = true;
    private SimpleDateFormat dateformat;

    /**
     * Stores the given text in the arguments bundle under ARG_SHOW_TEXT; the framework keeps
     * fragment arguments across re-creation, which constructor parameters would not survive.
     */
    public static TranslatorFragment newInstance(String text) {
        TranslatorFragment fragment = new TranslatorFragment();
        Bundle args = new Bundle();
        args.putString(ARG_SHOW_TEXT, text);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Hides the extra title bar button at creation; onCreateView shows it once the view exists
        // and onDestroyView hides it again, so it is visible only while this fragment has a view.
        TitleActivity activity = (TitleActivity) getActivity();
        activity.getExt().setVisibility(View.INVISIBLE);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Hides the button when the view is torn down, so it does not stay visible with this
        // fragment's click listener after the lists are gone.
        TitleActivity activity = (TitleActivity) getActivity();
        activity.getExt().setVisibility(View.INVISIBLE);
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater,
            final ViewGroup container,
            Bundle savedInstanceState) {
        // Refreshed on every view creation, so messages go to the current host even after the
        // activity has been re-created.
        hostActivity = getActivity();
        layoutInflater = inflater;
        viewGroupContainer = container;
        // attachToRoot is false because the framework attaches the returned view to the container
        // itself.
        root = inflater.inflate(R.layout.fragment_translator, container, false);

        TitleActivity activity = (TitleActivity) getActivity();
        activity.setTitle(R.string.ACTIVITY_TITLE_TRANSLATION_SERVICE);
        activity.getExt().setVisibility(View.VISIBLE);
        activity.getExt().setText("开启服务");
        // Tapping the title bar's extra button starts MainActivity2 on top of the host.
        activity.getExt().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getContext(), MainActivity2.class);
                startActivity(intent);
            }
        });

        tab1 = root.findViewById(R.id.translator_tab1);
        tab2 = root.findViewById(R.id.translator_tab2);
        tab3 = root.findViewById(R.id.translator_tab3);
        tab4 = root.findViewById(R.id.translator_tab4);

        TabHost tabHost = root.findViewById(R.id.tabHost);
        // setup must run before addTab when the TabHost comes from a layout rather than a
        // TabActivity. Each tab's content is its SwipeRefreshLayout, so the four pull-to-refresh
        // lists share one frame and only the selected one is shown.
        tabHost.setup();
        tabHost.addTab(tabHost.newTabSpec("tab1").setIndicator("查找订单", null).setContent(R.id.translatorTab1_SwipeRefreshLayout));
        tabHost.addTab(tabHost.newTabSpec("tab2").setIndicator("我的订单", null).setContent(R.id.translatorTab2_SwipeRefreshLayout));
        tabHost.addTab(tabHost.newTabSpec("tab3").setIndicator("历史订单", null).setContent(R.id.translatorTab3_SwipeRefreshLayout));
        tabHost.addTab(tabHost.newTabSpec("tab4").setIndicator("翻译记录", null).setContent(R.id.translatorTab4_SwipeRefreshLayout));
        TabWidget tabWidget = tabHost.getTabWidget();
        // Shrinks every indicator title to 12sp; indicators created by setIndicator(label, icon)
        // hold their label in a TextView with id android.R.id.title.
        for (int i = 0; i < tabWidget.getChildCount(); i++) {
            TextView tv = tabWidget.getChildAt(i).findViewById(android.R.id.title);
            tv.setTextSize(12);
        }
        tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
            @Override
            public void onTabChanged(String tabId) {
                // Every switch empties the target tab and reloads it from offset 0, so coming back
                // to a tab discards the pages loaded earlier and shows the server's current first
                // page.
                switch (tabId) {
                    case "tab1":
                        isTab1_canScroll = true;
                        tab1.removeAllViews();
                        requestTabDatas("/front/subscribeTranslation/getNewSubscribeList", 0, "tab1");
                        break;
                    case "tab2":
                        isTab2_canScroll = true;
                        tab2.removeAllViews();
                        requestTabDatas("/front/subscribeTranslation/getServiceStuffAcceptSubscribeList", 0, "tab2");
                        break;
                    case "tab3":
                        isTab3_canScroll = true;
                        tab3.removeAllViews();
                        requestTabDatas("/front/subscribeTranslation/getServiceStaffSubscribeRecordList", 0, "tab3");
                        break;
                    case "tab4":
                        isTab4_canScroll = true;
                        tab4.removeAllViews();
                        requestTabDatas("/front/signLanguage/getServiceStuffTranslationRecord", 0, "tab4");
                        break;
                }
            }
        });
        //获取刷新控件
        translatorTab1_SwipeRefreshLayout = root.findViewById(R.id.translatorTab1_SwipeRefreshLayout);
        //设置刷新监听
        translatorTab1_SwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                //更新
                isTab1_canScroll = true;
                tab1.removeAllViews();
                requestTabDatas("/front/subscribeTranslation/getNewSubscribeList", 0, "tab1");
                // The spinner is stopped right after the request is sent rather than when the
                // reply arrives, because requestTabDatas returns at once and gives no completion
                // callback to stop it later.
                translatorTab1_SwipeRefreshLayout.setRefreshing(false);

            }
        });
        //获取刷新控件
        translatorTab2_SwipeRefreshLayout = root.findViewById(R.id.translatorTab2_SwipeRefreshLayout);
        //设置刷新监听
        translatorTab2_SwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                //更新
                isTab2_canScroll = true;
                tab2.removeAllViews();
                requestTabDatas("/front/subscribeTranslation/getServiceStuffAcceptSubscribeList", 0, "tab2");
                translatorTab2_SwipeRefreshLayout.setRefreshing(false);
            }
        });
        //获取刷新控件
        translatorTab3_SwipeRefreshLayout = root.findViewById(R.id.translatorTab3_SwipeRefreshLayout);
        //设置刷新监听
        translatorTab3_SwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                //更新
                isTab3_canScroll = true;
                tab3.removeAllViews();
                requestTabDatas("/front/subscribeTranslation/getServiceStaffSubscribeRecordList", 0, "tab3");
                translatorTab3_SwipeRefreshLayout.setRefreshing(false);
            }
        });
        //获取刷新控件
        translatorTab4_SwipeRefreshLayout = root.findViewById(R.id.translatorTab4_SwipeRefreshLayout);
        //设置刷新监听
        translatorTab4_SwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                //更新
                isTab4_canScroll = true;
                tab4.removeAllViews();
                requestTabDatas("/front/signLanguage/getServiceStuffTranslationRecord", 0, "tab4");
                translatorTab4_SwipeRefreshLayout.setRefreshing(false);
            }
        });

        translatorTab1_Scroll = root.findViewById(R.id.translator_tab1_scroll);
        // Load-more trigger. On ACTION_UP the content height minus the viewport height is compared
        // with getScrollY, and the two are equal only when the view sits at its bottom. Example:
        // content 1200 px, viewport 800 px, scrollY 400, so 1200 − 800 = 400 and releasing there
        // requests the page starting at tab1.getChildCount(). When the content is shorter than the
        // viewport the difference is negative and no page is requested.
        translatorTab1_Scroll.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Viewport height, content height and scroll offset are read fresh on each touch
                // event; a ScrollView holds one child, so getChildAt(0) is the whole scrollable
                // content.
                int scrollViewMeasuredHeight = translatorTab1_Scroll.getHeight();
                int scrollViewHeight = translatorTab1_Scroll.getChildAt(0).getHeight();
                int scrollViewScrollY = translatorTab1_Scroll.getScrollY();
                if (scrollViewHeight - scrollViewMeasuredHeight == scrollViewScrollY) {
                    if (MotionEvent.ACTION_UP == event.getAction()) {
                        if (isTab1_canScroll) {
                            //加载更多，从已有条数开始请求
                            int total = tab1.getChildCount();
                            requestTabDatas("/front/subscribeTranslation/getNewSubscribeList", total, "tab1");

                        } else {
                            Util.makeText(hostActivity, "已经到底了!", Toast.LENGTH_LONG);
                        }
                    }

                }
                // Returning false leaves the event unconsumed, so the ScrollView still scrolls and
                // flings as usual.
                return false;
            }
        });

        translatorTab2_Scroll = root.findViewById(R.id.translator_tab2_scroll);
        // Same bottom-release paging as tab1, against tab2, its own flag and its endpoint.
        translatorTab2_Scroll.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                int scrollViewMeasuredHeight = translatorTab2_Scroll.getHeight();
                int scrollViewHeight = translatorTab2_Scroll.getChildAt(0).getHeight();
                int scrollViewScrollY = translatorTab2_Scroll.getScrollY();
                if (scrollViewHeight - scrollViewMeasuredHeight == scrollViewScrollY) {
                    if (MotionEvent.ACTION_UP == event.getAction()) {
                        if (isTab2_canScroll) {
                            int total = tab2.getChildCount();
                            requestTabDatas("/front/subscribeTranslation/getServiceStuffAcceptSubscribeList", total, "tab2");

                        } else {
                            Util.makeText(hostActivity, "已经到底了!", Toast.LENGTH_LONG);
                        }
                    }

                }
                return false;
            }
        });

        translatorTab3_Scroll = root.findViewById(R.id.translator_tab3_scroll);
        // Same bottom-release paging as tab1, against tab3, its own flag and its endpoint.
        translatorTab3_Scroll.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                int scrollViewMeasuredHeight = translatorTab3_Scroll.getHeight();
                int scrollViewHeight = translatorTab3_Scroll.getChildAt(0).getHeight();
                int scrollViewScrollY = translatorTab3_Scroll.getScrollY();
                if (scrollViewHeight - scrollViewMeasuredHeight == scrollViewScrollY) {
                    if (MotionEvent.ACTION_UP == event.getAction()) {
                        if (isTab3_canScroll) {
                            int total = tab3.getChildCount();
                            requestTabDatas("/front/subscribeTranslation/getServiceStaffSubscribeRecordList", total, "tab3");

                        } else {
                            Util.makeText(hostActivity, "已经到底了!", Toast.LENGTH_LONG);
                        }
                    }

                }
                return false;
            }
        });

        translatorTab4_Scroll = root.findViewById(R.id.translator_tab4_scroll);
        // Same bottom-release paging as tab1, against tab4, its own flag and the
        // translation-record endpoint.
        translatorTab4_Scroll.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                int scrollViewMeasuredHeight = translatorTab4_Scroll.getHeight();
                int scrollViewHeight = translatorTab4_Scroll.getChildAt(0).getHeight();
                int scrollViewScrollY = translatorTab4_Scroll.getScrollY();
                if (scrollViewHeight - scrollViewMeasuredHeight == scrollViewScrollY) {
                    if (MotionEvent.ACTION_UP == event.getAction()) {
                        if (isTab4_canScroll) {
                            int total = tab4.getChildCount();
                            requestTabDatas("/front/signLanguage/getServiceStuffTranslationRecord", total, "tab4");

                        } else {
                            Util.makeText(hostActivity, "已经到底了!", Toast.LENGTH_LONG);
                        }
                    }

                }
                return false;
            }
        });

        return root;
    }

    /**
     * Builds a card 80 units high (height through Util.dip2px) in the LinearLayout with id
     * R.id.tab2 under the given root. The content text sits along the bottom, the title along the
     * top, and a share button on the right shares docName with the txt_suffix extension. It
     * differs from addItem only in the target list id and the suffix.
     */
    private void addDocItem(View root, String title, String content, String docName) {
        //add a block
        LinearLayout ll = root.findViewById(R.id.tab2);
        RelativeLayout rl = new RelativeLayout(root.getContext());
        rl.setLayoutParams(new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                Util.dip2px(root.getContext(), 80)));
        // getLayoutParams returns the object just set, so changing its margins edits the card's
        // params in place before the card is added to the list.
        RelativeLayout.LayoutParams rllp = (RelativeLayout.LayoutParams) rl.getLayoutParams();
        int leftmargin = Util.dip2px(root.getContext(), 10);
        rllp.setMargins(leftmargin,
                leftmargin,
                leftmargin,
                Util.dip2px(root.getContext(), 5));
        rl.setBackgroundResource(R.drawable.doc_selector);
        rl.setElevation(5);
        addDetailTextView(root.getContext(), rl, content);
        addTitleTextView(root.getContext(), rl, title);
        addButton(root.getContext(), rl, docName, txt_suffix);

        ll.addView(rl);
    }

    /**
     * Same card as addDocItem, but appended to the R.id.tab1 list under root and sharing docName
     * with the wav_suffix extension.
     */
    private void addItem(View root, String title, String content, String docName) {
        //add a block
        LinearLayout ll = root.findViewById(R.id.tab1);
        RelativeLayout rl = new RelativeLayout(root.getContext());
        rl.setLayoutParams(new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                Util.dip2px(root.getContext(), 80)));
        RelativeLayout.LayoutParams rllp = (RelativeLayout.LayoutParams) rl.getLayoutParams();
        int leftmargin = Util.dip2px(root.getContext(), 10);
        rllp.setMargins(leftmargin,
                leftmargin,
                leftmargin,
                Util.dip2px(root.getContext(), 5));
        rl.setBackgroundResource(R.drawable.doc_selector);
        rl.setElevation(5);
        addDetailTextView(root.getContext(), rl, content);
        addTitleTextView(root.getContext(), rl, title);
        addButton(root.getContext(), rl, docName, wav_suffix);

        ll.addView(rl);
    }

    /**
     * Adds the white content label at the parent's bottom-left with 10-unit left and bottom
     * margins. It gets the selector background only when content equals the wav_file or txt_file
     * string resource; other text keeps the default background.
     */
    private void addDetailTextView(Context context, RelativeLayout rl, String content) {
        TextView textView = new TextView(context);
        if (content.equals(this.getResources().getString(R.string.wav_file))) {
            textView.setBackgroundResource(R.drawable.talk_right_selector);
        } else if (content.equals(this.getResources().getString(R.string.txt_file))) {
            textView.setBackgroundResource(R.drawable.talk_right_selector);
        }
        textView.setTextColor(ContextCompat.getColor(context, R.color.white));
        int verticalPadding = 5;
        textView.setPadding(15, verticalPadding, 15, verticalPadding);
        // addView comes first because a view has no layout params until it joins a parent; the
        // RelativeLayout then supplies RelativeLayout.LayoutParams, which is what lets the cast
        // below succeed.
        rl.addView(textView);
        textView.setText(content);

        RelativeLayout.LayoutParams rllp = (RelativeLayout.LayoutParams) textView.getLayoutParams();
        rllp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        int margin = Util.dip2px(context, 10);
        rllp.setMargins(margin,
                0,
                0,
                margin);
        // Setting the same params object back requests a new layout, so the alignment rule and
        // margins take effect.
        textView.setLayoutParams(rllp);
    }

    /**
     * Adds the title at the parent's top-left with 10-unit left and top margins, using the same
     * add-then-cast order as addDetailTextView.
     */
    private void addTitleTextView(Context context, RelativeLayout rl, String title) {
        TextView textView = new TextView(context);
        rl.addView(textView);
        textView.setText(title);

        RelativeLayout.LayoutParams rllp = (RelativeLayout.LayoutParams) textView.getLayoutParams();
        rllp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        int margin = Util.dip2px(context, 10);
        rllp.setMargins(margin,
                margin,
                0,
                0);
        textView.setLayoutParams(rllp);
    }

    /**
     * Adds a share button centred vertically at the parent's right edge, 40 units high with a
     * 10-unit right margin. A click shares the file named docName + "." + suffix under
     * Util.recordSaveFilePath.
     */
    private void addButton(Context context, RelativeLayout rl, final String docName, final String suffix) {
        Button button = new Button(context);
        rl.addView(button);
        button.setText(R.string.share);
        if (suffix.equals("wav")) {
            button.setBackgroundResource(R.drawable.talk_right_selector);
        } else if (suffix.equals("txt")) {
            button.setBackgroundResource(R.drawable.talk_right_selector);
        }
        button.setTextColor(ContextCompat.getColor(context, R.color.white));

        RelativeLayout.LayoutParams rllp = (RelativeLayout.LayoutParams) button.getLayoutParams();
        rllp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        rllp.addRule(RelativeLayout.CENTER_VERTICAL);
        int margin = Util.dip2px(context, 10);
        rllp.setMargins(0,
                0,
                margin,
                0);
        rllp.height = Util.dip2px(context, 40);
        button.setLayoutParams(rllp);

        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The path is plain concatenation, so Util.recordSaveFilePath has to end with a
                // separator; docName "a1" with suffix "wav" names the file a1.wav in that
                // directory.
                File resultFile = new File(Util.recordSaveFilePath + docName + "." + suffix);
                // FileProvider turns the file into a content URI that the receiving app can read.
                // The authority is the package name plus ".provider" and has to match a declared
                // provider whose paths cover the file; otherwise getUriForFile throws
                // IllegalArgumentException.
                Uri uri = FileProvider.getUriForFile(root.getContext(),
                        root.getContext().getApplicationContext().getPackageName() + ".provider", resultFile);

                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_SEND);
                EsdLog.i(TAG, uri);
                intent.putExtra(android.content.Intent.EXTRA_STREAM, uri);
                intent.setType("*/*");
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(Intent.createChooser(intent, "选择分享应用"));
            }
        });
    }

    /**
     * Posts phoneNum and total (the offset startFrom) as a form to url. A reply whose result field
     * reads true hands tab, startFrom and the message field text to tabHandler. Any other result,
     * an unparsable body, a read error or a connection failure only shows a message, leaving the
     * tab and its flag as they were, so the next bottom release retries the same offset.
     */
    private void requestTabDatas(String url, int startFrom, final String tab) {
        //请求tab列表数据
        CommonOkHttpUtils okHttpUtils = new CommonOkHttpUtils();
        okHttpUtils.registerListener(new OkHttpListener() {
            @Override
            public void onResponse(Response response) {
                //请求到数据了，解析list集合添加到tab里
                JSONObject responseJson;
                try {
                    // The body can be read only once; JSON and read errors both end in the same
                    // retry message.
                    responseJson = new JSONObject(response.body().string());
                    if (responseJson.get("result").toString().equalsIgnoreCase("true")) {
//                        Success
                        Bundle bundle = new Bundle();
                        bundle.putString("type", tab);
                        // The offset travels with the page so tabHandler can check whether the
                        // list still holds that many rows when the page arrives.
                        bundle.putInt("total", startFrom);
                        bundle.putString("listJsonString", responseJson.get("message").toString());
                        Message message = new Message();
                        message.what = 0;
                        message.setData(bundle);
                        // Building rows touches views, so the work goes through tabHandler, whose
                        // looper is that of the thread that constructed the fragment.
                        tabHandler.sendMessage(message);
                    } else {
                        Util.showMessage("", "获取列表失败!", "toast", hostActivity);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    Util.showMessage("", "获取列表失败,请稍后重试!", "toast", hostActivity);
                } catch (IOException e) {
                    e.printStackTrace();
                    Util.showMessage("", "获取列表失败,请稍后重试!", "toast", hostActivity);
                }
            }

            @Override
            public void onFailure() {
                Util.showMessage("", "服务器连接失败请稍后重试!", "toast", hostActivity);
            }
        });
        Map<String, String> params = new HashMap<>();
        params.put("phoneNum", Util.loginedUsername);
        params.put("total", String.valueOf(startFrom));
        okHttpUtils.postFormAsynsRequest(url, params);
    }

    /**
     * Runs on the looper of the thread that constructed the fragment. It maps type to its list,
     * with any value other than tab1, tab2 or tab3 mapping to tab4, and drops the page if the row
     * count has moved. Otherwise it marks the tab exhausted on an empty array or appends one row
     * per element. A JSON error in any element stops the loop, keeps the rows already added from
     * that page, and shows a failure toast.
     */
    private Handler tabHandler = new Handler() {
        @Override
        public void handleMessage(@NonNull Message msg) {
            super.handleMessage(msg);
            String types = msg.getData().getString("type");
            String listJsonString = msg.getData().getString("listJsonString");
            // 列表已不是请求时的条数（重复或清空前的回复），丢弃这一页
            LinearLayout list = types.equalsIgnoreCase("tab1") ? tab1 : types.equalsIgnoreCase("tab2") ? tab2 : types.equalsIgnoreCase("tab3") ? tab3 : tab4;
            // Example: tab1 holds 10 rows and two quick releases at the bottom both request total
            // 10. The first reply adds its rows, taking the count from 10 to 20, so the second
            // reply (total 10) is dropped. Likewise a page requested at 10 that arrives after a
            // pull to refresh has emptied the list is dropped instead of being mixed into the new
            // list.
            if (list.getChildCount() != msg.getData().getInt("total")) {
                return;
            }
            try {
                JSONArray jsonArray = new JSONArray(listJsonString);
                // An empty page means there are no records past the offset, so paging stops for
                // this tab until a reset path sets its flag again.
                if (jsonArray.length() == 0) {
                    if (types.equalsIgnoreCase("tab1")) {
                        isTab1_canScroll = false;
                    } else if (types.equalsIgnoreCase("tab2")) {
                        isTab2_canScroll = false;
                    } else if (types.equalsIgnoreCase("tab3")) {
                        isTab3_canScroll = false;
                    } else if (types.equalsIgnoreCase("tab4")) {
                        isTab4_canScroll = false;
                    }
                } else {
                    // tab1 to tab3 share one row layout and builder; tab4, and any type that does
                    // not match tab1 to tab3, is built as a translation record.
                    for (int i = 0; i < jsonArray.length(); i++) {
                        if (types.equalsIgnoreCase("tab1")
                                || types.equalsIgnoreCase("tab2")
                                || types.equalsIgnoreCase("tab3")) {

                            JSONObject jsonObject = jsonArray.getJSONObject(i);

                            addTab1Tab2Tab3(jsonObject, types);
                        } else {
                            JSONObject jsonObject = jsonArray.getJSONObject(i);

                            addTab4(jsonObject);
                        }

                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
                Util.makeText(hostActivity, "获取列表失败", Toast.LENGTH_LONG);
                return;
            }
        }
    };

    /**
     * Clears all four tabs, re-enables their paging and requests the first page of each. The replies arrive independently
     * and fill their own tabs.
     */
    private void refreshTabs() {
        isTab1_canScroll = true;
        isTab2_canScroll = true;
        isTab3_canScroll = true;
        isTab4_canScroll = true;
        tab1.removeAllViews();
        tab2.removeAllViews();
        tab3.removeAllViews();
        tab4.removeAllViews();

        // The offsets are 0 because the lists were just emptied; each reply passes tabHandler's
        // row-count check only while its tab is still empty.
        requestTabDatas("/front/subscribeTranslation/getNewSubscribeList", 0, "tab1");
        requestTabDatas("/front/subscribeTranslation/getServiceStuffAcceptSubscribeList", 0, "tab2");
        requestTabDatas("/front/subscribeTranslation/getServiceStaffSubscribeRecordList", 0, "tab3");
        requestTabDatas("/front/signLanguage/getServiceStuffTranslationRecord", 0, "tab4");


    }

    /**
     * Inflates one order row and fills it from an order object. tab1 rows get the accept button
     * and tab2 rows the cancel button, each confirming in a CustomDialog before calling
     * acceptSubscribeRequest or cancelSubscribeRequest with the row's orderNumber. The row is
     * appended to the list named by tab, and any other tab value builds the row without adding it.
     * A missing key makes get throw JSONException, which ends tabHandler's loop.
     */
    private void addTab1Tab2Tab3(JSONObject subscribeTranslation, final String tab) throws JSONException {
        // Inflated against the container only for its layout params; the row is attached at the
        // end through addView on the chosen tab.
        View tabsLayout = layoutInflater.inflate(R.layout.fragment_translator_tab1, viewGroupContainer, false);
        // Captured as final so the dialog callbacks below can still use the order number after
        // this method returns.
        final String orderNumber = subscribeTranslation.get("orderNumber").toString();

//        设置tab1按钮为接单
        if (tab.equalsIgnoreCase("tab1")) {
            final Button button = tabsLayout.findViewById(R.id.want_to_translate);
            button.setVisibility(View.VISIBLE);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    final CustomDialog customDialog = new CustomDialog(getContext());
                    customDialog.setTitle("提示");
                    customDialog.setMessage("确定要接单吗? ");
                    // 设置关闭回调

                    customDialog.setCancel("取消", new CustomDialog.IOnCancelListener() {
                        @Override
                        public void onCancel(CustomDialog dialog) {
                        }
                    });

                    customDialog.setConfirm("确定", new CustomDialog.IOnConfirmListener() {
                        @Override
                        public void onConfirm(CustomDialog dialog) {
                            acceptSubscribeRequest(orderNumber);
                        }
                    });
                    customDialog.show();
                }
            });
        }
//        设置tab2按钮为取消订单
        if (tab.equalsIgnoreCase("tab2")) {
            final Button button = tabsLayout.findViewById(R.id.want_to_cancel);
            button.setVisibility(View.VISIBLE);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    final CustomDialog customDialog = new CustomDialog(getContext());
                    customDialog.setTitle("提示");
                    customDialog.setMessage("确定要取消订单吗?");
                    // 设置关闭回调

                    customDialog.setCancel("取消", new CustomDialog.IOnCancelListener() {
                        @Override
                        public void onCancel(CustomDialog dialog) {

                        }
                    });

                    customDialog.setConfirm("确定", new CustomDialog.IOnConfirmListener() {
                        @Override
                        public void onConfirm(CustomDialog dialog) {
                            cancelSubscribeRequest(orderNumber);
                        }
                    });
                    customDialog.show();
                }
            });
        }


        TextView tab1_order_no = tabsLayout.findViewById(R.id.translator_tab1_order_no);
        tab1_order_no.setText("单号：" + subscribeTranslation.get("orderNumber"));

        TextView tab1_start_time = tabsLayout.findViewById(R.id.translator_tab1_start_time);
        tab1_start_time.setText("开始时间：" + subscribeTranslation.get("startServiceTime"));

        TextView tab1_end_time = tabsLayout.findViewById(R.id.translator_tab1_end_time);
        tab1_end_time.setText("结束时间：" + subscribeTranslation.get("endServiceTime"));

        TextView tab1_scene = tabsLayout.findViewById(R.id.translator_tab1_scene);//场景:后台返回类型id,按类型列表转成名称

        // Resolves translationTypeId to a display name through Util.translationTypeList by a
        // case-insensitive string comparison with each entry's id. When the list is empty or no
        // entry matches, the scene view keeps its layout text.
        List<Map<String, String>> translationTypeList = Util.translationTypeList;
        if (!translationTypeList.isEmpty()) {
            for (int i = 0; i < translationTypeList.size(); i++) {
                if (subscribeTranslation.get("translationTypeId").toString().equalsIgnoreCase(translationTypeList.get(i).get("id"))) {
                    tab1_scene.setText("服务场景：" + translationTypeList.get(i).get("name"));
                    break;
                }
            }

        }

        TextView tab1_dialect = tabsLayout.findViewById(R.id.translator_tab1_dialect);
        tab1_dialect.setText("服务方言：" + subscribeTranslation.get("dialect"));

        TextView tab1_location = tabsLayout.findViewById(R.id.translator_tab1_location);
        tab1_location.setText("服务地点：" + subscribeTranslation.get("location"));

        TextView tab1_service_status = tabsLayout.findViewById(R.id.translator_tab1_service_status);
        String tab1_service_status_value = subscribeTranslation.get("serviceStatus").toString();
        // Maps the status code to a label, and a code outside 0–6 leaves the layout text. Only
        // status 2 with a rating other than JSON null shows the star bar; for example
        // evaluateRating 4.5 sets 4.5 stars.
        switch (tab1_service_status_value) {
            case "0":
                tab1_service_status.setText("新发");
                break;
            case "1":
                tab1_service_status.setText("已接");
                break;
            case "2":
                tab1_service_status.setText("完成");
                // JSONObject returns JSONObject.NULL for a JSON null, whose toString is "null",
                // which is why the check compares strings.
                if (!subscribeTranslation.get("evaluateRating").toString().equalsIgnoreCase("null")) {
                    LinearLayout tab1_stars_Layout = tabsLayout.findViewById(R.id.translator_tab1_stars_layout);
                    tab1_stars_Layout.setVisibility(View.VISIBLE);
                    RatingBar tab1_stars = tabsLayout.findViewById(R.id.translator_tab1_stars);
                    tab1_stars.setRating(Float.valueOf(subscribeTranslation.get("evaluateRating").toString()));
                }
                break;
            case "3":
                tab1_service_status.setText("取消");
                break;
            case "4":
                tab1_service_status.setText("中止");
                break;
            case "5":
                tab1_service_status.setText("撤回");
                break;
            case "6":
                tab1_service_status.setText("超时");
                break;
        }

        TextView tab1_online_status = tabsLayout.findViewById(R.id.translator_tab1_online_status);
        // get returns the raw JSON value, so equals("0") is true only for the string "0"; any
        // other value, including the number 0, selects the second label.
        if (subscribeTranslation.get("subscribeType").equals("0")) {
            tab1_online_status.setText("线上");
        } else {
            tab1_online_status.setText("线下");
        }

        TextView tab1_detailed_address = tabsLayout.findViewById(R.id.translator_tab1_detailed_address);
        tab1_detailed_address.setText("详细地址：" + subscribeTranslation.get("detailedAddress"));

        TextView tab1_remark = tabsLayout.findViewById(R.id.translator_tab1_remark);
        tab1_remark.setText("备注：" + subscribeTranslation.get("remark"));

        if (tab.equalsIgnoreCase("tab1")) {
            tab1.addView(tabsLayout);
        } else if (tab.equalsIgnoreCase("tab2")) {
            // The customer service phone line appears only on tab2 rows, and only when
            // Util.serviceInfoShowType is "1" in a case-insensitive comparison.
            if (Util.serviceInfoShowType.equalsIgnoreCase("1")) {
                TextView tab1_customer_service_phone = tabsLayout.findViewById(R.id.translator_customer_service_phone);
                tab1_customer_service_phone.setVisibility(View.VISIBLE);
                tab1_customer_service_phone.setText("客服电话：" + subscribeTranslation.get("customerServicePhone"));
            }

            tab2.addView(tabsLayout);
        } else if (tab.equalsIgnoreCase("tab3")) {
            tab3.addView(tabsLayout);
        }

    }

    /**
     * Reloads all four tabs every time the fragment resumes, including the first show after
     * onCreateView, so coming back from MainActivity2 or another screen always starts from fresh
     * first pages.
     */
    @Override
    public void onResume() {
        super.onResume();
        refreshTabs();
    }

    /**
     * Fills one translation-record row, and the nested subscribeTranslation field decides its
     * shape. A JSON null gives a short row with the booking fields hidden and fixed status and
     * mode labels. Any other value is parsed as an object that supplies dialect, location, status,
     * address and remark.
     */
    private void addTab4(JSONObject translationRecord) throws JSONException {
        View tabsLayout = layoutInflater.inflate(R.layout.fragment_translator_tab4, viewGroupContainer, false);

        TextView tab4_start_time = tabsLayout.findViewById(R.id.translator_tab4_start_time);
        tab4_start_time.setText("开始时间：" + translationRecord.get("startServiceTime"));

        TextView tab4_end_time = tabsLayout.findViewById(R.id.translator_tab4_end_time);
        tab4_end_time.setText("结束时间：" + translationRecord.get("endServiceTime"));

        TextView tab4_scene = tabsLayout.findViewById(R.id.translator_tab4_scene);//场景:后台返回类型id,按类型列表转成名称

        List<Map<String, String>> translationTypeList = Util.translationTypeList;
        if (!translationTypeList.isEmpty()) {
            for (int i = 0; i < translationTypeList.size(); i++) {
                if (translationRecord.get("translationTypeId").toString().equalsIgnoreCase(translationTypeList.get(i).get("id"))) {
                    tab4_scene.setText("场景：" + translationTypeList.get(i).get("name"));
                    break;
                }
            }

        }

        RatingBar tab4_stars = tabsLayout.findViewById(R.id.translator_tab4_stars);
        String evaluateRating = translationRecord.get("evaluateRating").toString();
        // Without a rating the bar keeps its layout default; otherwise the text is parsed as a
        // float, so "3.5" shows three and a half stars.
        if (!evaluateRating.equals("null")) {
            tab4_stars.setRating(Float.valueOf(evaluateRating));
        }


        TextView tab4_service_time = tabsLayout.findViewById(R.id.translator_tab4_service_time);
        String serviceHours = translationRecord.get("serviceHours").toString();
        // Empty or JSON-null durations count as 0 so Double.valueOf does not fail on them.
        if (serviceHours.equalsIgnoreCase("") || serviceHours.equalsIgnoreCase("null")) {
            serviceHours = "0";
        }

        // 毫秒转分钟，保留两位小数
        double exact_service_time = (Double.valueOf(serviceHours) / 1000) / 60;
        // Rounds to two decimals by multiplying by 100, rounding and dividing by 100. Example:
        // 185000 becomes 185 s, then 3.0833 min, then 308.33, rounded to 308, giving 3.08.
        double hundredths = exact_service_time * 100;
        hundredths = Math.round(hundredths);
        double service_time = hundredths / 100;


        // Anything under one minute, including the 0 fallback, shows the under-one text instead of
        // the number.
        tab4_service_time.setText("服务时长：" + (service_time < 1 ? "小于1" : service_time) + "分钟");

        TextView tab4_order_no = tabsLayout.findViewById(R.id.translator_tab4_order_no);
        TextView tab4_dialect = tabsLayout.findViewById(R.id.translator_tab4_dialect);
        TextView tab4_location = tabsLayout.findViewById(R.id.translator_tab4_location);
        TextView tab4_service_status = tabsLayout.findViewById(R.id.translator_tab4_service_status);
        TextView tab4_online_status = tabsLayout.findViewById(R.id.translator_tab4_online_status);
        TextView tab4_detailed_address = tabsLayout.findViewById(R.id.translator_tab4_detailed_address);
        TextView tab4_remark = tabsLayout.findViewById(R.id.translator_tab4_remark);

        tab4_order_no.setText("单号：" + translationRecord.get("orderNumber"));

        String subscribeTranslation = translationRecord.get("subscribeTranslation").toString();

        // toString of a JSON null is "null". Any other value is re-parsed from its string form
        // below, which works whether the server nests an object or sends it as a JSON-encoded
        // string.
        if (subscribeTranslation.equalsIgnoreCase("null")) {
            tab4_dialect.setVisibility(View.GONE);
            tab4_location.setVisibility(View.GONE);
            tab4_service_status.setVisibility(View.VISIBLE);
            tab4_online_status.setVisibility(View.VISIBLE);
            tab4_detailed_address.setVisibility(View.GONE);
            tab4_remark.setVisibility(View.GONE);

            tab4_service_status.setText("完成");
            tab4_online_status.setText("直呼");
        } else {

            JSONObject subscription = new JSONObject(translationRecord.get("subscribeTranslation").toString());

            tab4_dialect.setText("方言：" + subscription.get("dialect"));
            tab4_location.setText("地点：" + subscription.get("location"));

            String tab4_service_status_value = subscription.get("serviceStatus").toString();
            // Same code-to-label mapping as the order rows, without the rating; a code outside 0–6
            // leaves the layout text.
            switch (tab4_service_status_value) {
                case "0":
                    tab4_service_status.setText("新发");
                    break;
                case "1":
                    tab4_service_status.setText("已接");
                    break;
                case "2":
                    tab4_service_status.setText("完成");
                    break;
                case "3":
                    tab4_service_status.setText("取消");
                    break;
                case "4":
                    tab4_service_status.setText("中止");
                    break;
                case "5":
                    tab4_service_status.setText("撤回");
                    break;
                case "6":
                    tab4_service_status.setText("超时");
                    break;
            }

            tab4_online_status.setText("预约");

            tab4_detailed_address.setText("详细地址：" + subscription.get("detailedAddress"));
            tab4_remark.setText("备注：" + subscription.get("remark"));
        }

        tab4.addView(tabsLayout);
    }

    /**
     * Runs after a successful accept (type tab1) or cancel (type tab2). It re-enables paging,
     * empties that tab, reloads it from offset 0 and toasts success, while other types do nothing.
     * Only the named tab is reloaded; the others change on their next switch, refresh or resume.
     */
    private Handler subscribeChangeHandler = new Handler() {
        @Override
        public void handleMessage(@NonNull Message msg) {
            super.handleMessage(msg);
            String types = msg.getData().getString("type");
            if (types.equalsIgnoreCase("tab1")) {
                isTab1_canScroll = true;
                tab1.removeAllViews();
                requestTabDatas("/front/subscribeTranslation/getNewSubscribeList", 0, "tab1");

                Util.makeText(hostActivity, "接单成功", Toast.LENGTH_LONG);

            } else if (types.equalsIgnoreCase("tab2")) {
                isTab2_canScroll = true;
                tab2.removeAllViews();
                requestTabDatas("/front/subscribeTranslation/getServiceStuffAcceptSubscribeList", 0, "tab2");
                Util.makeText(hostActivity, "取消成功", Toast.LENGTH_LONG);

            }

        }
    };

    /**
     * Posts phoneNum and orderNumber to the accept endpoint. A true result posts tab1 to
     * subscribeChangeHandler, so the reload runs on the handler's looper, while a false result
     * shows the server's message field. Parse, read and connection errors show fixed retry
     * messages.
     */
    private void acceptSubscribeRequest(String orderNumber) {
        //请求接单
        CommonOkHttpUtils okHttpUtils = new CommonOkHttpUtils();
        okHttpUtils.registerListener(new OkHttpListener() {
            @Override
            public void onResponse(Response response) {
                JSONObject responseJson;
                try {
                    responseJson = new JSONObject(response.body().string());
                    if (responseJson.get("result").toString().equalsIgnoreCase("true")) {
//                        Success


                        Bundle bundle = new Bundle();
                        bundle.putString("type", "tab1");
                        Message message = new Message();
                        message.what = 0;
                        message.setData(bundle);
                        subscribeChangeHandler.sendMessage(message);
                    } else {
                        Util.showMessage("", responseJson.get("message").toString(), "toast", hostActivity);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    Util.showMessage("", "接单失败,请稍后重试!", "toast", hostActivity);
                } catch (IOException e) {
                    e.printStackTrace();
                    Util.showMessage("", "接单失败,请稍后重试!", "toast", hostActivity);
                }
            }

            @Override
            public void onFailure() {
                Util.showMessage("", "服务器连接失败请稍后重试!", "toast", hostActivity);
            }
        });
        Map<String, String> params = new HashMap<>();
        params.put("phoneNum", Util.loginedUsername);
        params.put("orderNumber", String.valueOf(orderNumber));
        okHttpUtils.postFormAsynsRequest("/front/subscribeTranslation/acceptSubscribe", params);
    }

    /**
     * Mirror of acceptSubscribeRequest against the cancel endpoint; success posts tab2 so that tab
     * is emptied and reloaded from offset 0.
     */
    private void cancelSubscribeRequest(String orderNumber) {
        //请求取消订单
        CommonOkHttpUtils okHttpUtils = new CommonOkHttpUtils();
        okHttpUtils.registerListener(new OkHttpListener() {
            @Override
            public void onResponse(Response response) {
                JSONObject responseJson;
                try {
                    responseJson = new JSONObject(response.body().string());
                    if (responseJson.get("result").toString().equalsIgnoreCase("true")) {
//                        Success
                        Bundle bundle = new Bundle();
                        bundle.putString("type", "tab2");
                        Message message = new Message();
                        message.what = 0;
                        message.setData(bundle);
                        subscribeChangeHandler.sendMessage(message);
                    } else {
                        Util.showMessage("", responseJson.get("message").toString(), "toast", hostActivity);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    Util.showMessage("", "取消订单失败,请稍后重试!", "toast", hostActivity);
                } catch (IOException e) {
                    e.printStackTrace();
                    Util.showMessage("", "取消订单失败,请稍后重试!", "toast", hostActivity);
                }
            }

            @Override
            public void onFailure() {
                Util.showMessage("", "服务器连接失败请稍后重试!", "toast", hostActivity);
            }
        });
        Map<String, String> params = new HashMap<>();
        params.put("phoneNum", Util.loginedUsername);
        params.put("orderNumber", String.valueOf(orderNumber));
        okHttpUtils.postFormAsynsRequest("/front/subscribeTranslation/cancelSubscribe", params);
    }

}
