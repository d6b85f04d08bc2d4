/*
 * Shows the logged-in user's translation orders in two tabs, current orders and history, as cards
 * that are inflated one at a time and appended to a LinearLayout per tab. Pages are fetched by
 * POST with the tab's current card count as the offset. The reply goes through tabHandler, which
 * only appends it if that count has not changed since the request, and an empty page stops further
 * loading until the tab is reset. Buttons on current-order cards confirm in a dialog, then call
 * changeSubscribeRequest. Its reply reaches subscribeChangeHandler, which either opens the
 * evaluation screen or reloads the first tab. A second set of helpers builds share cards for files
 * in the local recording folder.
 */
package com.rentedex.changting.ui.order;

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
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.rentedex.changting.EvaluateActivity;
import com.rentedex.changting.OrderActivity;
import com.rentedex.changting.R;
import com.rentedex.changting.TitleActivity;
import com.rentedex.changting.common.CommonOkHttpUtils;
import com.rentedex.changting.common.CustomDialog;
import com.rentedex.changting.common.EsdLog;
import com.rentedex.changting.common.OkHttpListener;
import com.rentedex.changting.common.Util;
import com.rentedex.changting.ui.home.SignLanguageTranslationOkHttp;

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

public class OrderFragment extends Fragment {

    /**
     * Bundle key under which newInstance stores its text argument.
     */
    private static final String ARG_SHOW_TEXT = "text";
    private static final String TAG = "OrderFragment";

    /**
     * Kept from onCreateView so addOrder can inflate cards later, from tabHandler, with this
     * container's layout params but without attaching them (the false flag), since addOrder adds
     * each card to a tab itself.
     */
    private LayoutInflater layoutInflater;
    private ViewGroup viewGroupContainer;

    /**
     * Created in getAudioList and used there to turn the millisecond number in a recording's file
     * name into a readable time.
     */
    private SimpleDateFormat dateformat;
    /**
     * The two suffixes tell recording files apart in getAudioList, and addButton uses them to
     * rebuild the file name to share.
     */
    private final String txt_suffix = "txt";
    private final String wav_suffix = "wav";

    private View root;

    private SwipeRefreshLayout orderTab1_SwipeRefreshLayout;
    private SwipeRefreshLayout orderTab2_SwipeRefreshLayout;

    /**
     * Card containers of the two tabs; their child count doubles as the paging offset sent to the
     * server and checked again in tabHandler.
     */
    private LinearLayout tab1;
    private LinearLayout tab2;

    private Context context;

    /**
     * Cleared when a page comes back empty; while false, reaching the bottom shows a toast instead
     * of requesting. Refresh, tab switch, resume and a successful order change set them true
     * again.
     */
    private boolean isTab1_canScroll = true;
    private boolean isTab2_canScroll = true;

    private ScrollView orderTab1_Scroll;
    private ScrollView orderTab2_Scroll;

    /**
     * Both handlers use the no-argument constructor, so they deliver on the Looper of the thread
     * that builds the fragment. tabHandler receives list pages and subscribeChangeHandler receives
     * the results of order actions.
     */
    private Handler tabHandler,subscribeChangeHandler;

    public OrderFragment() {
        tabHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                // These keys match the Bundle filled in requestTabDatas: "type" is "tab1" or
                // "tab2", "total" is the offset the page was requested at, and "listJsonString" is
                // the page as JSON text.
                String tabType = msg.getData().getString("type");
                String listJsonString = msg.getData().getString("listJsonString");
                // 列表已不是请求时的条数（重复或清空前的回复），丢弃这一页
                if ((tabType.equalsIgnoreCase("tab1") ? tab1 : tab2).getChildCount() != msg.getData().getInt("total")) {
                    return;
                }
                JSONArray array = null;
                try {
                    array = new JSONArray(listJsonString);
                    // An empty array means nothing lies beyond this offset, so the matching tab's
                    // flag is cleared and later bottom touches stop asking.
                    if (array.length() == 0) {
                        if (tabType.equalsIgnoreCase("tab1")) {
                            isTab1_canScroll = false;
                        } else {
                            isTab2_canScroll = false;
                        }
                        return;
                    }
                    // Cards are appended in array order after the existing ones, so the next
                    // load-more offset becomes the new child count.
                    for (int i = 0; i < array.length(); i++) {
                        JSONObject subscribeTranslation = array.getJSONObject(i);
                        addOrder(subscribeTranslation, tabType);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    Util.makeText(context,"获取列表失败",Toast.LENGTH_LONG);
                }
            }
        };

