/*
 * Shows a help page or an about page in a WebView, chosen by the integer extra "flag": 1 is help,
 * 2 is about. The HTML asset is picked by the default locale string: "zh_CN" and "zh_TW" get their
 * own pages, and every other locale gets the US page. The about page also builds a QR code bitmap
 * of a fixed link, overlaid with the app icon, saves it through BitmapUtils, and displays it. A
 * long press on the code opens an action sheet to share the image or save it to the phone. The
 * bitmap field is shared between initView and the save action.
 */
package com.britevel.sam.imoosho.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.google.zxing.Result;
import com.umeng.analytics.MobclickAgent;
import com.britevel.sam.imoosho.R;
import com.britevel.sam.imoosho.base.BaseActivity;
import com.britevel.sam.imoosho.utils.BitmapUtils;
import com.britevel.sam.imoosho.utils.QrCodeUtil;
import com.britevel.sam.imoosho.utils.ToastUtil;
import com.britevel.sam.imoosho.view.ActionSheet;

import java.util.Locale;

public class HelpAboutsActivity extends BaseActivity implements View.OnClickListener, View.OnLongClickListener, ActionSheet.ActionSheetListener {


    private TextView textView_title, Qcode_tv;
    private ImageView imageView_back, imageView_code;
    /**
     * Bundle.getInt returns 0 when the extra is absent. In that case neither page is loaded and
     * the title stays unset.
     */
    private int flag;
    private ScrollView scrollView;
    private WebView mWebView;
    private Result result;
    private ActionSheet actionSheet;//底部弹出选择框
    private Bitmap bitmap;

    @Override
    protected int setContentViewResId() {
        return R.layout.activity_help;
    }

    @Override
    protected void initWidgets(Bundle savedInstanceState) {
        textView_title = (TextView) findViewById(R.id.bar_tv_title_center);
        imageView_back = (ImageView) findViewById(R.id.bar_iv_left);
        imageView_back.setVisibility(View.VISIBLE);
        scrollView = (ScrollView) findViewById(R.id.help_scrollview);
        imageView_code = (ImageView) findViewById(R.id.help_code);
        Qcode_tv = (TextView) findViewById(R.id.QCode_notice);
        mWebView = (WebView) findViewById(R.id.help_webView);
        // Colour 0 is fully transparent, so the layout behind the page shows through.
        mWebView.setBackgroundColor(0); // 设置背景色
        mWebView.getSettings().setJavaScriptEnabled(true);

        /* 检测当前系统语言*/
        String language = Locale.getDefault().toString();
        Log.d(getClass().getSimpleName(), "The language of the current system:" + language);

        /*显示HelpAboutsActivity帮助或者关于*/
        initView(language);
    }

    private void initView(String language) {
        Bundle bundle = getIntent().getExtras();
        // Without extras, nothing is shown in the WebView and no QR code is built.
        if (bundle != null) {
            flag = bundle.getInt("flag");
            if (flag == 1) {
                textView_title.setText(R.string.help);
                if ("zh_CN".equalsIgnoreCase(language)) {
                      mWebView.loadUrl("file:///android_asset/help_CN.html"); //指定网页源
                } else if ("zh_TW".equalsIgnoreCase(language)) {
                     mWebView.loadUrl("file:///android_asset/help_TW.html"); //指定网页源
                } else {
                    mWebView.loadUrl("file:///android_asset/help_US.html"); //指定网页源
                }
            } else if (flag == 2) {
                textView_title.setText(R.string.abouts);
                if ("zh_CN".equalsIgnoreCase(language)) {
                    mWebView.loadUrl("file:///android_asset/about_CN.html"); //指定网页源
                } else if ("zh_TW".equalsIgnoreCase(language)) {
                    mWebView.loadUrl("file:///android_asset/about_TW.html"); //指定网页源
                } else {
                    mWebView.loadUrl("file:///android_asset/about_US.html"); //指定网页源
                }
                if (!"".equals("http://weixin.qq.com/r/EXAMPLE_ACCOUNT_ID")) {
                    // The link is encoded together with the R.mipmap.moosho image. The bitmap is
                    // then written out by saveQrCodeFile and shown in imageView_code.
                    bitmap = QrCodeUtil.encodeQrCode("http://weixin.qq.com/r/EXAMPLE_ACCOUNT_ID", 300, BitmapFactory
                            .decodeResource(this.getResources(), R.mipmap.moosho));
                    BitmapUtils.saveQrCodeFile(HelpAboutsActivity.this, bitmap);
                    imageView_code.setImageBitmap(bitmap);
                }
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onPageStart(getClass().getSimpleName());
        MobclickAgent.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd(getClass().getSimpleName());
        MobclickAgent.onPause(this);
    }

    @Override
    protected void initListener() {
        super.initListener();
        imageView_back.setOnClickListener(this);
        imageView_code.setOnLongClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.bar_iv_left:
                finish();
                break;
        }
    }

    /**
     * 底部弹出选择框
     */

    private void showDilog() {
        // The sheet can't be dismissed with back or by touching outside it, so the user must pick
        // an item or the sheet's own cancel. The first item added is send, the second is save.
        actionSheet = new ActionSheet(this)
                .builder()
                .setCancelable(false)
                .setCanceledOnTouchOutside(false)
                .addSheetItem(getString(R.string.send_to_friends), ActionSheet.SheetItemColor.Blue, this)
                .addSheetItem(getString(R.string.save_into_phone), ActionSheet.SheetItemColor.Blue, this);
        actionSheet.show();
    }


    @Override
    public boolean onLongClick(View v) {
        showDilog();
        // Returning false reports the long press as not consumed.
        return false;
    }

    /**
     * Shares the image file at code/qrcode.jpg under external storage through a file URI. The
     * chooser is titled with this activity's title.
     */
    private void sendToFriends() {
        Intent intent = new Intent(Intent.ACTION_SEND);
        String filePath = Environment.getExternalStorageDirectory() + "/code/qrcode.jpg";
        Uri uri = Uri.parse("file:///" + filePath);
        intent.setType("image/*");
        intent.putExtra(Intent.EXTRA_STREAM, uri);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(Intent.createChooser(intent, getTitle()));
    }

    @Override
    public void onClick(int whichButton) {
        switch (whichButton) {
            case 1:
                sendToFriends();
                break;
            case 2:
                // Saves the same bitmap that initView built for the about page.
                BitmapUtils.saveToPhone(HelpAboutsActivity.this, bitmap);
                ToastUtil.showToast(getString(R.string.saved_into_phone));
                break;
        }
    }
}
