// Stand-in for Google Play services' (its main-thread executor), under the name GoogleAuth uses.
package f7;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Executor;

public final class l_2 implements Executor {
    public static final Executor a = new l_2();

    private final Handler main = new Handler(Looper.getMainLooper());

    private l_2() {
    }

    @Override
    public void execute(Runnable command) {
        main.post(command);
    }
}
