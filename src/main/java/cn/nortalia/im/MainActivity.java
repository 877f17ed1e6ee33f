/*
 * Hosts the app's main screen: a launch image with a short skip countdown, four tab fragments
 * switched by a bottom radio group, a share panel that sends a web page through IWXAPI, a
 * login-error dialog and a loading dialog. onCreate builds these in order: window flags, push and
 * image library setup, permission check, and cleanup when no user id is stored; then the tabs,
 * share grid, loading dialog, countdown and dialog. Several views and dialogs sit in static fields
 * so static helpers can be called from elsewhere, which works only after onCreate has set them.
 */
package cn.nortalia.im;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebStorage;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import cn.jpush.android.api.JPushInterface;
import cn.nortalia.im.common.ImageUtils;
import cn.nortalia.im.common.PermissionUtils;
import cn.nortalia.im.common.SPUtils;
import cn.nortalia.im.common.Util;
import cn.nortalia.im.download.HttpDownloader;
import cn.nortalia.im.entity.MessageEvent;
import cn.nortalia.im.fragment.DiscoverFragment;
import cn.nortalia.im.fragment.HomeFragment;
import cn.nortalia.im.fragment.MessageFragment;
import cn.nortalia.im.fragment.MyFragment;
import cn.nortalia.im.reciever.ZyBroadcastReceiver;
import cn.nortalia.im.util.ActivityCollector;

import com.ashokvarma.bottomnavigation.BottomNavigationBar;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.view.SimpleDraweeView;
import com.longsh.optionframelibrary.OptionMaterialDialog;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.zyao89.view.zloading.ZLoadingDialog;
import com.zyao89.view.zloading.Z_TYPE;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Implements NetEvevt so network changes reach onNetChange; onCreate stores this instance in the
 * static evevt field.
 */
public class MainActivity extends BaseActivity implements ZyBroadcastReceiver.NetEvevt {

    /**
     * The fragment now shown; showFragment hides it before showing the next one, and it is null
     * only before the first showFragment call.
     */
    private Fragment mCurrentFragment;
    /**
     * Set together by openLoginErrDialog and read when the login-error dialog is dismissed;
     * nextStep selects "relogin" or "setToken", and newAppToken is what "setToken" stores.
     */
    static String newAppToken = "";
    static String nextStep = "";
    private RadioButton icon_home,icon_community,icon_yuyue,icon_my;
    private RadioGroup mRbGroup;
    private FragmentManager mFragmentManager;
    /**
     * Tab fragments in showFragment index order: 0 home, 1 discover, 2 message, 3 my; filled by
     * initFragment.
     */
    private ArrayList<Fragment> mFragmentList = new ArrayList<>();
    private HomeFragment homeFragment = new HomeFragment();
    private DiscoverFragment discoverFragment = new DiscoverFragment();
    private MessageFragment messageFragment = new MessageFragment();
    private MyFragment myFragment = new MyFragment();
    private BottomNavigationBar mBottomNavigationBar;

    /**
     * Static so setBottomCover can reach them; they are assigned in initRadioGroup and onCreate,
     * so earlier calls would hit null.
     */
    private static ImageView mIvAdd;
    private static View bottomCover;

    public static ZyBroadcastReceiver.NetEvevt evevt;    // 网络状态监听
    /**
     * Kept so a later connected event can cancel the no-network toast that is still on screen.
     */
    private Toast netToast;
    private static RelativeLayout shareWindow;
    private GridView gview;
    private List<Map<String, Object>> data_list;
    private SimpleAdapter sim_adapter;
    private IWXAPI api;
    /**
     * Parallel arrays: entry i of names labels icon i in the share grid, and the clicked position
     * picks the share scene, 0 for a chat and any other for the timeline.
     */
    private String names[] = { "微信好友", "朋友圈"};
    private int icons[] = {R.drawable.share_wx, R.drawable.share_pyq };
    SendMessageToWX.Req req;
    SimpleDraweeView launchImg;

    /**
     * Filled by initShareParams and read in share when a grid item is clicked; they keep the last
     * values until the next initShareParams call.
     */
    private static String share_title = "";
    private static String share_description = "";
    private static String share_webpageUrl = "";
    private static String share_imgurl = "";

