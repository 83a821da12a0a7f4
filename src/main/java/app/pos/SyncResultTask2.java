package app.pos;

import com.jalvalin.pos.MainActivity;

import java.io.Serializable;

import org.json.JSONObject;

public final class SyncResultTask2 implements Runnable {
    public final MainActivity activity; public final boolean forReplenishment; public final long session; public final long requestSeq; public final String cacheKey; public final Object payload; public final String title; public final Serializable error;
    public final int mode;
    public SyncResultTask2(MainActivity activity, boolean forReplenishment, long session, long requestSeq, String cacheKey, Object payload, String title, Serializable error, int mode){this.mode=mode;this.activity=activity;this.forReplenishment=forReplenishment;this.session=session;this.requestSeq=requestSeq;this.cacheKey=cacheKey;this.payload=payload;this.title=title;this.error=error;}
    // Mode 0 reports a failed sync, any other mode applies the analysis result; both only for the current request.
    @Override public void run(){Serializable error=this.error;String title=this.title;Object payload=this.payload;switch(mode){
// Mode 0 expects payload to be a ProductAnalysisStore and error a RuntimeException; a failed sync hides
// the overlay and offers a deferred refresh with code 3.
case 0:{ boolean forReplenishment=this.forReplenishment;long requestSeq=this.requestSeq;String cacheKey=this.cacheKey;MainActivity activity=this.activity;if(activity.isRequestCurrent(forReplenishment,session,requestSeq,cacheKey)){((ProductAnalysisStore)payload).clearAnalysis();activity.showSyncError(title,((RuntimeException)error).getMessage(),new DeferredRefresh(activity,forReplenishment,3));} 
// A true forReplenishment stores the result as the advice analysis; false stores it as the product
// report, with title as the cursor key and error cast to a String order note. Each view re-renders
// only when its tab is active.
return;}default:{ MainActivity activity=this.activity;boolean forReplenishment=this.forReplenishment;if(activity.isRequestCurrent(forReplenishment,session,requestSeq,cacheKey)){JSONObject result=(JSONObject)payload;if(forReplenishment){activity.analysisResult=result; if("advice".equals(activity.activeTab))activity.renderRecommendations();} else {activity.analysisData=result;activity.analysisStartDate=title;activity.analysisEndDate=(String)error; if("products-report".equals(activity.activeTab))activity.renderProductsReport();}activity.setStatus("● 销量与库存已同步 · 本机分析",MainActivity.COLOR_GREEN);} 
}}} }
