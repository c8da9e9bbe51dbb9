/*
 * Implements the storage interface by fronting store u together with two objects taken from it, w
 * and v. Calls tied to an id go to w while t.b reports true for that id, and to u otherwise. The
 * lifecycle calls j, l and e also notify t. r resets an id through v and writes back whatever w
 * still holds for it, and q applies r to a list inside one SQLite transaction.
 */
package calnetec.core.i;

import calnetec.core.f.h;

import android.database.sqlite.SQLiteDatabase;

import java.io.IOException;
import java.util.List;

public class e implements calnetec.core.a.e, f.a_2 {

    private final c v;
    private final d u;

    private final calnetec.core.a.e w;

    private final g t = new g(this);

    /**
     * Takes the store's own r and q fields rather than new objects, so writes through w and v
     * reach the same instances the store holds.
     */
    e(final d store) {
        this.u = store;
        this.w = store.r;
        this.v = store.q;
    }

    @Override
    public boolean h() {
        return false;
    }

    @Override
    public calnetec.core.a.b_2 b(calnetec.c task) throws h {
        // While t.b is true for the task's id, meaning the worker's f.a returned false for it, the
        // call goes to w; otherwise to u.
        if (t.b(task.l())) {
            return w.b(task);
        }
        return u.b(task);
    }

    @Override
    public calnetec.core.a.b_2 a(int id) {
        return u.a(id);
    }

    @Override
    public calnetec.core.a.b_2 m(int id) {
        return null;
    }

    @Override
    public boolean d(calnetec.core.a.b_2 info) throws h {
        if (t.b(info.c())) {
            return w.d(info);
        }
        return u.d(info);
    }

    @Override
    public int c(calnetec.c task) {
        return u.c(task);
    }

    @Override
    public void j(int id) {
        u.j(id);
        // After u.j, t.c calls f.f and then f.b for the id with t's delay value a (1500 unless
        // changed).
        t.c(id);
    }

    @Override
    public void k(
            calnetec.core.a.b_2 info, int blockIndex, long increaseBlockBytes) throws IOException {
        if (t.b(info.c())) {
            w.k(info, blockIndex, increaseBlockBytes);
            return;
        }
        u.k(info, blockIndex, increaseBlockBytes);
    }

    @Override
    public void l(
            int id, calnetec.core.b.a_2 cause, Exception realCause) {
        w.l(id, cause, realCause);
        // Only a COMPLETED cause goes to t.e; every other cause, errors included, goes through
        // t.d.
        if (cause == calnetec.core.b.a_2.COMPLETED) {
            t.e(id);
        } else {
            t.d(id);
        }
    }

    @Override
    public boolean i(int id) {
        return u.i(id);
    }

    @Override
    public void o(int id) {
        u.o(id);
    }

    @Override
    public boolean n(int id) {
        return u.n(id);
    }

    @Override
    public void r(int id) throws h {
        v.j(id);

        // Info from w is written back through v only if it has a non-null p() and a positive l();
        // otherwise the id stays in its reset state.
        final calnetec.core.a.b_2 recoverInfo = w.a(id);
        if (recoverInfo != null && recoverInfo.p() != null
                && recoverInfo.l() > 0) {
            v.g(recoverInfo);
        }
    }

    @Override
    public void q(List<Integer> idList) throws h {
        // all ids are reset within one database transaction
        final SQLiteDatabase writableDatabase = v.getWritableDatabase();
        // A thrown h or other exception skips setTransactionSuccessful, so endTransaction rolls
        // back every reset in the batch; an empty list commits an empty transaction.
        writableDatabase.beginTransaction();
        try {
            for (Integer id : idList) {
                r(id);
            }
            writableDatabase.setTransactionSuccessful();
        } finally {
            writableDatabase.endTransaction();
        }
    }

    @Override
    public String f(String key) {
        return u.f(key);
    }

    @Override
    public calnetec.core.a.b_2 g(calnetec.c task, calnetec.core.a.b_2 info) {
        return u.g(task, info);
    }

    @Override
    public boolean p(int id) {
        return u.p(id);
    }

    @Override
    public void e(int id) {
        w.e(id);
        t.e(id);
    }

    @Override
    public void s(int id) {
        v.j(id);
    }

}
