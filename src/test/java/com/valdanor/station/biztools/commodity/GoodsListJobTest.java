package com.valdanor.station.biztools.commodity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonObject;
import com.valdanor.station.biztools.entity.GoodsListResponse;
import com.valdanor.station.stub.ApiBackend;
import com.valdanor.station.stub.StationServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

/**
 * The goods list under the personal page: the first page comes from the backend, "load more"
 * asks for the next one from where the last ended, and the last page says there is no more.
 */
@RunWith(RobolectricTestRunner.class)
public class GoodsListJobTest {

    private StationServer server;

    private static class Pages implements GoodListView {
        final List<List<GoodsListResponse.GoodsItem>> pages = new ArrayList<>();
        final List<Boolean> hasMore = new ArrayList<>();
        final List<Boolean> isNew = new ArrayList<>();
        final List<Boolean> results = new ArrayList<>();

        @Override
        public void onGoodListLoaded(GoodsListResponse.GoodsListResult result, List<GoodsListResponse.GoodsItem> goodList, boolean more, boolean isNewRequest) {
            pages.add(goodList);
            hasMore.add(more);
            isNew.add(isNewRequest);
        }

        @Override
        public void onLoadResult(boolean isSuccess) {
            results.add(isSuccess);
        }

        void await(int answers) throws InterruptedException {
            long end = System.currentTimeMillis() + 60000;
            while (pages.size() + results.size() < answers && System.currentTimeMillis() < end) {
                ShadowLooper.idleMainLooper();
                Thread.sleep(10);
            }
        }
    }

    @Before
    public void setUp() throws Exception {
        server = ApiBackend.start();
        for (int id = 1; id <= 25; id++) {
            JsonObject goods = new JsonObject();
            goods.addProperty("goods_id", id);
            goods.addProperty("goods_name", "Goods " + id);
            goods.addProperty("price", 100 * id);
            server.table("goods").put(String.valueOf(id), goods);
        }
    }

    @After
    public void tearDown() {
        ApiBackend.stop(server);
    }

    @Test
    public void goodsArePagedUntilTheLastPage() throws Exception {
        Pages view = new Pages();
        GoodListPresenter presenter = new GoodListPresenter();
        presenter.setView(view);

        presenter.refresh("10001", false);
        view.await(1);
        presenter.loadMore();
        view.await(2);

        assertEquals(2, view.pages.size());
        assertEquals(20, view.pages.get(0).size());
        assertEquals(1, view.pages.get(0).get(0).goodsId);
        assertTrue(view.hasMore.get(0));
        assertTrue(view.isNew.get(0));
        assertEquals(5, view.pages.get(1).size());
        assertEquals(21, view.pages.get(1).get(0).goodsId);
        assertEquals("Goods 25", view.pages.get(1).get(4).goodsName);
        assertFalse(view.hasMore.get(1));
        assertFalse(view.isNew.get(1));
    }

    /** A request the backend cannot answer reports a failed load and no page. */
    @Test
    public void unreachableBackendReportsAFailedLoad() throws Exception {
        Pages view = new Pages();
        GoodListPresenter presenter = new GoodListPresenter();
        presenter.setView(view);
        server.stop();

        presenter.refresh("10001", false);
        view.await(1);

        assertEquals(1, view.results.size());
        assertFalse(view.results.get(0));
        assertTrue(view.pages.isEmpty());
    }

    /** A page held back for the personal page's countdown, which never ends, reports a failed load. */
    @Test
    public void aPageHeldPastTheCountdownWaitReportsAFailedLoad() throws Exception {
        Pages view = new Pages();
        GoodListPresenter presenter = new GoodListPresenter();
        presenter.setView(view);

        presenter.refresh("10001", true);
        view.await(1);

        assertEquals(1, view.results.size());
        assertFalse(view.results.get(0));
        assertTrue(view.pages.isEmpty());
    }
}
