/*
 * Checks pool storage through PoolManager on a fresh database: adding, listing, reading one pool,
 * updating and deleting. names collects the "pool" values in the order getPools returns them. The
 * assertions expect that order to be by name, not by insertion.
 */
package com.calnerio.coinpoolmonitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PoolManagerTest {

    static List<Object> names(Context ctx) {
        List<Object> names = new ArrayList<Object>();
        for (HashMap<String, Object> pool : PoolManager.getPools(ctx))
            names.add(pool.get("pool"));
        return names;
    }

    @Test
    public void storesPools() {
        Context ctx = RuntimeEnvironment.getApplication();
        // StartUp must run first so that PoolManager has a database helper to use.
        Common.StartUp(ctx);
        int b = (int) PoolManager.AddPool("b", "http://b");
        int a = (int) PoolManager.AddPool("a", "http://a");
        assertEquals(List.of("a", "b"), names(ctx));
        assertEquals("http://b", PoolManager.getPool(b, ctx).get("url"));
        assertEquals("http://a", PoolManager.getPoolUrl(a, ctx));

        // UpdatePool returns 1 for the one changed row, and renaming "a" to "c" moves it after "b"
        // in the list.
        assertEquals(1, PoolManager.UpdatePool(a, "c", "http://c"));
        assertEquals(List.of("b", "c"), names(ctx));
        assertEquals("http://c", PoolManager.getPoolUrl(a, ctx));

        PoolManager.DeletePool(b);
        assertEquals(List.of("c"), names(ctx));
        assertNull(PoolManager.getPool(b, ctx));
        // A deleted pool gives null from getPool but an empty string from getPoolUrl.
        assertEquals("", PoolManager.getPoolUrl(b, ctx));
    }
}
