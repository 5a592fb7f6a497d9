// Stand-in for androidx.work:work-multiprocess's RemoteWorkerService: that artifact is not served
// here. Nothing binds to it: RemoteListenableWorker runs the remote work in-process.
package androidx.work.multiprocess;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class RemoteWorkerService extends Service {
    @Override
    public IBinder onBind(Intent intent) {
        // The framework's RemoteWorkerService returns its binder here; this one gives none.
        return null;
    }
}
