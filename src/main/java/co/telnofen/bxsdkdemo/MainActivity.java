package co.telnofen.bxsdkdemo;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.widget.RelativeLayout;

import com.github.ybq.android.spinkit.SpinKitView;
import com.tencent.smtt.export.external.interfaces.WebResourceRequest;
import com.tencent.smtt.export.external.interfaces.WebResourceResponse;
import com.tencent.smtt.sdk.WebChromeClient;
import com.tencent.smtt.sdk.WebSettings;
import com.tencent.smtt.sdk.WebView;
import com.tencent.smtt.sdk.WebViewClient;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

public class MainActivity extends Activity {

    private WebView webView;
    private WebSettings webSettings;
    private WebChromeClient webChromeClient;
    private boolean gotoqq = false;
    private String url = "";//记录当前WebView页面


    private boolean net_err = false;


    private SpinKitView spin_kit;
    private RelativeLayout net_error;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);


        String url = this.getIntent().getStringExtra("url");
        gotoqq = this.getIntent().getBooleanExtra("gotoqq", false);
        webView = findViewById(R.id.webview);
        net_error = findViewById(R.id.net_error);
        spin_kit = findViewById(R.id.spin_kit);
        MyWeb(url);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (gotoqq) {
            try {
                //进入QQ浏览器时去掉webview的上下边距
                ((RelativeLayout.LayoutParams) webView.getLayoutParams()).topMargin = 0;
                ((RelativeLayout.LayoutParams) webView.getLayoutParams()).bottomMargin = 0;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
    public int  dip2px(float dpValue) {
        final float scale = getResources().getDisplayMetrics().density;
        return (int) (dpValue * scale + 0.5f);
    }
    //url_top：代表要加载的远程页面

    private void MyWeb(String url_top) {

        webChromeClient = new WebChromeClient() {
            @Override
            public void onReceivedTitle(WebView webView, String s) {//监测页面头部title的状态
                Log.e("ssssssss",s);
                if ("网页无法打开".equals(s)){
                    spin_kit.setVisibility(View.GONE);
                    net_error.setVisibility(View.VISIBLE);
                    net_err = true;
                }
                super.onReceivedTitle(webView, s);
            }
        };
        webView.setWebChromeClient(webChromeClient);
        webSettings = webView.getSettings();
        webSettings.setLoadWithOverviewMode(false);
        webSettings.setSaveFormData(true);//保存表单数据
        webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
        webSettings.setSupportZoom(true); // 支持缩放
        webSettings.setBuiltInZoomControls(true);
        webSettings.setDisplayZoomControls(false);//不显示缩放按钮
        webView.requestFocus();//调取焦点
        webView.setFocusable(true);//webview可以获取焦点
        webSettings.setUseWideViewPort(true); // 关键点
        webSettings.setSavePassword(true);
        webSettings.setGeolocationEnabled(true);//开启地理定位
        webSettings.setDomStorageEnabled(true); //DOM Storage
        webSettings.setJavaScriptEnabled(true);
        webSettings.setAppCacheEnabled(true);

        webSettings.setUseWideViewPort(true);
        webSettings.setSupportZoom(true);
        webSettings.setBuiltInZoomControls(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);
        webSettings.setSupportMultipleWindows(true);
        webSettings.setUseWideViewPort(true);
        webSettings.setAllowFileAccess(true);
        webSettings.setUseWideViewPort(true);// 关键点
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setAllowFileAccess(true); // 允许访问文件
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        webSettings.setLoadsImagesAutomatically(true); // 支持自动加载图片
        webSettings.setDefaultTextEncodingName("utf-8");//设置编码格式
        webView.getSettings().setUseWideViewPort(true);
        webView.setDrawingCacheEnabled(true);

        webView.addJavascriptInterface(new WebAppInterface(this), "android");
        /**
         * 通过addOnLayoutChangeListener隐藏带"QQ浏览器"文字的控件
         */
        getWindow().getDecorView().addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft,
                                       int oldTop, int oldRight, int oldBottom) {
                ArrayList<View> outView = new ArrayList<View>();
                getWindow().getDecorView().findViewsWithText(outView, "QQ浏览器",
                        View.FIND_VIEWS_WITH_TEXT);
                if (outView.size() > 0) {
                    outView.get(0).setVisibility(View.GONE);
                }
            }

        });

        webView.setWebViewClient(new WebViewClient() {
            //点击跳网页的回调
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                Log.e("ssssssss","shouldOverrideUrlLoading");
                //非http链接交给系统打开，并重新加载首页
                if (!url.startsWith("http")&&!url.startsWith("https")) {
                    try {
                        Log.e("ssssssss","clearHistory");
                        Intent in = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        in.addCategory(Intent.CATEGORY_BROWSABLE);
                        in.setComponent(null);
                        in.setSelector(null);
                        startActivity(in);
                        view.loadUrl(url_top);
                        new Handler().postDelayed(new Runnable() {
                            public void run() {
                                view.clearHistory();
                            }
                        }, 500);
                    } catch (Exception e1) {
                        e1.printStackTrace();
                    }
                }else {
                    view.loadUrl(url);
                }
                return true;
            }
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                Log.e("ssssssss",url);
                MainActivity.this.url = url;
                spin_kit.setVisibility(View.VISIBLE);
                net_error.setVisibility(View.GONE);
                net_err = false;
                if (url.equals("https://m.beibei.com/")){
                    RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                    lp.topMargin=-dip2px(43);
                    view.setLayoutParams(lp);
                }else {
                    RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                    lp.topMargin=0;
                    view.setLayoutParams(lp);
                }
            }
            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                Log.e("ssssssss","onReceivedError");
                super.onReceivedError(view, errorCode, description, failingUrl);
                spin_kit.setVisibility(View.GONE);
                net_error.setVisibility(View.VISIBLE);
                net_err = true;
            }

            @Override
            public WebResourceResponse shouldInterceptRequest(WebView webView, WebResourceRequest webResourceRequest) {
                String url = webResourceRequest.getUrl().toString();
                WebResourceResponse webResourceResponse;
                if (url.contains("/logo.png")) {
                    webResourceResponse = new WebResourceResponse();
                } else if (url.contains("/images/newlogo3.png")) {
                    webResourceResponse = new WebResourceResponse();
                } else if (url.contains("/icon_f.png")||url.contains("/icon_in_jia.png")
                        ||url.contains("/gw.png")) {
                    webResourceResponse = new WebResourceResponse();
                } else if (url.contains("/c26ea87a-f364-4b52-97d0-dce9851d7761.png")) {//替换为本地的logo图片
                    try {
                        InputStream is = getResources().getAssets().open("sdklogo.png");
                        Log.e("sssssssssssss","66666666666666666666666666");
                        //参数一图片格式，参数二编码，参数三本地替换的静态资源文件
                        webResourceResponse = new WebResourceResponse("image/png", "UTF-8", is);
                    } catch (IOException e) {
                        e.printStackTrace();
                        Log.e("sssssssssssss","44444444444444");
                        webResourceResponse = new WebResourceResponse();
                    }
                } else if (url.contains("/register.png")) {//替换为本地的logo图片
                    try {
                        InputStream is = getResources().getAssets().open("sdklogo.png");
                        Log.e("sssssssssssss","66666666666666666666666666");
                        //参数一图片格式，参数二编码，参数三本地替换的静态资源文件
                        webResourceResponse = new WebResourceResponse("image/png", "UTF-8", is);
                    } catch (IOException e) {
                        e.printStackTrace();
                        Log.e("sssssssssssss","44444444444444");
                        webResourceResponse = new WebResourceResponse();
                    }
                } else {
                    webResourceResponse = super.shouldInterceptRequest(webView, webResourceRequest);
                }
                return webResourceResponse;
            }
            @Override
            public void onPageFinished(WebView view, String url) {
                Log.e("ssssssss","onPageFinished");
                super.onPageFinished(view, url);
                if (url.equals("http://zx.site.example/m/reg.php")) {//注册协议页
                    view.loadUrl(hideNodeByJs2());
                }
                //注册页延迟隐藏条款链接并替换文字
                if (url.equals("https://study.163.com/member/mobileTelRegister.htm")){
                    new Handler().postDelayed(new Runnable() {
                        public void run() {
                            view.loadUrl(hideNodeByJs3());
                            view.loadUrl(getReplaceAllInnerHTML("网易","欢乐海在线学习"));
                        }
                    }, 500);
                }
                //web页标题
                view.loadUrl(hideNodeByJs4());
                //隐藏底部企业信息
                view.loadUrl(hideNodeByJs5());
                //隐藏分享按钮
                view.loadUrl(hideNodeByJs6());
                //隐藏协议勾选处的链接
                view.loadUrl(hideNodeByJs7());
                if (url.equals("http://zx.site.example/m/about_us.php")){
                    view.loadUrl(getReplaceAllInnerHTML("易学堂","欢乐海在线学习"));
                }
                if (net_err){
                    spin_kit.setVisibility(View.GONE);
                    net_error.setVisibility(View.VISIBLE);
                    net_error.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            view.loadUrl(url);
                            Log.e("ssssssss","重新记载网页:"+url);
                        }
                    });
                }else {
                    spin_kit.setVisibility(View.GONE);
                    net_error.setVisibility(View.GONE);
                }

            }

        });
        webView.loadUrl(url_top);

    }

    //修改底部tab第四项的文字
    public String hideNodeByJs(){
        String js = "javascript:(function() { var lis = document.querySelector('.weui_tabbar').getElementsByTagName('a')[3].querySelector('.weui_tabbar_label');lis.innerText=\"我的\";})()";
        return  js;
    }

    //直接隐藏个人中心的typecell
    public String hideNodeByJss(){
        String js = "javascript:(function() { var lis = document.querySelectorAll('.weui_cells.weui_cells_access.user_cells.mb20')[2];lis.style.display=\"none\";})()";
        return  js;
    }

    //登录注册页的个人协议栏
    public String hideNodeByJs1(){
        String js = "javascript:(function() { var temp = document.querySelector('.protocol-msg');temp.style.display=\"none\";})()";
        return  js;
    }

    /**
     * 注册页协议文字替换，点击协议跳转本地协议页
     */
    public String hideNodeByJs2(){String js = "javascript:(function() { var lis = document.querySelector('.protocol').getElementsByTagName('a')[0];lis.innerText=\"《欢乐海在线学习服务协议》\";lis.href=\"   \";lis.onclick=function(){\n" +
            "android.next('ssssssssssssss');\n" +
            "};})()";
        return  js;
    }

    /**
     * 注册页隐藏服务条款链接
     */
    public String hideNodeByJs3(){
        String js = "javascript:(function() { var temp1 = document.querySelector('.fur-item.fur-agree').getElementsByTagName('a')[0];temp1.style.display=\"none\";var temp = document.querySelector('.fur-item.fur-agree').getElementsByTagName('a')[1];temp.style.display=\"none\";})()";
        return  js;
    }

    /**
     * 修改页头标题
     */
    public String hideNodeByJs4(){
        String js = "javascript:(function() { var temp = document.querySelector('.header').querySelector('.name');temp.innerText=\"欢乐海在线学习\";})()";
        return  js;
    }

    /**
     * 隐藏底部企业信息
     */
    public String hideNodeByJs5(){
        String js = "javascript:(function() { var temp = document.querySelector('.footer_wap');temp.style.display=\"none\";})()";
        return  js;
    }

    /**
     * 隐藏分享按钮
     */
    public String hideNodeByJs6(){
        String js = "javascript:(function() { var temp = document.querySelector('.shareButtonWap');temp.style.display=\"none\";})()";
        return  js;
    }

    /**
     * 隐藏协议勾选处的链接
     */
    public String hideNodeByJs7(){
        String js = "javascript:(function() { var temp = document.querySelector('.agreeTerms').getElementsByTagName('a')[0];temp.style.display=\"none\";})()";
        return  js;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean flag = true;
        if (keyCode == KeyEvent.KEYCODE_BACK && ("http://zx.site.example/m/index.php".equals(url)||
                "http://zx.site.example/m/course_list.php".equals(url)||
                "http://zx.site.example/m/exam.php".equals(url)||
                "http://zx.site.example/m/member/user_center.php".equals(url)||
                url.contains("http://m.extend.xsteach.com/course/index?inviteid=")||
                url.contains("http://m.extend.xsteach.com/course/page/index?inviteid=")||
                url.contains("http://m.extend.xsteach.com/package-course/page/index?inviteid=")||
                url.contains("http://m.extend.xsteach.com/user/index?inviteid="))){
            finish();
        } else {
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                if (webView.canGoBack()) {
                    webView.goBack();
                } else {
                    finish();
                }
            } else {
                flag = super.onKeyDown(keyCode, event);
            }
        }
        return flag;
    }

    public String getReplaceAllInnerHTML(String title,String newTitle){
        String js = "javascript:(function() { var nodeTemp = document.createTreeWalker(document.body, NodeFilter.SHOW_TEXT);while (nodeTemp.nextNode()) {nodeTemp.currentNode.nodeValue = nodeTemp.currentNode.nodeValue.replace(new RegExp(\""+title+"\",\"gm\"),\""+newTitle+"\");}})()";

        return  js;
    }


    public class WebAppInterface {
        public Context mContext;
        WebAppInterface(Context c) {
            mContext = c;
        }

        @JavascriptInterface
        public void next(String toast) {
            Log.e("eeeeeeeeeeeeeee","跳转本地原生界面");
            Intent intent = new Intent(MainActivity.this,XieyiActivity.class);
            startActivity(intent);
        }
    }
}
