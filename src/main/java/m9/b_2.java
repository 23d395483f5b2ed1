/*
 * Runs reactive tasks on an Android Handler's thread. The scheduler posts each task directly with
 * a delay. Each worker instead sends a Message carrying itself as the token, so one dispose call
 * can drop all of that worker's pending tasks. Every task is wrapped in b_3, which can cancel its
 * own pending post and hands any throwable from the task to RxJavaPlugins.q.
 */
package m9;

import android.os.Handler;
import android.os.Message;

import java.util.concurrent.TimeUnit;

import callbacks.Scheduler;

import fa.RxJavaPlugins;

import n9.Disposable;
import n9.Disposables;

final class b_2 extends Scheduler {
    private final Handler b;

    b_2(Handler handler) {
        this.b = handler;
    }

    @Override
    public Disposable c(Runnable run, long delay, TimeUnit unit) {
        if (run == null) throw new NullPointerException("run == null");
        if (unit == null) throw new NullPointerException("unit == null");

        // The task goes through the RxJavaPlugins.s hook before wrapping, so the wrapped task is
        // what gets posted and cancelled.
        run = RxJavaPlugins.s(run);
        b_3 scheduled = new b_3(b, run);
        b.postDelayed(scheduled, unit.toMillis(delay));
        return scheduled;
    }

    @Override
    public Worker a() {
        return new a_2(b);
    }

    private static final class a_2 extends Worker {
        private final Handler a;

        private volatile boolean b;

        a_2(Handler handler) {
            this.a = handler;
        }

        @Override
        public Disposable c(Runnable run, long delay, TimeUnit unit) {
            if (run == null) throw new NullPointerException("run == null");
            if (unit == null) throw new NullPointerException("unit == null");

            // A worker that is already disposed schedules nothing and returns Disposables.a().
            if (b) {
                return Disposables.a();
            }

            run = RxJavaPlugins.s(run);

            b_3 scheduled = new b_3(a, run);


            Message message = Message.obtain(a, scheduled);
            message.obj = this; // Used as token for batch disposal of this worker's runnables.
            a.sendMessageDelayed(message, unit.toMillis(delay));



            // Checked again after sending, because dispose may run on another thread between the
            // first check and the send and would miss this message; removing the callback here
            // drops it.
            if (b) {
                a.removeCallbacks(scheduled);
                return Disposables.a();
            }

            return scheduled;
        }

        @Override public void dispose() {
            b = true;
            // This removes every pending message whose token is this worker, which is why each
            // message sets obj to the worker.
            a.removeCallbacksAndMessages(this);
        }

        @Override public boolean f() {
            return b;
        }
    }

    private static final class b_3 implements Runnable, Disposable {
        private final Handler a;
        private final Runnable b;

        private volatile boolean c; // Tracked solely for f().

        b_3(Handler handler, Runnable runnable) {
            this.a = handler;
            this.b = runnable;
        }

        @Override public void dispose() {
            c = true;
            // This only removes a post that is still pending; a task that is already running
            // continues to the end.
            a.removeCallbacks(this);
        }

        @Override public void run() {
            try {
                b.run();
            } catch (Throwable t) {
                RxJavaPlugins.q(t);
            }
        }

        @Override public boolean f() {
            return c;
        }
    }
}
