/*
 * A started service with no behaviour of its own, whose onBind returns null.
 */
package bd.quantum.meditation.services;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class ForegroundPlayService extends Service {
    public ForegroundPlayService() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
