/*
 * Starts MainActivity with Contants.url as its url extra, then finishes itself so that back does
 * not return to this screen.
 */
package co.telnofen.bxsdkdemo;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

//启动页：打开首页后关闭
public class SplashActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = new Intent(this, MainActivity.class);
        intent.putExtra("url", Contants.url);
        startActivity(intent);
        finish();
    }
}
