/*
 * Applies a value picked in the UI according to mode. Mode 0 sets the date range. Mode 1 sets
 * analysisDays and reloads SKU sales. Any other mode also sets analysisDays, returns to the first
 * page and then chooses between local computation and a server reload.
 */
package app.pos;

import com.jalvalin.pos.MainActivity;

// 延迟执行的页面刷新：分析页在已同步范围匹配且未过期时改为本机计算，否则重新加载。
public final class MainAction implements Runnable {
    public final com.jalvalin.pos.MainActivity activity;
    public final int value;
    public final int mode;

    public MainAction(MainActivity activity, int value, int mode) {
        this.mode = mode; this.activity = activity; this.value = value;
    }

    public final void run() {
        com.jalvalin.pos.MainActivity host = activity;
        switch (mode) {
            case 0:
                host.setDateRange(value); break;
            case 1:
                host.analysisDays = value;
                host.loadSkuSales(false, true); break;
            default:
                int days = host.analysisDays = value;
                host.currentPage = 0;
                String rangeKey = host.buildCacheKey();
                String to = java.time.LocalDate.now(OrderReportCache.SHANGHAI_ZONE).toString();
                // The window ends today and includes both ends. For example, days 7 starts six
                // days before today.
                String from = java.time.LocalDate.parse(to).minusDays(days - 1).toString();
                ReportRange cached = host.productAnalysis.snapshot();
                boolean cacheMatched = false;
                ProductAnalysisStore cacheState = host.productAnalysis;
                // rangeKey, mode and the covered range are read together under the store's lock.
                // The coverage check uses a second snapshot taken inside the lock, not cached.
                synchronized (cacheState) {
                    cacheMatched = cacheState.rangeKey.equals(rangeKey)
                            && cacheState.mode.equals("analysis")
                            && cacheState.snapshot().covers(from, to);
                }
                boolean fresh = false;
                try {
                    // If cached.syncedAt is not an ISO instant, fresh stays false and the page
                    // reloads from the server.
                    long capturedAt = java.time.Instant.parse(cached.syncedAt).toEpochMilli();
                    long age = System.currentTimeMillis() - capturedAt;
                    // An age between one minute in the future and five minutes in the past counts
                    // as fresh. For example, 200000 ms passes and 400000 ms fails.
                    fresh = age >= -60000L && age <= java.lang.Math.max(0L, 300000L);
                } catch(RuntimeException invalidTime) {
                }
                if (cacheMatched && fresh) {
                    final long seq = host.sessionGeneration;
                    // Each local computation gets a new analysisRequestSeq value, and LoadTask
                    // receives that token along with the session generation.
                    host.analysisRequestSeq += 1L;
                    final long requestToken = host.analysisRequestSeq;
                    // The loading view replaces the page content before the work is submitted, so
                    // the page shows progress while the executor computes.
                    host.contentFrame.removeAllViews(); host.contentFrame.addView(host.createLoadingView("正在本机计算已同步范围…"));
                    host.executor.execute(new LoadTask(host, seq, requestToken, rangeKey, cached, from, to, 0));
                } else {
                    // Both flags are false here, unlike mode 1, which passes true as the second
                    // flag.
                    host.loadSkuSales(false, false);
                }
        }
    }
}
