package io.reactivex.e;

import io.reactivex.internal.schedulers.SingleScheduler;
import io.reactivex.internal.schedulers.TrampolineScheduler;

import java.util.concurrent.Callable;

/**
 * Each instance sits in its own holder class below, so it is only constructed when that holder's
 * field is first read.
 */
public final class a_2 {
    static final io.reactivex.Scheduler b_3;
    static final io.reactivex.Scheduler a;
    static final io.reactivex.Scheduler c_3;
    static final io.reactivex.Scheduler d_3;
    static final io.reactivex.Scheduler e;

    public static io.reactivex.Scheduler a() {
        return io.reactivex.plugins.RxJavaPlugins.onIoScheduler(c_3);
    }

    static {
        a = io.reactivex.plugins.RxJavaPlugins.initSingleScheduler(new Callable() {
            public io.reactivex.Scheduler a() throws Exception {
                return d.a;
            }

            // The raw Callable's call() returns Object, so it delegates to the typed a().
            @Override
            public Object call() throws Exception {
                return this.a();
            }
        });
        b_3 = io.reactivex.plugins.RxJavaPlugins.initComputationScheduler(new Callable() {
            public io.reactivex.Scheduler call() throws Exception {
                return a_3.a;
            }
        });
        c_3 = io.reactivex.plugins.RxJavaPlugins.initIoScheduler(
                new Callable() {
                    public io.reactivex.Scheduler call() throws Exception {
                        return b.a;
                    }
                }
        );
        // Unlike the other four fields, d_3 is taken from TrampolineScheduler.instance() directly, not through a Callable.
        d_3 = TrampolineScheduler.instance();
        e = io.reactivex.plugins.RxJavaPlugins.initNewThreadScheduler(
                new Callable() {
                    public io.reactivex.Scheduler call() throws Exception {
                        return c.a;
                    }
                }
        );
    }

    static final class d {
        static final io.reactivex.Scheduler a = new SingleScheduler();
    }

    static final class c {
        static final io.reactivex.Scheduler a = new io.reactivex.internal.schedulers.NewThreadScheduler();
    }

    static final class b {
        static final io.reactivex.Scheduler a = new io.reactivex.internal.schedulers.IoScheduler();
    }

    static final class a_3 {
        static final io.reactivex.Scheduler a = new io.reactivex.internal.schedulers.ComputationScheduler();
    }
}
