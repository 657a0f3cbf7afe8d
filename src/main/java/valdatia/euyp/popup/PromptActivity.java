/*
 * Hosts a DialogView that shows the promotion carried by the launching intent. start() puts the
 * PromoteInfo in a serializable extra and sets NEW_TASK so it can be launched from the service.
 * onCreate reads the info back and finishes at once if it is missing. finish() turns off the exit
 * animation.
 */
package valdatia.euyp.popup;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import valdatia.euyp.b.PromoteInfo;

public class PromptActivity extends Activity {

    private DialogView view;

    public static void start(Context context, PromoteInfo info) {
        Intent intent = new Intent(context, PromptActivity.class);
        intent.putExtra("EXTRA_NAME_INFO_BEAN", info);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    @Override
    public void finish() {
        super.finish();
        //去掉动画
        overridePendingTransition(0, 0);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The key must match the one start() uses, or info is null and the activity closes without
        // showing anything.
        PromoteInfo info = (PromoteInfo) getIntent().getSerializableExtra("EXTRA_NAME_INFO_BEAN");
        if (info == null) {
            finish();
            return;
        }
        view = new DialogView(this);
        view.setInfo(info);
        setContentView(view, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    @Override
    protected void onResume() {
        super.onResume();
    }
}
