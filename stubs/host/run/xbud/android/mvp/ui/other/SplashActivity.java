/* Stand-in for the host app's splash screen: a skip button that goes on to MainActivity. */
package run.xbud.android.mvp.ui.other;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Button;

public class SplashActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Button skip = new Button(this);
        skip.setText("跳过");
        skip.setOnClickListener(view -> {
            startActivity(new Intent(this, MainActivity.class));
            finish();
        });
        setContentView(skip);
    }
}
