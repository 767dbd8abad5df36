// Stand-in for Zendesk Support's HelpCenterActivity (the Zendesk SDK is not served by any registry
// here): builder().show(context) opens this plain screen reading "Help Centre". It must be
// declared in the app's manifest.
package zendesk.support.guide;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

public class HelpCenterActivity extends Activity {
    public static Builder builder() {
        return new Builder();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView title = new TextView(this);
        title.setText("Help Centre");
        setContentView(title);
    }

    public static class Builder {
        Builder() {
        }

        public void show(Context context) {
            Intent intent = new Intent(context, HelpCenterActivity.class);
            if (!(context instanceof Activity)) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            context.startActivity(intent);
        }
    }
}
