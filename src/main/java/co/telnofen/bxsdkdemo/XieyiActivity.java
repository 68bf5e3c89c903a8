/*
 * Shows the native service agreement layout; MainActivity opens it when page script calls the
 * JavaScript bridge.
 */
package co.telnofen.bxsdkdemo;

import android.app.Activity;
import android.os.Bundle;

//本地原生服务协议页
public class XieyiActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_xieyi);
    }
}