        subscribeChangeHandler = new Handler(){
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                String tabType = msg.getData().getString("type");
                // Only tab1 changes are acted on; any other type is ignored.
                if(tabType.equalsIgnoreCase("tab1")){
                    String changeType = msg.getData().getString("changeType");
                    // Ending an order leads to the evaluation screen. Any other change type, such
                    // as revocationSubscribe or cancelSubscribe, reloads the first tab instead.
                    if(changeType.equalsIgnoreCase("endSubscribe")){
                        String serviceStuffPhone = msg.getData().getString("serviceStuffPhone");
                        String orderNumber = msg.getData().getString("orderNumber");
                        String subscribeType = msg.getData().getString("subscribeType");
                        Intent intent = new Intent(context, EvaluateActivity.class);
                        // subscribeType "0" becomes translationModeType "1", and every other value
                        // becomes "2".
                        if(subscribeType.equals("0")){   //线上
                            intent.putExtra("translationModeType", "1");
                        }else{
                            intent.putExtra("translationModeType", "2");
                        }
                        intent.putExtra("orderNumber", orderNumber);
                        intent.putExtra("serviceStuffPhone", serviceStuffPhone);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);
                    }else{
                        // Paging is re-enabled and the cards are cleared before requesting offset
                        // 0. That way the reply's total of 0 matches the empty container in
                        // tabHandler, and the changed card is redrawn with its new status.
                        isTab1_canScroll = true;
                        tab1.removeAllViews();
                        requestTabDatas("/front/subscribeTranslation/getClientPublishSubscribeList",0,"tab1");
                        Util.makeText(context,"修改成功!",Toast.LENGTH_LONG);
                    }
                }
            }
        };

    }

    /**
     * Factory that places the given text in the argument Bundle under ARG_SHOW_TEXT before the
     * fragment is attached.
     */
    public static OrderFragment newInstance(String text) {
        OrderFragment fragment = new OrderFragment();
        Bundle args = new Bundle();
        args.putString(ARG_SHOW_TEXT, text);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Every return to this fragment drops all cards and reloads page one of both tabs, so
        // changes made on other screens show up. refreshTabs re-enables paging on both.
        refreshTabs();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        ((TitleActivity) getActivity()).getExt().setVisibility(View.INVISIBLE);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {


        // Saved for addOrder, which inflates cards outside onCreateView.
        layoutInflater = inflater;
        viewGroupContainer = container;

        root = inflater.inflate(R.layout.fragment_order, container, false);
        // Cached because the toasts, dialogs and intents started from network callbacks and
        // handlers all use this field.
        context = getContext();

        // The cast throws ClassCastException unless the host is a TitleActivity. Its extension
        // view is relabelled and becomes a link to OrderActivity.
        TitleActivity titleActivity = ((TitleActivity) getActivity());
        titleActivity.getExt().setVisibility(View.VISIBLE);
        titleActivity.getExt().setText(R.string.ACTIVITY_TITLE_ORDER);
        titleActivity.setTitle(R.string.ACTIVITY_TITLE_TRANSLATION);

        titleActivity.getExt().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(context, OrderActivity.class);
                startActivity(intent);
            }
        });

        TabHost tabHost = root.findViewById(R.id.tabHost);
        tab1 = root.findViewById(R.id.order_tab1);
        tab2 = root.findViewById(R.id.order_tab2);

        // A TabHost found with findViewById must have setup() called before addTab, or adding tabs
        // fails.
        tabHost.setup();

        // The tags "tab1" and "tab2" are the same strings used as tabType everywhere, including
        // the switch in onTabChanged.
        tabHost.addTab(tabHost.newTabSpec("tab1").setIndicator("我的订单", null).setContent(R.id.orderTab1_SwipeRefreshLayout));
        tabHost.addTab(tabHost.newTabSpec("tab2").setIndicator("历史订单", null).setContent(R.id.orderTab2_SwipeRefreshLayout));

        // Switching tabs rebuilds the tab being shown from offset 0; the tab being left keeps its
        // cards.
        tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
            @Override
            public void onTabChanged(String s) {
                switch (s) {
                    case "tab1":
                        isTab1_canScroll = true;
                        tab1.removeAllViews();
                        requestTabDatas("/front/subscribeTranslation/getClientPublishSubscribeList", 0, "tab1");
                        break;
                    case "tab2":
                        isTab2_canScroll = true;
                        tab2.removeAllViews();
                        requestTabDatas("/front/subscribeTranslation/getClientSubscribeRecordList", 0, "tab2");
                        break;
                    default:
                        break;
                }
            }
        });

        orderTab1_SwipeRefreshLayout = root.findViewById(R.id.orderTab1_SwipeRefreshLayout);
        orderTab1_SwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // 刷新订单列表
                isTab1_canScroll = true;
                tab1.removeAllViews();
                requestTabDatas("/front/subscribeTranslation/getClientPublishSubscribeList", 0, "tab1");
                // The spinner is stopped right away while the request is still running, so it does
                // not show how long the load takes.
                orderTab1_SwipeRefreshLayout.setRefreshing(false);
            }
        });

        orderTab2_SwipeRefreshLayout = root.findViewById(R.id.orderTab2_SwipeRefreshLayout);
        orderTab2_SwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // 刷新订单列表
                isTab2_canScroll = true;
                tab2.removeAllViews();
                requestTabDatas("/front/subscribeTranslation/getClientSubscribeRecordList", 0, "tab2");
                orderTab2_SwipeRefreshLayout.setRefreshing(false);
            }
        });

        orderTab1_Scroll = root.findViewById(R.id.order_tab1_scroll);
        orderTab1_Scroll.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                // This is true only when scrolled to the very end. For example, with 2000 px of
                // content, an 800 px viewport and scrollY 1200, 2000 - 800 = 1200 counts as the
                // bottom. If the content is shorter than the viewport, the difference is negative
                // and never equals scrollY, so a short list never loads more by touch.
                if (orderTab1_Scroll.getChildAt(0).getHeight() - orderTab1_Scroll.getHeight() == orderTab1_Scroll.getScrollY()) {
                    //加载更多功能的代码
                    if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
                        if (!isTab1_canScroll) {
                            Util.makeText(context, "已经到底了！", Toast.LENGTH_LONG);
                            return false;
                        }
                        // With 10 cards the request asks for items from offset 10, and tabHandler
                        // accepts the reply only if the tab still has exactly 10 cards.
                        int already = tab1.getChildCount();
                        requestTabDatas("/front/subscribeTranslation/getClientPublishSubscribeList", already, "tab1");
                    }
                }
                // Returning false leaves the touch to the ScrollView, so scrolling itself is
                // unaffected.
                return false;
            }
        });

        orderTab2_Scroll = root.findViewById(R.id.order_tab2_scroll);
        orderTab2_Scroll.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                // Same bottom test and paging rules as the first tab, applied to the history list
                // and its own flag.
                if (orderTab2_Scroll.getChildAt(0).getHeight() - orderTab2_Scroll.getHeight() == orderTab2_Scroll.getScrollY()) {
                    //加载更多功能的代码
                    if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
                        if (!isTab2_canScroll) {
                            Util.makeText(context, "已经到底了！", Toast.LENGTH_LONG);
                            return false;
                        }
                        int already = tab2.getChildCount();
                        requestTabDatas("/front/subscribeTranslation/getClientSubscribeRecordList", already, "tab2");
                    }
                }
                return false;
            }
        });

        return root;
    }

    /**
     * Creates the recording folder if it is missing, then walks listFiles from the last entry to
     * the first. Each name is split at dots: the first part must be a millisecond count and the
     * second the extension. For example, "123.wav" gives ["123", "wav"] and a wav card. Other
     * extensions are skipped, a first part that is not a long throws NumberFormatException, and a
     * name with no dot throws on namePart[1].
     */
    private void getAudioList(View root) {
        dateformat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        File directory = new File(Util.recordSaveFilePath);
        if (!directory.exists()) {
            directory.mkdirs();
        }
        File[] files = directory.listFiles();
        if ((files != null) && (files.length > 0)) {
            for (int i = files.length - 1; i >= 0; i--) {
                String[] namePart = files[i].getName().split("\\.");
                EsdLog.i(TAG, namePart[0]);
                String dateStr = dateformat.format(Long.valueOf(namePart[0]));
                if (namePart[1].equalsIgnoreCase(wav_suffix)) {
                    addItem(root, dateStr, getResources().getString(R.string.wav_file), namePart[0]);
                } else if (namePart[1].equalsIgnoreCase(txt_suffix)) {
                    addDocItem(root, dateStr, getResources().getString(R.string.txt_file), namePart[0]);
                }
            }
        }
    }

    /**
     * Builds a share card for a text file and adds it to the view with id tab2 found under the
     * given root. The card has the title at top left, a detail badge at bottom left and a share
     * button on the right.
     */
    private void addDocItem(View root, String title, String detail, String item_prefix) {
        LinearLayout tab2 = root.findViewById(R.id.tab2);
        int width = Util.dip2px(root.getContext(), 80);
        RelativeLayout relativeLayout = new RelativeLayout(root.getContext());
        // RelativeLayout.LayoutParams takes width then height, so the card fills the width and is
        // 80 dp tall.
        relativeLayout.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, width));

        // The object fetched here is the one just set on the card, so changing its margins takes
        // effect without setting it again.
        RelativeLayout.LayoutParams layout = (RelativeLayout.LayoutParams) relativeLayout.getLayoutParams();
        int margin = Util.dip2px(root.getContext(), 10);
        layout.setMargins(margin, margin, margin, Util.dip2px(root.getContext(), 5));

        relativeLayout.setBackgroundResource(R.drawable.doc_selector);

        relativeLayout.setElevation(5);

        addDetailTextView(root.getContext(), relativeLayout, detail);
        addTitleTextView(root.getContext(), relativeLayout, title);
        addButton(root.getContext(), relativeLayout, item_prefix, txt_suffix);
        tab2.addView(relativeLayout);
    }

    /**
     * Same card layout as addDocItem, but for a wav recording, and added to the view with id tab1.
     */
    private void addItem(View root, String title, String detail, String item_prefix) {
        LinearLayout tab1 = root.findViewById(R.id.tab1);

        int width = Util.dip2px(root.getContext(), 80);
        RelativeLayout relativeLayout = new RelativeLayout(root.getContext());
        relativeLayout.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, width));

        RelativeLayout.LayoutParams layout = (RelativeLayout.LayoutParams) relativeLayout.getLayoutParams();
        int margin = Util.dip2px(root.getContext(), 10);
        layout.setMargins(margin, margin, margin, Util.dip2px(root.getContext(), 5));

        relativeLayout.setBackgroundResource(R.drawable.doc_selector);

        relativeLayout.setElevation(5);

        addDetailTextView(root.getContext(), relativeLayout, detail);
        addTitleTextView(root.getContext(), relativeLayout, title);
        addButton(root.getContext(), relativeLayout, item_prefix, wav_suffix);
        tab1.addView(relativeLayout);
    }

    private void addDetailTextView(Context context, RelativeLayout relativeLayout, String detail) {
        TextView textView = new TextView(context);
        // The badge background is picked by comparing the text with the two file-type strings; any
        // other text leaves the default background.
        if (detail.equals(getResources().getString(R.string.wav_file))) {
            textView.setBackgroundResource(R.drawable.talk_right_selector);
        } else if (detail.equals(getResources().getString(R.string.txt_file))) {
            textView.setBackgroundResource(R.drawable.talk_right_selector);
        }
        textView.setTextColor(getActivity().getColor(R.color.white));
        // Padding is given in raw pixels, not converted from dp like the margins.
        textView.setPadding(15, 5, 15, 5);

        // The view is added before its params are read. addView gives it default
        // RelativeLayout.LayoutParams, so the cast below works; read before adding,
        // getLayoutParams would return null.
        relativeLayout.addView(textView);

        textView.setText(detail);

        RelativeLayout.LayoutParams layout = (RelativeLayout.LayoutParams) textView.getLayoutParams();
        layout.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        int margin = Util.dip2px(context, 10);
        layout.setMargins(margin, 0, 0, margin);
        textView.setLayoutParams(layout);
    }

    private void addTitleTextView(Context context, RelativeLayout relativeLayout, String title) {
        TextView textView = new TextView(context);

        // Added first for the same reason as in addDetailTextView: getLayoutParams needs the
        // params that addView supplies.
        relativeLayout.addView(textView);

        textView.setText(title);
        RelativeLayout.LayoutParams layout = (RelativeLayout.LayoutParams) textView.getLayoutParams();
        layout.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        int margin = Util.dip2px(context, 10);
        layout.setMargins(margin, margin, 0, 0);
        textView.setLayoutParams(layout);
    }

    private void addButton(Context context, RelativeLayout relativeLayout, String item_prefix, String suffix) {
        Button button = new Button(context);
        // Added before the params are cast and edited below, so they exist as
        // RelativeLayout.LayoutParams.
        relativeLayout.addView(button);
        button.setText(R.string.share);
        if (suffix.equals(wav_suffix)) {
            button.setBackgroundResource(R.drawable.talk_right_selector);
        } else if (suffix.equals(txt_suffix)) {
            button.setBackgroundResource(R.drawable.talk_right_selector);
        }
        button.setTextColor(ContextCompat.getColor(context, R.color.white));

        RelativeLayout.LayoutParams layout = (RelativeLayout.LayoutParams) button.getLayoutParams();
        layout.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        layout.addRule(RelativeLayout.CENTER_VERTICAL);
        layout.setMargins(0, 0, Util.dip2px(context, 10), 0);
        // The height is fixed at 40 dp, and the width stays as the default params give it.
        layout.height = Util.dip2px(context, 40);
        button.setLayoutParams(layout);

        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The path is joined without a separator. recordSaveFilePath must end with one for
                // prefix "123" and suffix "wav" to give the same file that getAudioList listed.
                File file = new File(Util.recordSaveFilePath + item_prefix + "." + suffix);
                // The authority is the package name plus ".provider" and must match a FileProvider
                // declared by the app. getUriForFile throws IllegalArgumentException for a file
                // outside that provider's configured paths.
                Uri uri = FileProvider.getUriForFile(root.getContext(), root.getContext().getApplicationContext().getPackageName() + ".provider", file);
                Intent shareIntent = new Intent();
                shareIntent.setAction(Intent.ACTION_SEND);
                EsdLog.i(TAG, uri);
                shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
                // A wildcard type plus a chooser lets the user pick any app that accepts an
                // ACTION_SEND stream.
                shareIntent.setType("*/*");
                shareIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(Intent.createChooser(shareIntent, "选择分享应用"));
            }
        });
    }

    /**
     * Posts phoneNum and total (the offset) to the given list URL. On result "true" the "message"
     * field is taken as the page and handed to tabHandler together with tabType and the offset, so
     * views are only touched in the handler.
     */
    private void requestTabDatas(String url, int already, String tabType) {
        CommonOkHttpUtils client = new CommonOkHttpUtils();
        client.registerListener(new OkHttpListener() {
            @Override
            public void onResponse(Response response) {
                try {
                    // The body is read once into a string and parsed; OkHttp's body can be
                    // consumed only one time.
                    JSONObject responseJson = new JSONObject(response.body().string());
                    // The result is compared as text, ignoring case, so both a JSON boolean true
                    // and the string "true" pass.
                    String result = responseJson.get("result").toString();
                    if (result.equalsIgnoreCase("true")) {
                        Bundle bundle = new Bundle();
                        bundle.putString("type", tabType);
                        // The offset is echoed back as "total" so tabHandler can compare it with
                        // the tab's card count when the reply arrives.
                        bundle.putInt("total", already);
                        // toString of the JSONArray in "message" gives its JSON text, which
                        // tabHandler parses again.
                        String listJsonString = responseJson.get("message").toString();
                        bundle.putString("listJsonString", listJsonString);
                        Message msg = new Message();
                        msg.what = 0;
                        msg.setData(bundle);
                        tabHandler.sendMessage(msg);
                    } else {
                        Util.showMessage("", "获取列表失败!", "toast", context);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    Util.showMessage("", "获取列表失败,请稍后重试!", "toast", context);
                } catch (IOException e) {
                    e.printStackTrace();
                    Util.showMessage("", "获取列表失败,请稍后重试!", "toast", context);
                }
            }

            @Override
            public void onFailure() {
                Util.showMessage("", "服务器连接失败请稍后重试!", "toast", context);
            }
        });
        // Each call makes its own client and listener, so several requests for one tab can be
        // running at once; tabHandler's count check decides which reply is kept.
        Map<String, String> param = new HashMap<>();
        param.put("phoneNum", Util.loginedUsername);
        param.put("total", String.valueOf(already));
        client.postFormAsynsRequest(url, param);
    }

    /**
     * Clears both tabs and reloads both from offset 0. It uses tab1 and tab2, so it must run after
     * onCreateView has assigned them.
     */
    private void refreshTabs(){
        isTab1_canScroll = true;
        isTab2_canScroll = true;
        tab1.removeAllViews();
        tab2.removeAllViews();
        requestTabDatas("/front/subscribeTranslation/getClientPublishSubscribeList", 0, "tab1");
        requestTabDatas("/front/subscribeTranslation/getClientSubscribeRecordList", 0, "tab2");
    }

    /**
     * Inflates one order card for either tab and fills it from the JSON object. Action buttons are
     * shown only when tabType is "tab1". Values are joined into text by concatenation, so a JSON
     * null shows as "null". JSONObject.get throws JSONException for any missing key, and the
     * exception propagates to tabHandler.
     */
    private void addOrder(JSONObject subscribeTranslation, final String tabType) throws JSONException {
        View layout = layoutInflater.inflate(R.layout.fragment_order_tab1, viewGroupContainer, false);
        TextView order_no = layout.findViewById(R.id.order_tab1_order_no);
        final String orderNumber = subscribeTranslation.get("orderNumber").toString();
        order_no.setText("单号：" + orderNumber);
        TextView start_time = layout.findViewById(R.id.order_tab1_start_time);
        start_time.setText("开始时间：" + subscribeTranslation.get("startServiceTime"));
        TextView end_time = layout.findViewById(R.id.order_tab1_end_time);
        end_time.setText("结束时间：" + subscribeTranslation.get("endServiceTime"));
        TextView scene = layout.findViewById(R.id.order_tab1_scene);
        // The scene name is looked up by id in the shared type list. If the list is empty or has
        // no match, the scene view keeps its text from the layout.
        List<Map<String, String>> translateTypeList = Util.translationTypeList;
        final String translationTypeId = subscribeTranslation.get("translationTypeId").toString();
        if (!translateTypeList.isEmpty()) {
            for (int i = 0; i < translateTypeList.size(); i++) {
                if (translationTypeId.equalsIgnoreCase(translateTypeList.get(i).get("id"))) {
                    scene.setText("服务场景：" + translateTypeList.get(i).get("name"));
                    break;
                }
            }
        }
        TextView dialect = layout.findViewById(R.id.order_tab1_dialect);
        dialect.setText("服务方言：" + subscribeTranslation.get("dialect"));
        TextView location = layout.findViewById(R.id.order_tab1_location);
        location.setText("服务地点：" + subscribeTranslation.get("location"));
        TextView online_status = layout.findViewById(R.id.order_tab1_online_status);
        final String subscribeType = subscribeTranslation.get("subscribeType").toString();
        if (subscribeType.equals("0")) {   //线上
            online_status.setText("线上");
        } else {
            online_status.setText("线下");
        }
        int receiveFlag = 0;
        JSONObject serviceStuff = null;
        // A JSON null converts to the text "null", so any other value is taken as a staff object.
        // Its text is parsed again into a JSONObject, and receiveFlag records that staff details
        // exist.
        if (!subscribeTranslation.get("serviceStuff").toString().equalsIgnoreCase("null")) {
            receiveFlag = 1;
            serviceStuff = new JSONObject(subscribeTranslation.get("serviceStuff").toString());
        }
        TextView service_status = layout.findViewById(R.id.order_tab1_service_status);
        final String status = subscribeTranslation.get("serviceStatus").toString();
        // Status codes map to labels. Only "0", "1" and "7" add buttons, and only on the
        // current-orders tab. "2" may show a rating, and unknown codes leave the label unset.
        switch (status) {
            case "0":   //新发
                service_status.setText("新发");
                if (tabType.equalsIgnoreCase("tab1")) {
                    Button revocation_subscribe = layout.findViewById(R.id.rescind_subscribe);
                    revocation_subscribe.setVisibility(View.VISIBLE);
                    revocation_subscribe.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            CustomDialog dialog = new CustomDialog(getContext());
                            dialog.setTitle("提示");
                            dialog.setMessage("确定要撤回订单吗? ");
                            dialog.setCancel("取消", new CustomDialog.IOnCancelListener() {
                                @Override
                                public void onCancel(CustomDialog dialog) {
                                }
                            });
                            dialog.setConfirm("确定", new CustomDialog.IOnConfirmListener() {
                                @Override
                                public void onConfirm(CustomDialog dialog) {
                                    // No order map is passed, so on success subscribeChangeHandler
                                    // takes its reload branch instead of opening the evaluation
                                    // screen.
                                    changeSubscribeRequest("/front/subscribeTranslation/revocationSubscribe", orderNumber, "tab1", "revocationSubscribe",null);
                                }
                            });
                            dialog.show();
                        }
                    });
                }
                break;
            case "1":   //已接
                service_status.setText("已接");
                if (tabType.equalsIgnoreCase("tab1")) {
                    if (receiveFlag != 0) {
                        // A display setting of "0" shows the staff name, phone and WeChat. Any
                        // other value shows only the customer-service phone from the same staff
                        // object.
                        if (Util.serviceInfoShowType.equalsIgnoreCase("0")) {
                            TextView service_stuff_name = layout.findViewById(R.id.service_stuff_name);
                            service_stuff_name.setVisibility(View.VISIBLE);
                            service_stuff_name.setText("服务人员：" + serviceStuff.get("name"));

                            TextView service_stuff_phone = layout.findViewById(R.id.service_stuff_phone);
                            service_stuff_phone.setVisibility(View.VISIBLE);
                            service_stuff_phone.setText("服务人员电话：" + serviceStuff.get("phoneNum"));

                            TextView service_stuff_weChat = layout.findViewById(R.id.service_stuff_weChat);
                            service_stuff_weChat.setVisibility(View.VISIBLE);
                            service_stuff_weChat.setText("服务人员微信：" + serviceStuff.get("weChatNum"));
                        } else {    //客服
                            TextView service_stuff_phone = layout.findViewById(R.id.customer_service_phone);
                            service_stuff_phone.setVisibility(View.VISIBLE);
                            service_stuff_phone.setText("客服电话：" + serviceStuff.get("customerServicePhone"));
                        }
                    }
                    Button cancel_subscribe = layout.findViewById(R.id.cancel_subscribe);
                    cancel_subscribe.setVisibility(View.VISIBLE);
                    cancel_subscribe.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) { //取消订单
                            CustomDialog dialog = new CustomDialog(getContext());
                            dialog.setTitle("提示");
                            dialog.setMessage("确定要取消订单吗? ");
                            dialog.setCancel("取消", new CustomDialog.IOnCancelListener() {
                                @Override
                                public void onCancel(CustomDialog dialog) {
                                }
                            });
                            dialog.setConfirm("确定", new CustomDialog.IOnConfirmListener() {
                                @Override
                                public void onConfirm(CustomDialog dialog) {
                                    changeSubscribeRequest("/front/subscribeTranslation/cancelSubscribe", orderNumber, "tab1", "cancelSubscribe",null);
                                }
                            });
                            dialog.show();
                        }
                    });

                    // The phone is read from the order itself, not from the serviceStuff object,
                    // so this key must exist even when no staff object is present.
                    final String serviceStuffPhone = subscribeTranslation.get("serviceStuffPhone").toString();
                    // Online orders ("0") get a call button, and all other orders get an end
                    // button.
                    if (subscribeType.equals("0")) {   //线上
                        Button call_translator = layout.findViewById(R.id.call_translator);
                        call_translator.setVisibility(View.VISIBLE);
                        call_translator.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                CustomDialog dialog = new CustomDialog(getContext());
                                dialog.setTitle("提示");
                                dialog.setMessage("确定要现在进行呼叫吗? ");
                                dialog.setCancel("取消", new CustomDialog.IOnCancelListener() {
                                    @Override
                                    public void onCancel(CustomDialog dialog) {
                                    }
                                });
                                dialog.setConfirm("确定", new CustomDialog.IOnConfirmListener() {
                                    @Override
                                    public void onConfirm(CustomDialog dialog) {
                                        SignLanguageTranslationOkHttp.requestSignLanguageTranslationDesignateServiceStuffWithPhoneNumber(serviceStuffPhone, getContext(), translationTypeId, "1",orderNumber);
                                    }
                                });
                                dialog.show();
                            }
                        });
                    } else {
                        Button end_subscribe = layout.findViewById(R.id.end_subscribe);
                        end_subscribe.setVisibility(View.VISIBLE);
                        end_subscribe.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                CustomDialog dialog = new CustomDialog(getContext());
                                dialog.setTitle("提示");
                                dialog.setMessage("确定要结束订单吗? ");
                                dialog.setCancel("取消", new CustomDialog.IOnCancelListener() {
                                    @Override
                                    public void onCancel(CustomDialog dialog) {
                                    }
                                });
                                dialog.setConfirm("确定", new CustomDialog.IOnConfirmListener() {
                                    @Override
                                    public void onConfirm(CustomDialog dialog) {
                                        // The order number, staff phone and subscribe type travel
                                        // with the request so that subscribeChangeHandler can fill
                                        // the EvaluateActivity intent from them after success.
                                        Map<String,String> map = new HashMap<>();
                                        map.put("orderNumber",orderNumber);
                                        map.put("serviceStuffPhone",serviceStuffPhone);
                                        map.put("subscribeType",subscribeType);
                                        changeSubscribeRequest("/front/subscribeTranslation/endSubscribe", orderNumber, "tab1", "endSubscribe",map);
                                    }
                                });
                                dialog.show();
                            }
                        });
                    }
                }
                break;
            case "2":   //完成
                service_status.setText("完成");
                Object evaluate_rating = subscribeTranslation.get("evaluateRating");
                // A null rating leaves the stars hidden. Otherwise the text goes through
                // Float.valueOf, so it must be numeric.
                if (!evaluate_rating.toString().equalsIgnoreCase("null")) {
                    LinearLayout stars_layout = layout.findViewById(R.id.order_tab1_stars_layout);
                    stars_layout.setVisibility(View.VISIBLE);
                    RatingBar stars = layout.findViewById(R.id.order_tab1_stars);
                    stars.setRating(Float.valueOf(evaluate_rating.toString()));
                }
                break;
            case "3":   //取消
                service_status.setText("取消");
                break;
            // Codes "3" and "4" both show the same cancelled label.
            case "4":   //取消
                service_status.setText("取消");
                break;
            case "5":   //撤回
                service_status.setText("撤回");
                break;
            case "6":
                service_status.setText("超时");
                break;
            case "7":
                service_status.setText("待结束");
                // Status "7" on the current tab gets both the end and call buttons, whatever the
                // subscribe type is.
                if (tabType.equalsIgnoreCase("tab1")) {
                    final String serviceStuffPhone = subscribeTranslation.get("serviceStuffPhone").toString();
                    Button end_subscribe = layout.findViewById(R.id.end_subscribe);
                    end_subscribe.setVisibility(View.VISIBLE);
                    end_subscribe.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            CustomDialog dialog = new CustomDialog(getContext());
                            dialog.setTitle("提示");
                            dialog.setMessage("确定要结束订单吗? ");
                            dialog.setCancel("取消", new CustomDialog.IOnCancelListener() {
                                @Override
                                public void onCancel(CustomDialog dialog) {
                                }
                            });
                            dialog.setConfirm("确定", new CustomDialog.IOnConfirmListener() {
                                @Override
                                public void onConfirm(CustomDialog dialog) {
                                    Map<String,String> map = new HashMap<>();
                                    map.put("orderNumber",orderNumber);
                                    map.put("serviceStuffPhone",serviceStuffPhone);
                                    map.put("subscribeType",subscribeType);
                                    changeSubscribeRequest("/front/subscribeTranslation/endSubscribe", orderNumber, "tab1", "endSubscribe",map);                                }
                            });
                            dialog.show();
                        }
                    });
                    Button call_translator = layout.findViewById(R.id.call_translator);
                    call_translator.setVisibility(View.VISIBLE);
                    call_translator.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            CustomDialog dialog = new CustomDialog(getContext());
                            dialog.setTitle("提示");
                            dialog.setMessage("确定要现在进行呼叫吗? ");
                            dialog.setCancel("取消", new CustomDialog.IOnCancelListener() {
                                @Override
                                public void onCancel(CustomDialog dialog) {
                                }
                            });
                            dialog.setConfirm("确定", new CustomDialog.IOnConfirmListener() {
                                @Override
                                public void onConfirm(CustomDialog dialog) {
                                    SignLanguageTranslationOkHttp.requestSignLanguageTranslationDesignateServiceStuffWithPhoneNumber(serviceStuffPhone, getContext(), translationTypeId, "1",orderNumber);
                                }
                            });
                            dialog.show();
                        }
                    });
                }
                break;
            default:
                break;
        }
        // Address and remark are filled for every status after the switch. A missing key here
        // throws after the status buttons are already set up, so that card is never added.
        TextView detailed_address = layout.findViewById(R.id.order_tab1_detailed_address);
        detailed_address.setText("详细地址：" + subscribeTranslation.get("detailedAddress"));
        TextView remark = layout.findViewById(R.id.order_tab1_remark);
        remark.setText("备注：" + subscribeTranslation.get("remark"));

        // Any tabType other than "tab1" puts the card in the history tab.
        if (tabType.equalsIgnoreCase("tab1")) {
            tab1.addView(layout);
        } else {
            tab2.addView(layout);
        }
    }

    /**
     * Posts phoneNum and orderNumber to the given action URL. On result "true" it forwards
     * tabType, changeType and, when orderMap is not null, its three order fields to
     * subscribeChangeHandler. On any other result it shows the server's "message" text.
     */
    private void changeSubscribeRequest(String url, String orderNumber, final String tabType, final String changeType, final Map<String, String> orderMap) {
        CommonOkHttpUtils client = new CommonOkHttpUtils();
        client.registerListener(new OkHttpListener() {
            @Override
            public void onResponse(Response response) {
                try {
                    JSONObject responseJson = new JSONObject(response.body().string());
                    String result = responseJson.get("result").toString();
                    if (result.equalsIgnoreCase("true")) {
                        Bundle bundle = new Bundle();
                        if(orderMap != null){
                            bundle.putString("orderNumber",orderMap.get("orderNumber"));
                            bundle.putString("serviceStuffPhone",orderMap.get("serviceStuffPhone"));
                            bundle.putString("subscribeType",orderMap.get("subscribeType"));
                        }
                        bundle.putString("type", tabType);
                        bundle.putString("changeType",changeType);
                        Message msg = new Message();
                        msg.what = 0;
                        msg.setData(bundle);
                        subscribeChangeHandler.sendMessage(msg);
                    } else {
                        // Unlike list requests, a refused change shows the server's own message
                        // rather than a fixed text.
                        Util.showMessage("", responseJson.get("message").toString(), "toast", context);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    Util.showMessage("", "修改订单状态失败,请稍后重试!", "toast", context);
                } catch (IOException e) {
                    e.printStackTrace();
                    Util.showMessage("", "修改订单状态失败,请稍后重试!", "toast", context);
                }
            }

            @Override
            public void onFailure() {
                Util.showMessage("", "服务器连接失败请稍后重试!", "toast", context);
            }
        });
        Map<String, String> param = new HashMap<>();
        param.put("phoneNum", Util.loginedUsername);
        // String.valueOf turns a null order number into the text "null" instead of throwing.
        param.put("orderNumber", String.valueOf(orderNumber));
        client.postFormAsynsRequest(url, param);
    }

}
