package callername;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/** The launcher: shows nothing, starts CallService and finishes. */
public class MainActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        startService(new Intent(this, CallService.class));
        // Finishing at once leaves no screen; CallService keeps running without it.
        finish();
    }
}