    private static ZLoadingDialog loadingDialog;

    public static Context getMainContext() {
        return mainContext;
    }

    /**
     * Application context set at the start of onCreate; isLogin and getUserInfo read preferences
     * through it, so they need onCreate to have run.
     */
    private static Context mainContext = null;

    /**
     * Time of the last back press that showed the exit toast; onKeyDown measures its two-second
     * window from this value.
     */
    private long exitTime = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Dropping the saved fragment state stops the fragment manager from restoring old tab
        // fragments, so the fresh instances in mFragmentList are the ones showFragment adds.
        if(savedInstanceState!=null){
            savedInstanceState.putParcelable("android:support:fragments", null);
        }
        // Set before isLogin is called below, because isLogin reads preferences through
        // getMainContext.
        mainContext = this.getApplicationContext();

        // Registers this activity as the static listener for network changes.
        evevt = this;
        Log.i("JPushInterface","start JPushInterface");

        // The window flags are set before super.onCreate and setContentView. The layout-fullscreen
        // flags let content draw under the status bar, and a transparent colour makes the status bar fully
        // transparent.
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ) {
            Window window = getWindow();
            // Transparent status bar
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(Color.TRANSPARENT);
        }
        super.onCreate(savedInstanceState);

        JPushInterface.setDebugMode(true);
        JPushInterface.init(this);

        Fresco.initialize(this);

        setContentView(R.layout.activity_main);

        super.setAppStatusBar();
        Fresco.initialize(this);
        api = WXAPIFactory.createWXAPI(this, "YOUR_WX_APP_ID", true);
        checkPermission();
        // With no stored user id, web storage and the cached user fields are wiped so no stale
        // session remains.
        if(!isLogin()){
            WebStorage.getInstance().deleteAllData();
            clearCache();
        }

        bottomCover = findViewById(R.id.bottomCover);

        launchImg = findViewById(R.id.launchImg);

        // The timestamp query makes each launch request a distinct URL, so a cached copy of an
        // older launch image is not reused.
        launchImg.setImageURI("http://www.app-host.example/H5/screen/launch.jpg?v="+System.currentTimeMillis());

        // Skip hides the launch views at once; the countdown handler keeps ticking and sets them
        // GONE on its fourth tick.
        findViewById(R.id.starter_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                findViewById(R.id.launchImg).setVisibility(View.INVISIBLE);
                findViewById(R.id.starter_btn).setVisibility(View.INVISIBLE);
            }
        });

        // 初始化
        initMainView(0);

        // The share panel starts hidden and becomes visible only through initShareParams.
        shareWindow = findViewById(R.id.shareWindow);
        gview = findViewById(R.id.sharelv);
        shareWindow.setVisibility(View.INVISIBLE);
        data_list = new ArrayList<Map<String, Object>>();
        // getData fills data_list before the adapter is built; SimpleAdapter maps each entry's
        // "image" and "text" keys to the R.id.image and R.id.text views.
        getData();
        String[] from = { "image", "text" };
        int[] to = { R.id.image, R.id.text };
        sim_adapter = new SimpleAdapter(MainActivity.this, data_list,
                R.layout.share_list_item, from, to);
        gview.setAdapter(sim_adapter);
        gview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {

                // position is the grid index, 0 for the first entry of names.
                MainActivity.this.share(position);
            }
        });

        // Built here so the static show and hide helpers have a dialog; before this they do
        // nothing.
        initLoadingDialog();

        // Starts the launch countdown: each message with what -1 runs countNum one second later
        // and reposts itself until continueCount becomes false.
        handler.sendMessageDelayed(handler.obtainMessage(-1),1000);

        // Builds the static dialog that openLoginErrDialog reuses; calling openLoginErrDialog
        // before this would fail on a null dialog.
        buildLoginErrDialog();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Two presses within 2000 ms exit: a press at 0 ms shows the toast and records the time,
        // and a press at 1500 ms calls ActivityCollector.exit. A press at 2500 ms would only show
        // the toast again.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
            if ((System.currentTimeMillis() - exitTime) > 2000) {
                Toast.makeText(getApplicationContext(), "再按一次退出程序", Toast.LENGTH_SHORT).show();
                exitTime = System.currentTimeMillis();
            } else {
                ActivityCollector.exit(this);
            }
            // Returning true consumes the back key, so the default handling that would finish the
            // activity does not run.
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Login and registration activities added here are finished together by
     * clearLoginRegisterActivity.
     */
    public static List<Activity> loginRegisterActivity=new ArrayList<Activity>();

    /**
     * 动态获取存储和定位权限
     */
    public static final int PERMISSION_REQUEST_CODE = 1001;
    /**
     * Storage and location permissions, requested as one group with PERMISSION_REQUEST_CODE when
     * any of them is missing.
     */
    String[] permission = new String[]{
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.ACCESS_FINE_LOCATION
    };
    /**
     * When the whole group is granted, coarse location is checked once more and, if missing,
     * requested alone with request code 1; otherwise the whole group is requested through
     * PermissionUtils.
     */
    private void checkPermission() {
        /**
         * 第 1 步: 检查是否有相应的权限
         */
        boolean isAllGranted = PermissionUtils.checkPermissionsGroup(this, permission);
        // 如果这些权限全都拥有, 再单独确认粗略定位权限
        if (isAllGranted) {
            if (ContextCompat.checkSelfPermission(MainActivity.this,
                    Manifest.permission.ACCESS_COARSE_LOCATION)
                    != PackageManager.PERMISSION_GRANTED) {
                // 申请权限 弹框提示
                ActivityCompat.requestPermissions(MainActivity.this,
                        new String[]{Manifest.permission.ACCESS_COARSE_LOCATION},
                        1);
                Log.d("TTTT", "弹出提示");
            }
            return;
        }

        /**
         * 第 2 步: 请求权限
         */
        PermissionUtils.requestPermissions(
                this,
                permission,
                PERMISSION_REQUEST_CODE
        );
    }

    /**
     * Static so openLoginErrDialog can show it; buildLoginErrDialog rebuilds it on every onCreate,
     * replacing the dialog of any earlier instance.
     */
    static OptionMaterialDialog mMaterialDialog;
    public void buildLoginErrDialog(){
        mMaterialDialog = new OptionMaterialDialog(this);
        // The message here is a default; openLoginErrDialog replaces it before each show.
        mMaterialDialog.setTitle("登录确认").setMessage("您的帐号已在其他设备或终端上登录，如不是您本人操作，请尽快修改密码。")
                .setPositiveButton("确定",new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mMaterialDialog.dismiss();
                    }
                })
                .setCanceledOnTouchOutside(false)
                .setOnDismissListener(
                new DialogInterface.OnDismissListener()
                {
                    @Override
                    public void onDismiss(DialogInterface dialog)
                    {
                        // The follow-up runs on dismiss, not in the button handler. "relogin"
                        // clears preferences and web storage, posts a logout event, resets the
                        // push alias to empty with sequence 1000 and opens login; "setToken"
                        // stores newAppToken as appToken; any other value does nothing.
                        if(nextStep.equals("relogin")){
                            SPUtils.clear(getApplicationContext());
                            WebStorage.getInstance().deleteAllData();
                            EventBus.getDefault().post(new MessageEvent("logout"));
                            JPushInterface.setAlias(MainActivity.this,1000,"");
                            openLogin();
                        }
                        else if(nextStep.equals("setToken")){
                            SPUtils.put(getApplicationContext(), "appToken", MainActivity.newAppToken);
                        }

                    }
                });
    }

    /**
     * Runs on the main thread for each posted MessageEvent; "closeall" is only logged, and other
     * messages have no effect here.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(MessageEvent event) {
        Log.d("harvic", "MainActivity onEventMainThread收到了消息："+event.getMessage());
        if ("closeall".equals(event.getMessage())) {
            Log.d("harvic", "关闭所有");
        }
    }

    /**
     * Opens LoginActivity with request code 10, passing a page name and an empty page URL.
     */
    private void openLogin(){
        Intent intent = new Intent();
        intent.setClass(MainActivity.this, LoginActivity.class);
        Bundle bundle = new Bundle();
        bundle.putString("pageName", "登录");
        bundle.putString("pageUrl", "");
        intent.putExtras(bundle);
        startActivityForResult(intent, 10);
    }

    /**
     * 弹出登录异常提示框，关闭后按 nextS 执行后续操作
     * @param msg
     * @param newToken
     * @param nextS
     */
    public static void openLoginErrDialog(String msg,String newToken, String nextS){
        // Both values are stored before showing so the dismiss listener sees them; a second call
        // before dismissal overwrites both.
        MainActivity.newAppToken = newToken;
        MainActivity.nextStep = nextS;
        mMaterialDialog.setMessage(msg);
        mMaterialDialog.show();
    }

    //底部按钮初始化
    private void initRadioGroup() {
        icon_home = findViewById(R.id.icon_home_btn);
        icon_community = findViewById(R.id.icon_community_btn);
        icon_yuyue = findViewById(R.id.icon_yuyue_btn);
        icon_my = findViewById(R.id.icon_my_btn);
        mIvAdd = findViewById(R.id.mIvAdd);
        mRbGroup = findViewById(R.id.radioGroup);
        // Moves the radio group to the top of its parent's drawing order so overlapping siblings
        // do not cover it.
        mRbGroup.bringToFront();
        // Each selector is sized to 70 by 70 pixels by hand, because setCompoundDrawables, unlike
        // its WithIntrinsicBounds variant, uses the bounds exactly as set.
        Drawable drawable_home= getResources().getDrawable(R.drawable.selector_home);
        drawable_home.setBounds(0, 0, 70, 70);//第一0是距左右边距离，第二0是距上下边距离，第三, 第四是长宽
        icon_home.setCompoundDrawables(null, drawable_home, null, null);//只放上面

        Drawable drawable_community= getResources().getDrawable(R.drawable.selector_community);
        drawable_community.setBounds(0, 0, 70, 70);//第一0是距左右边距离，第二0是距上下边距离，第三, 第四是长宽
        icon_community.setCompoundDrawables(null, drawable_community, null, null);//只放上面

        Drawable drawable_yuyue= getResources().getDrawable(R.drawable.selector_yuyue);
        drawable_yuyue.setBounds(0, 0, 70, 70);//第一0是距左右边距离，第二0是距上下边距离，第三, 第四是长宽
        icon_yuyue.setCompoundDrawables(null, drawable_yuyue, null, null);//只放上面

        Drawable drawable_my= getResources().getDrawable(R.drawable.selector_my);
        drawable_my.setBounds(0, 0, 70, 70);//第一0是距左右边距离，第二0是距上下边距离，第三, 第四是长宽
        icon_my.setCompoundDrawables(null, drawable_my, null, null);//只放上面

        // Listeners are attached only after the views above are found, since initListener uses
        // mRbGroup and mIvAdd.
        initListener();
    }

    //底部按钮监听
    private void initListener() {
        // Maps radio ids to mFragmentList indexes; icon_yuyue_btn shows index 2, the message
        // fragment, and icon_my_btn shows index 3.
        mRbGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                switch (checkedId) {
                    case R.id.icon_community_btn:
                        showFragment(1);
                        break;
                    case R.id.icon_home_btn:
                        showFragment(0);
                        break;
                    case R.id.icon_my_btn:
                        showFragment(3);
                        break;
                    case R.id.icon_yuyue_btn:
                        showFragment(2);
                        break;
                }
            }
        });

        mIvAdd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clickJia();
            }
        });
    }

    /**
     * Opens the publishing page in WebViewActivity with request code 20 and a back-style button.
     */
    private void clickJia(){
        Intent intent = new Intent();
        intent.setClass(MainActivity.this.getBaseContext(), WebViewActivity.class);
        Bundle bundle = new Bundle();
        bundle.putString("pageName", "发布碳中和行动");
        bundle.putString("pageUrl", "https://www.app-host.example/vueApp/special");
        bundle.putString("btnStyle", "back");
        intent.putExtras(bundle);
        startActivityForResult(intent, 20);
    }

    /**
     * Posts to the UI thread so it can be called from background threads; the toast appears
     * centred.
     */
    private void toast(final String msg) {
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast toast = Toast.makeText(getBaseContext(), msg,
                        Toast.LENGTH_SHORT);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();
            }
        });
    }

    /**
     * Returns null when the file is missing; BitmapFactory also yields null when the bytes are not
     * a decodable image.
     */
    public static Bitmap getLoacalBitmap(String url) {
        try {
            FileInputStream fis = new FileInputStream(url);
            return BitmapFactory.decodeStream(fis);  ///把流转化为Bitmap图片

        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * False for a missing path or when File throws, as it does on a null path; true otherwise,
     * including for directories.
     */
    public boolean fileIsExists(String strFile) {
        try {
            File f = new File(strFile);
            if (!f.exists()) {
                return false;
            }
        } catch (Exception e) {
            return false;
        }
        return true;
    }

    /**
     * Hands the fixed launch image address to HttpDownloader, which saves it under the name
     * launch.png.
     */
    private void downloadLaunchImage() {
        String downloadPath = "http://www.image-host.example/images/launch.png";
        HttpDownloader.donwloadImg(this, downloadPath, "launch.png");
    }

    /**
     * Blocking download on the calling thread with a 6000 ms connect timeout and no cache; any
     * failure is printed and null returned, and the connection is disconnected in finally.
     */
    public Bitmap GetImageInputStream(String imageurl) {
        URL url;
        HttpURLConnection connection = null;
        Bitmap bitmap = null;
        try {
            url = new URL(imageurl);
            //通过url使用openConnection()打开连接，获得HttpURLConnection对象
            connection = (HttpURLConnection) url.openConnection();
            connection.setConnectTimeout(6000); //设置超时
            connection.setDoInput(true);
            connection.setUseCaches(false);     //不使用缓冲
            InputStream inputStream = connection.getInputStream();
            //将得到的数据转化为InputStream
            bitmap = BitmapFactory.decodeStream(inputStream);
            //将inputStream转化为bitmap
            inputStream.close();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
        return bitmap;
    }

    /**
     * mkdir creates only the last path level, so parent directories must already exist; the bitmap
     * is written as JPEG at quality 100 to filePath/fileName, and failures are printed, not
     * thrown.
     */
    public void SaveImage(Bitmap bmp, String filePath, String fileName) {
        //自己定义的文件路径
        File file = new File(filePath);
        if (!file.exists()) {
            //设置目录，如果不存在的话
            file.mkdir();
        }
        // 设置保存参数到文件中
        try {
            FileOutputStream os = new FileOutputStream(filePath+ "/" + fileName);
            bmp.compress(Bitmap.CompressFormat.JPEG, 100, os);
            os.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Removes the cached profile and token keys one by one and wipes web storage; preferences not
     * listed here stay.
     */
    private void clearCache(){
        SPUtils.remove(getApplicationContext(), "LoginState");
        SPUtils.remove(getApplicationContext(), "userName");
        SPUtils.remove(getApplicationContext(), "userPass");
        SPUtils.remove(getApplicationContext(), "realName");
        SPUtils.remove(getApplicationContext(), "sex");
        SPUtils.remove(getApplicationContext(), "phone");
        SPUtils.remove(getApplicationContext(), "frameId");
        SPUtils.remove(getApplicationContext(), "postsId");
        SPUtils.remove(getApplicationContext(), "areaId");
        SPUtils.remove(getApplicationContext(), "userType");
        SPUtils.remove(getApplicationContext(), "idNumber");
        SPUtils.remove(getApplicationContext(), "userToken");
        SPUtils.remove(getApplicationContext(),"providerId");
        WebStorage.getInstance().deleteAllData();
    }

    /**
     * Appends one map per icon to data_list on every call, so a second call would duplicate the
     * grid entries; "image" holds a drawable id and "text" its label.
     */
    public List<Map<String, Object>> getData() {
        // icons and names
        for (int i = 0; i < icons.length; i++) {
            Map<String, Object> map = new HashMap<String, Object>();
            map.put("image", icons[i]);
            map.put("text", names[i]);
            data_list.add(map);
        }
        return data_list;
    }

    /**
     * Stores the share content in static fields and opens the share panel; sending happens later
     * in share when a grid item is clicked. Needs onCreate to have set shareWindow.
     */
    public static void initShareParams(String mtitle, String mdescription, String mwebpageUrl, String mshareImgurl) {
        Log.i("JShare", "Open");
        share_title = mtitle;
        share_description = mdescription;
        share_webpageUrl = mwebpageUrl;
        share_imgurl = mshareImgurl;
        shareWindow.setVisibility(View.VISIBLE);
    }

    /**
     * Only hides the panel; the stored share fields stay for the next open.
     */
    public void CloseShareWindow(View view){
        shareWindow.setVisibility(View.INVISIBLE);
    }

    /**
     * Loads share_imgurl as a bitmap and builds the message only once it is ready, so if the image
     * fails to load nothing is sent.
     */
    private void share(final int position){
        Log.i("sharenew",""+share_imgurl);
        Glide.with(this)
                .asBitmap()
                .load(share_imgurl)
                .into(new SimpleTarget<Bitmap>() {
                    @Override
                    public void onResourceReady(Bitmap resource, Transition<? super Bitmap> transition) {
                        WXWebpageObject webpage = new WXWebpageObject();
                        webpage.webpageUrl = share_webpageUrl;
                        WXMediaMessage msg = new WXMediaMessage(webpage);
                        msg.title = share_title;
                        msg.description = share_description;
                        try {
                            // The thumbnail is scaled to 240 by 240, then compressed to a target
                            // size of 30 as ImageUtils defines it; on failure the message is still
                            // sent without thumbData.
                            Bitmap currentImg = ImageUtils.zoomImg(resource, 240, 240);
                            Bitmap compressedImg = ImageUtils.compressImageToSize(currentImg, 30);
                            msg.thumbData = Util.bmpToByteArray(compressedImg, true);
                        }catch(Exception e){
                            Log.e("sharenew", e.getLocalizedMessage());
                            e.printStackTrace();
                        }
                        req = new SendMessageToWX.Req();
                        // The current time in milliseconds serves as the transaction id that ties
                        // the response to this request.
                        req.transaction = String.valueOf(System.currentTimeMillis());
                        req.message = msg;
                        // Index 0 shares to a chat session and any other index to the timeline,
                        // matching the order of names.
                        if (position == 0) {
                            req.scene = SendMessageToWX.Req.WXSceneSession;
                        } else {
                            req.scene = SendMessageToWX.Req.WXSceneTimeline;
                        }
                        api.sendReq(req);
                    }
                });
    }

    /**
     * initFragment must fill the list before showFragment indexes it; initRadioGroup runs last, so
     * its listeners find the fragments ready.
     */
    private void initMainView(int index) {
        initFragment();
        showFragment(index);
        initRadioGroup();
    }

    private void initFragment(){
        mFragmentList.add(homeFragment);
        mFragmentList.add(discoverFragment);
        mFragmentList.add(messageFragment);
        mFragmentList.add(myFragment);
    }

    /**
     * Hides the current fragment and shows the target in one transaction. A target shown before is
     * only unhidden, keeping its state, and a first-time one is added to R.id.fragment. Example:
     * home at 0, then showFragment(2) hides home and adds message; going back to 0 hides message
     * and shows home.
     */
    public void showFragment(int position) {

        mFragmentManager = getSupportFragmentManager();// 得到一个 FragmentManager 的对象
        FragmentTransaction transaction = mFragmentManager.beginTransaction();// 开启一个事务

        if (mCurrentFragment != null) {
            // 当前页不为空，隐藏当前页
            transaction.hide(mCurrentFragment);
        }
        // 重新得到当前页
        mCurrentFragment = mFragmentList.get(position);
        if (mCurrentFragment.isAdded()) {
            transaction.show(mCurrentFragment);
        } else {
            transaction.add(R.id.fragment, mCurrentFragment);
        }
        // commitAllowingStateLoss avoids the exception a plain commit throws after state is saved,
        // but this change may then be lost on restore.
        transaction.commitAllowingStateLoss();
    }

    /**
     * Clicking the home radio button goes through the checked-change listener to showFragment(0);
     * if home is already checked, no change is reported and nothing switches.
     */
    public void showHomePage(){
        icon_home.performClick();
    }

    private void initLoadingDialog(){
        loadingDialog = new ZLoadingDialog(this);
        // 设置类型
        loadingDialog.setLoadingBuilder(Z_TYPE.SINGLE_CIRCLE)
                .setLoadingColor(getResources().getColor(R.color.colorSelected))
        ;
    }

    public static String getUserInfo(){
        return SPUtils.getAsString(getMainContext(), "LoginInfo");
    }

    /**
     * Created with the no-argument constructor while the activity is built on the main thread, so
     * it uses the main looper and countNum may touch views.
     */
    Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            countNum();
            if(continueCount){
                handler.sendMessageDelayed(handler.obtainMessage(-1),1000);
            }
        }
    };

    int timeCount = 0;
    boolean continueCount = true;

    /**
     * Trace: ticks 1 to 3 label the button 3s, 2s and 1s; tick 4 stops the loop and removes the
     * launch image and button. surplusTime is clamped so it never goes negative.
     */
    private int countNum(){
        timeCount++;
        int surplusTime = (4 - timeCount);
        if(surplusTime < 0){
            surplusTime = 0;
        }
         Button btn = findViewById(R.id.starter_btn);

        if(timeCount == 4){
            continueCount = false;
            findViewById(R.id.launchImg).setVisibility(View.GONE);
            findViewById(R.id.starter_btn).setVisibility(View.GONE);
        }else{
            btn.setText("跳过(" + surplusTime + "s)");
        }

        return timeCount;
    }

    /**
     * 实现网络监听显示提示
     * 监听网络改变
     * @param netMobile
     */
    @Override
    public void onNetChange(int netMobile) {
        // A connected event cancels the warning toast if one was shown; a lost connection shows a
        // new long toast each time.
        if(isNetConnect(netMobile)){
            if(netToast!=null){
                netToast.cancel();
            }
        }
        else {
            netToast = Toast.makeText(this,"网络异常，请检查你的网络连接",Toast.LENGTH_LONG);
            netToast.show();
        }
    }

    /**
     * 检查是否有网络连接
     * @param netMobile
     * @return
     */
    public boolean isNetConnect(int netMobile) {
        // Only wifi and mobile count as connected; NETWORK_NONE and any other code return false.
        if (netMobile == ZyBroadcastReceiver.NETWORK_WIFI) {
            return true;    // "连接到网络wifi";
        } else if (netMobile == ZyBroadcastReceiver.NETWORK_MOBILE) {
            return true;    // "连接到移动数据";
        } else if (netMobile == ZyBroadcastReceiver.NETWORK_NONE) {
            return false;
        }
        return false;
    }

    /**
     * 检查是否登录
     * @return
     */
    public static boolean isLogin(){
        // Logged in means a non-empty user_id preference; null and empty both count as logged out.
        String user_id = SPUtils.getAsString(getMainContext(), "user_id");
        if(user_id==null || "".equals(user_id)){
            return false;
        }
        else {
            return true;
        }
    }

    /**
     * 退出所有登录和注册页面activity
     */
    public static void clearLoginRegisterActivity(){
        // Finishes the activities from the last added to the first and removes each one, so the
        // list is empty afterwards.
        while(!MainActivity.loginRegisterActivity.isEmpty()){
            int last = MainActivity.loginRegisterActivity.size() - 1;
            MainActivity.loginRegisterActivity.get(last).finish();
            MainActivity.loginRegisterActivity.remove(last);
        }
    }

    public void selectBottomnavigationBarTab(int index){
        // Does nothing while mBottomNavigationBar is null; selectTab errors are printed, not
        // thrown.
        if(mBottomNavigationBar!=null){
            try{
                mBottomNavigationBar.selectTab(index, false);
            }catch (Exception err){
                err.printStackTrace();
            }
        }
    }

    /**
     * Both helpers do nothing until initLoadingDialog has created the shared dialog.
     */
    public static void showLoadingDialog(){
        if(loadingDialog!=null){
            loadingDialog.show();
        }
    }

    public static void hideLoadingDialog(){
        if(loadingDialog!=null){
            loadingDialog.dismiss();
        }
    }

    /**
     * true shows the cover above other views and hides the add button; false removes the cover
     * from layout and shows the add button again. Needs onCreate to have set both static views.
     */
    public static void setBottomCover(boolean enabled){
        Log.i("setBottomCover",""+enabled);
        if(enabled == true){
            bottomCover.setVisibility(View.VISIBLE);
            mIvAdd.setVisibility(View.INVISIBLE);
            bottomCover.bringToFront();
        }
        else {
            bottomCover.setVisibility(View.GONE);
            mIvAdd.setVisibility(View.VISIBLE);
        }
    }
}
