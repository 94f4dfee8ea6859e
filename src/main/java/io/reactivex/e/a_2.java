package io.reactivex.e;

import io.reactivex.c.f.h;
import io.reactivex.c.f.i;

import java.util.concurrent.Callable;

/**
 * Each instance sits in its own holder class below, so it is only constructed when that holder's
 * field is first read.
 */
public final class a_2 {
    static final io.reactivex.a_2 b_3;
    static final io.reactivex.a_2 a;
    static final io.reactivex.a_2 c_3;
    static final io.reactivex.a_2 d_3;
    static final io.reactivex.a_2 e;

    public static io.reactivex.a_2 a() {
        return io.reactivex.d.a_2.a(c_3);
    }

    static {
        a = io.reactivex.d.a_2.d(new Callable() {
            public io.reactivex.a_2 a() throws Exception {
                return d.a;
            }

            // The raw Callable's call() returns Object, so it delegates to the typed a().
            @Override
            public Object call() throws Exception {
                return this.a();
            }
        });
        b_3 = io.reactivex.d.a_2.a(new Callable() {
            public io.reactivex.a_2 call() throws Exception {
                return a_3.a;
            }
        });
        c_3 = io.reactivex.d.a_2.b(
                new Callable() {
                    public io.reactivex.a_2 call() throws Exception {
                        return b.a;
                    }
                }
        );
        // Unlike the other four fields, d_3 is taken from i.c() directly, not through a Callable.
        d_3 = i.c();
        e = io.reactivex.d.a_2.c(
                new Callable() {
                    public io.reactivex.a_2 call() throws Exception {
                        return c.a;
                    }
                }
        );
    }

    static final class d {
        static final io.reactivex.a_2 a = new h();
    }

    static final class c {
        static final io.reactivex.a_2 a = new io.reactivex.c.f.c();
    }

    static final class b {
        static final io.reactivex.a_2 a = new io.reactivex.c.f.b();
    }

    static final class a_3 {
        static final io.reactivex.a_2 a = new io.reactivex.c.f.a_2();
    }
}
