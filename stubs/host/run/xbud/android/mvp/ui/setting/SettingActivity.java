/* Stand-in for the host app's settings screen: a plain list of entries. */
package run.xbud.android.mvp.ui.setting;

import android.app.Activity;
import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.TextView;

public class SettingActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout list = new LinearLayout(this);
        list.setOrientation(LinearLayout.VERTICAL);
        TextView account = new TextView(this);
        account.setText("账号与安全");
        list.addView(account);
        setContentView(list);
    }
}
