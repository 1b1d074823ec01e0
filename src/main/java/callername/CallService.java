package callername;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Keeps one CallHelper announcing. START_STICKY has the phone start it again after CallHelper
 * ends the process at the end of a call.
 */
public class CallService extends Service {
    CallHelper callHelper;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A second startService, as from relaunching MainActivity, reaches this same instance; the
        // check keeps it to one CallHelper.
        if (callHelper == null) {
            callHelper = new CallHelper(this);
            callHelper.start();
        }
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        callHelper.stop();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
