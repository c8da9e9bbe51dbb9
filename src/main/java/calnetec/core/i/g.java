/*
 * Thin per-id front over an f worker: b negates f.a, and c, d and e each begin with f.f before
 * their own calls. Field a, 1500 by default, is the value passed to f.b.
 */
package calnetec.core.i;

class g {
    private final f f;

    long a;

    g(f.a_2 listener) {
        this(new f(listener));
    }

    g(f worker) {
        this.f = worker;
        this.a = 1500;
    }

    boolean b(int id) {
        return !f.a(id);
    }

    void c(int id) {
        f.f(id);
        f.b(id, a);
    }

    void d(int id) {
        f.f(id);
        try {
            if (f.a(id)) {
                return;
            }
            f.c(id);
        } finally {
            // Runs on the early return too and when f.c throws.
            f.e(id);
        }
    }

    void e(int id) {
        f.f(id);
        f.d(id);
    }
}
