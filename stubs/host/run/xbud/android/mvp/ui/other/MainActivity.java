/* Stand-in for the host app's main screen. */
package run.xbud.android.mvp.ui.other;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

public class MainActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView home = new TextView(this);
        home.setText("首页");
        setContentView(home);
    }
}
