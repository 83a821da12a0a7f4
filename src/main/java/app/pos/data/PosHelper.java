/*
 * Static helpers for a point-of-sale client. They parse sync JSON into order, product and sales
 * records with strict number checks, work out payable amounts, lay out order receipts and send
 * them to a thermal printer, build replenishment recommendations from a sales snapshot, merge
 * incoming-order alerts into a shared store, and collect device diagnostics. Receipt printing runs
 * from printReceiptWithFallback through parseReceiptTemplate and printOrderReceipt into a writer.
 * Output then goes to sendRasterTicket or, if the text path throws InvalidReportException, to
 * renderAndSendBitmap, which turns bitmap slices into printer commands with buildRasterImage or
 * buildColumnImage and paces them through writeRasterBand. parseOrderSync synchronizes on the
 * store it is given, so concurrent syncs update the shared alert map one at a time.
 */
package app.pos.data;

import common.ActionRequest;

import app.pos.AmountMapper;
import app.pos.CacheTuning;
import app.pos.CanvasDrawer;
import app.pos.DateFormats;
import app.pos.EscPosFormatter;
import app.pos.GuardedOutputStream;
import app.pos.InvalidReportException;
import app.pos.OrderApi;
import app.pos.OrderRecord;
import app.pos.OverlayWindow;
import app.pos.PixelMask;
import app.pos.PosPeripheralManager;
import app.pos.PrintResult;
import app.pos.PrinterConnection;
import app.pos.ProductAnalysisStore;
import app.pos.ProductInfo;
import app.pos.ReceiptBuilder;
import app.pos.ReceiptLabels;
import app.pos.ReceiptLayout;
import app.pos.ReceiptWriter;
import app.pos.ReportRange;
import app.pos.SaleLine;
import app.pos.SortComparator;
import app.pos.SortKeyExtractor;
import app.pos.SummaryData;
import app.pos.SwitchMapper;
import app.pos.TemplateException;

import app.profile.MultiTypeCallback;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothSocket;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.hardware.Camera;
import android.os.Build;
import android.os.Looper;
import android.os.ParcelUuid;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;
import android.view.InputDevice;

import com.jalvalin.pos.MainActivity;

import java.io.IOException;
import java.io.Serializable;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.RoundingMode;
import java.net.URI;
import java.text.Collator;
import java.time.Instant;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import app.pos.printer.RasterData;

import com.google.zxing.NotFoundException;

import androidx.core.app.NotificationManagerCompat;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.google.zxing.common.BitMatrix;
import com.google.zxing.common.PerspectiveTransform;

/**
 * The class is abstract and has only static members, so it cannot be instantiated directly and
 * serves as a namespace for these helpers.
 */
public abstract class PosHelper {

    public static long elapsedNanos = 0;

    public static Method reflectedMethod = null;

    /**
     * A null array yields an empty list, but any element that is not a JSON object aborts the
     * whole parse with an exception. pickupCode falls back to dailyOrderNo when it is absent. Both
     * money fields go through requireLongCents, so a missing, non-numeric or fractional cents
     * value throws rather than defaulting, while the other string fields quietly default to empty.
     */
    public static ArrayList parseOrders(JSONArray array){ArrayList orders=new ArrayList<>();for(int i=0;array!=null&&i<array.length();i++){JSONObject item=array.optJSONObject(i);if(item==null)throw new IllegalArgumentException("订单摘要无效");orders.add(new OrderRecord(item.optString(""),item.optString("orderNo"),item.optString("pickupCode",item.optString("dailyOrderNo")),item.optString("placedAt"),item.optString("businessDate"),item.optString("channel"),item.optString("sourcePlatform"),item.optString("mode"),item.optString("status"),requireLongCents("finalPayableCents",item),requireLongCents("refundCents",item),item.optString("deliveryStatus")));}
        return orders;}
    /**
     * The fallback is used only when value is null, not when it is non-finite. For example,
     * value=null with fallback=2.0 gives 2.0, but value=NaN with fallback=2.0 skips the fallback
     * and returns defaultValue. A null or infinite fallback also ends at defaultValue.
     */
    public static double valueOrFallback(Double value,Double fallback,double defaultValue){Double selected=value==null?fallback:value;return selected==null||!Double.isFinite(selected)?defaultValue:selected;}
    /**
     * Each numeric setting goes through optFiniteDouble. An absent or JSON-null key therefore
     * stays null, which lets valueOrFallback inherit the product-level or default value later. A
     * non-numeric string or a non-finite number throws instead.
     */
    public static OverlayWindow parseSkuSettings(JSONObject object){return new OverlayWindow(object.optString("replenishmentType"),optFiniteDouble("leadTimeDays",object),optFiniteDouble("targetCoverDays",object),optFiniteDouble("safetyDays",object),optFiniteDouble("shelfLifeDays",object),optFiniteDouble("packSize",object),optFiniteDouble("minimumOrderQuantity",object));}
    /**
     * Blank or null input counts as zero. Otherwise the trimmed text must match the pattern or an
     * exception is thrown, and it is parsed through BigDecimal before conversion to double.
     */
    public static double parseAmount(String value){if(value==null||value.trim().isEmpty())return 0;if(!value.trim().matches(""))throw new IllegalArgumentException("金额最多填写两位小数");return new BigDecimal(value.trim()).doubleValue();}
    /**
     * discount is a rate in tenths within (0, 10]: the total is multiplied by it and divided by
     * ten, so 10 means no discount. It is checked even when finalPaid is supplied. Example: amount
     * 25, discount 8 and manualDiscount 3 give 25×8/10 = 20.00, then 20.00−3 = 17.00. The result
     * is floored at zero, so a manual discount larger than the discounted total yields 0. A
     * non-null finalPaid overrides the calculation, but only within 0..amount, and it is rounded
     * half-up to two places.
     */
    public static double calcPayableAmount(double amount,double discount,double manualDiscount,Double finalPaid){if(!Double.isFinite(amount)||amount<0||!Double.isFinite(discount)||discount<=0||discount>10||!Double.isFinite(manualDiscount)||manualDiscount<0)throw new IllegalArgumentException("优惠金额无效");BigDecimal total=BigDecimal.valueOf(amount).setScale(2,RoundingMode.HALF_UP);if(finalPaid!=null){if(!Double.isFinite(finalPaid)||finalPaid<0||finalPaid>amount)throw new IllegalArgumentException("最终实收不能大于优惠前应收金额");return BigDecimal.valueOf(finalPaid).setScale(2,RoundingMode.HALF_UP).doubleValue();}return total.multiply(BigDecimal.valueOf(discount)).divide(BigDecimal.TEN).setScale(2,RoundingMode.HALF_UP).subtract(BigDecimal.valueOf(manualDiscount)).max(BigDecimal.ZERO).setScale(2,RoundingMode.HALF_UP).doubleValue();}
    /**
     * Store name and phone come from the order's receipt block first, then from the store
     * settings, then empty. The big number is the daily number or pickup code only if it is all
     * digits; otherwise the order number is shown. A mode badge is printed only for pickup and
     * delivery. The POS label gets its own line only when the template relabels it away from the
     * raw code. Each item line amount is unitPrice × quantity, with quantity defaulting to 1, and
     * the running total in items feeds the payable fallback on the next line.
     */
    public static void printOrderReceipt(ReceiptWriter w,JSONObject o,JSONObject store,ReceiptLabels l){JSONObject r=o.optJSONObject("receipt");JSONObject s=store==null?null:store.optJSONObject("store");String storeName=optStringOr(r,"storeName",optStringOr(s,"name",""));String storePhone=optStringOr(r,"storePhone",optStringOr(s,"contactPhone",""));w.addLine(l.label("title"),"",12,true);w.addLine(storeName,"",12,true);w.addLine(DateFormats.formatTime(o.optString("placedAt"),DateFormats.secondFormatter,19),"",10.5f,false);w.addDivider();String orderNo=o.optString("orderNo");String mode=o.optString("mode");String platformValue=o.optString("sourcePlatform");String channel=o.optString("channel");String shown=digitsOnlyOrEmpty(o.optString("dailyOrderNo",o.optString("pickupCode")));String badge=("pickup".equals(mode)||"delivery".equals(mode))?l.label(mode):"";w.addRow("#"+(shown.isEmpty()?orderNo:shown),badge);PixelMask platform=resolvePlatform(platformValue,channel);w.addOrderSource(platform);if("pos".equals(platform.code)&&!"pos".equals(l.label("pos")))w.addLine(l.label("pos"),"",11.5f,false);w.addLine(l.label("orderNo"),orderNo,9.5f,false);if("meituan".equals(o.optString("sourcePlatform"))&&!o.optString("platformDaySeq").isEmpty())w.addLine("",o.optString("platformDaySeq"),9.5f,false);w.addDivider();w.addColumns(l.label("quantity"),l.label("name"),l.label("amount"),true);double items=0;JSONArray itemArray=o.optJSONArray("items");if(itemArray!=null){for(int i=0;i<itemArray.length();i++){JSONObject item=itemArray.optJSONObject(i);if(item!=null){int q=item.optInt("quantity",1);double amount=item.optDouble("unitPrice",0)*q;items+=amount;String product=item.optString("productName");String spec=item.optString("");if(!spec.isEmpty()&&!spec.equals(product))product=spec+"\n"+product;w.addColumns(String.valueOf(q),product,formatMoney(amount),false);w.addSpacing();}}}
        // Payable is amountDue from the receipt block when present. Without it, payable is the
        // quote's subtotal (defaulting to the item sum) plus both fees, or max(items, paid) when
        // there is no quote either. The printed subtotal strips the fees back out. Member and
        // coupon discounts are read without defaults, so a missing value gives NaN, which
        // Math.round turns into 0. If their cents sum exceeds the total discount, everything is
        // shown as other. Example: payable 50, paid 42 gives 800 cents; member 300 and coupon 200
        // leave other 300 (3.00), but member 600 and coupon 400 give 0, 0, 8.00.
        JSONObject quote=o.optJSONObject("quote");double delivery=quote==null?0:quote.optDouble("deliveryFee",0),packaging=quote==null?0:quote.optDouble("packagingFee",0),paid=o.optDouble("finalPayable",0);double payable=r==null?(quote==null?Math.max(items,paid):quote.optDouble("subtotal",items)+delivery+packaging):r.optDouble("amountDue",Math.max(items,paid));double discount=Math.max(0,payable-paid);w.addDivider();w.addLine(l.label("subtotal"),formatMoney(payable-delivery-packaging),12,false);if(delivery>0)w.addLine(l.label("deliveryFee"),formatMoney(delivery),11.5f,false);if(packaging>0)w.addLine(l.label("packagingFee"),formatMoney(packaging),11.5f,false);long discountCents=Math.max(0,Math.round(discount*100)),memberCents=quote==null?0:Math.max(0,Math.round(quote.optDouble("memberDiscount")*100)),couponCents=quote==null?0:Math.max(0,Math.round(quote.optDouble("couponDiscount")*100));double[] discounts=memberCents+couponCents>discountCents?new double[]{0,0,discountCents/100.0}:new double[]{memberCents/100.0,couponCents/100.0,(discountCents-memberCents-couponCents)/100.0};if(quote!=null&&quote.optJSONObject("member")!=null||discounts[0]>0||discounts[1]>0){w.addLine(l.label("memberDiscount"),"-"+formatMoney(discounts[0]),12,false);w.addLine(l.label("couponDiscount"),"-"+formatMoney(discounts[1]),12,false);}if(discounts[2]>0)w.addLine(l.label("otherDiscount"),"-"+formatMoney(discounts[2]),12,false);w.addLine(l.label("discountTotal"),formatMoney(discount),12,false);w.addLine(l.label("amountDue"),formatMoney(paid),24,true);
        // Recognised payment methods are replaced by their template label, an unknown method is
        // printed as its raw text, and an empty one gets the generic payment label. With no
        // payments array, a single paid line shows finalPayable.
        w.addDivider();JSONArray payments=o.optJSONArray("payments");if(payments!=null&&payments.length()>0){for(int i=0;i<payments.length();i++){JSONObject p=payments.optJSONObject(i);if(p!=null){String method=p.optString("method");switch(method){case "cash":case "wechat":case "alipay":case "balance":method=l.label(method);break;default:if(method.isEmpty())method=l.label("payment");}w.addLine(method,formatMoney(p.optDouble("amount",0)),12,false);}}}else{w.addLine(l.label("amountPaid"),formatMoney(paid),12,false);}
        // A refund line appears only for a positive refund and is printed bold.
        if(o.optDouble("refundAmount",0)>0)w.addLine(l.label("refunded"),formatMoney(o.optDouble("refundAmount",0)),12,true);
        // The masked member phone is printed exactly as received, in its own divided block.
        if(r!=null&&!r.optString("memberPhoneMasked").isEmpty()){w.addDivider();w.addLine(l.label("memberPhone"),r.optString("memberPhoneMasked"),11.5f,false);}
        w.addDivider();if(!storePhone.isEmpty())w.addLine(l.label("contactPhone"),storePhone,11.5f,false);
    }
    /**
     * A non-finite value is replaced by fallback, then floored and clamped to 1..max. Example: 7.9
     * gives 7, 0 gives 1, and 400 with max 365 gives 365.
     */
    public static int clampQuantity(double value,int fallback,int max){double v=Double.isFinite(value)?value:fallback;return (int)Math.min(max,Math.max(1,Math.floor(v)));}
    /**
     * Products and their SKUs are parsed in a single pass. A non-object product or SKU element
     * throws, while a missing skus array gives an empty SKU list. Stock figures use optDouble
     * without a default, so a missing value becomes NaN. Product type defaults to stock, both
     * enabled flags default to true, and each level carries its own replenishment settings for
     * later inheritance.
     */
    public static ArrayList parseProducts(JSONArray array){ArrayList result=new ArrayList<>();for(int i=0;array!=null&&i<array.length();i++){JSONObject productObject=array.optJSONObject(i);if(productObject==null)throw new IllegalArgumentException("商品分析资料无效");ArrayList skus=new ArrayList<>();JSONArray skuArray=productObject.optJSONArray("skus");for(int j=0;skuArray!=null&&j<skuArray.length();j++){JSONObject sku=skuArray.optJSONObject(j);if(sku==null)throw new IllegalArgumentException("商品规格资料无效");skus.add(new SaleLine(sku.optString(""),sku.optString("name"),sku.optBoolean("enabled",true),sku.optDouble("stock"),sku.optDouble("incomingStock"),sku.optDouble("reservedStock"),sku.optString("lastInventoryAt"),parseSkuSettings(sku)));}result.add(new ProductInfo(productObject.optString(""),productObject.optString("name"),productObject.optString("categoryId"),productObject.optString("type","stock"),productObject.optBoolean("enabled",true),parseSkuSettings(productObject),skus));}return result;}
    /**
     * The snapshot must use protocol version 2 and belong to the current session, meaning its
     * merchantId must equal the non-empty sessionId.
     */
    public static ActionRequest parseOrderSync(JSONObject snapshot,String sessionId,String acknowledgedCursor,ProductAnalysisStore cache,boolean settingsReady){if(snapshot.optInt("protocolVersion")!=2||sessionId==null||sessionId.isEmpty()||!sessionId.equals(snapshot.optString("merchantId")))throw new IllegalArgumentException("来单同步标识不一致，请重新连接门店服务");
        String mode=snapshot.optString("mode"),cursor=snapshot.optString("cursor");JSONArray alerts=snapshot.optJSONArray("alerts"),removed=snapshot.optJSONArray("removedIds");
        // Besides the cursor format check, mode must be one of full, delta or unchanged, and both
        // arrays must exist with at most 1000 entries each. This bounds the work done under the
        // lock below.
        if(!cursor.matches("")||(!"full".equals(mode)&&!"delta".equals(mode)&&!"unchanged".equals(mode))||alerts==null||removed==null||alerts.length()>1000||removed.length()>1000)throw new IllegalArgumentException("来单同步数据不完整，请重新连接门店服务");
        // A delta is accepted only if ProductAnalysisStore.isNextCursor confirms it moves on from
        // the cursor already acknowledged.
        if("delta".equals(mode)&&!ProductAnalysisStore.isNextCursor(acknowledgedCursor,cursor))throw new IllegalArgumentException("来单同步游标未向前推进");
        // An unchanged reply must repeat the acknowledged cursor and carry no alerts or removals.
        // serverTime must be an ISO-8601 instant; otherwise Instant.parse throws an unchecked
        // DateTimeParseException, which propagates to the caller.
        if("unchanged".equals(mode)&&(!cursor.equals(acknowledgedCursor)||alerts.length()!=0||removed.length()!=0))throw new IllegalArgumentException("来单同步状态不一致");Instant.parse(snapshot.optString("serverTime"));
        // All alerts are checked before anything is stored, so one bad identifier rejects the
        // whole snapshot without partially updating the cache.
        for(int i=0;i<alerts.length();i++){JSONObject item=alerts.optJSONObject(i);if(item==null||item.optString("").isEmpty()||item.optString("").length()>256)throw new IllegalArgumentException("来单提醒标识无效");}
        PrinterConnection decision;
        // The lock on the store covers the read, the update, the persist and the rollback of
        // cache.items, so two syncs cannot interleave and lose each other's entries.
        synchronized(cache){
            decision=new PrinterConnection();
            // When no alert map is loaded, nothing is recorded and the connected flag is set,
            // which makes the return value keep the old cursor.
            if(cache.items==null||cache.rangeKey.isEmpty()){decision.connected=true;}
            else{
                ArrayList<String> added=new ArrayList<>();
                for(int i=0;i<alerts.length();i++){
                    // Alerts that are not objects or that already carry readAt are skipped
                    // entirely; they are neither stored nor acknowledged.
                    JSONObject alert=alerts.optJSONObject(i);if(alert==null||!alert.optString("readAt").isEmpty())continue;
                    String alertId=alert.optString(""),orderId=alert.optString("orderId");if(alertId.isEmpty())continue;
                    boolean order="new_order".equals(alert.optString("type"));
                    // New-order alerts are keyed by order id, so repeated alerts for the same
                    // order collapse into one entry. Other alerts are keyed by an alert: prefix
                    // plus their id, which keeps the two key spaces apart.
                    String key=order&&!orderId.isEmpty()?orderId:"alert:"+alertId;
                    // An already-known key still gets its alert id acknowledged but is not sent
                    // again in the stream list. A new key gets a state chosen in this order:
                    // notified for non-order alerts, invalid for orders without an id, pending
                    // when settings are ready, disabled otherwise. The getClass call throws
                    // NullPointerException when cache.endDate is null, before anything is stored.
                    if(((JSONObject)cache.items).optJSONObject(key)!=null)((JSONArray)decision.socket).put(alertId);
                    else{JSONObject state=new JSONObject();ProductAnalysisStore.putJson(state,"state",!order?"notified":orderId.isEmpty()?"invalid":settingsReady?"pending":"disabled");cache.endDate.getClass();ProductAnalysisStore.putJson(state,"acceptedAt",System.currentTimeMillis());if(order&&!orderId.isEmpty()){ProductAnalysisStore.putJson(state,"handled",Boolean.FALSE);ProductAnalysisStore.putJson(state,"orderNo",alert.optString("orderNo"));}ProductAnalysisStore.putJson((JSONObject)cache.items,key,state);added.add(key);((JSONArray)decision.socket).put(alertId);((JSONArray)decision.stream).put(alert);}
                }
                // If the persist fails, the keys added in this call are removed from memory so the
                // in-memory map matches what was stored, and a fresh decision with the connected
                // flag is returned, so the cursor is not advanced. When nothing new needed saving,
                // old entries may still be pruned, and the map is written only if pruning changed
                // it; that write's result is not checked.
                if(((JSONArray)decision.socket).length()>0&&!cache.persist(cache.rangeKey,(JSONObject)cache.items)){for(String key:added)((JSONObject)cache.items).remove(key);decision=new PrinterConnection();decision.connected=true;}
                else if(ProductAnalysisStore.pruneOldItems((JSONObject)cache.items)){cache.persist(cache.rangeKey,(JSONObject)cache.items);}
            }
        }
        // The caller gets the new cursor only when the alerts were handled and saved; in the other
        // cases it keeps the acknowledged one, so the same data is requested again.
        return new ActionRequest(decision,decision.connected?acknowledgedCursor:cursor);
    }
    /**
     * Null or empty entries throw before any request is made. Below API 33, POST_NOTIFICATIONS is
     * a normal permission with no runtime prompt, so its indexes are collected and a shorter array
     * without them is assembled. If every entry is POST_NOTIFICATIONS, the method returns without
     * requesting anything.
     */
    public static void requestPermissionsFiltered(Activity activity,String[] permissions,int requestCode){HashSet<Integer> deniedPermissionIndices=new HashSet<>();for(int i=0;i<permissions.length;i++){if(TextUtils.isEmpty(permissions[i])){throw new IllegalArgumentException("Permission request for permissions "+Arrays.toString(permissions)+" must not contain null or empty values");}if(Build.VERSION.SDK_INT<Build.VERSION_CODES.TIRAMISU&&TextUtils.equals(permissions[i],Manifest.permission.POST_NOTIFICATIONS)){deniedPermissionIndices.add(i);}}int deniedCount=deniedPermissionIndices.size();String[] requestPermissions=deniedCount>0?new String[permissions.length-deniedCount]:permissions;if(deniedCount>0){if(deniedCount==permissions.length){return;}for(int i=0,pos=0;i<permissions.length;i++){if(!deniedPermissionIndices.contains(i)){requestPermissions[pos++]=permissions[i];}}}activity.requestPermissions(permissions,requestCode);}
    /**
     * The value must be an actual JSON number: a numeric string such as "3" fails, as do NaN and
     * infinities. The exception message names the field.
     */
    public static double requireNumber(String name,JSONObject object){Object value=object.opt(name);if(!(value instanceof Number)||!Double.isFinite(((Number)value).doubleValue()))throw new IllegalArgumentException("同步数值缺失或无效："+name);return ((Number)value).doubleValue();}
    /**
     * The source is trimmed and lower-cased, and the channel is used only when the source is
     * empty. Several aliases map to one canonical code; for example, " POS_Cashier " resolves to
     * pos. When both inputs are missing the code is unknown, and any unlisted value becomes other.
     * The first constructor argument is the code that printOrderReceipt compares against.
     */
    public static PixelMask resolvePlatform(String source,String channel){String value=source==null?"":source.trim().toLowerCase(Locale.ROOT);if(value.isEmpty())value=channel==null?"":channel.trim().toLowerCase(Locale.ROOT);switch(value){case "meituan":case "meituan_waimai":return new PixelMask("meituan","","meituan","");case "meituan_flash":return new PixelMask("meituan_flash","","meituan","");case "eleme":case "ele_me":case "taobao":case "taobao_shangou":case "taobao_waimai":return new PixelMask("","","","");case "jd":case "jd_waimai":case "jingdong":case "jingdong_waimai":return new PixelMask("","","","");case "pos":case "pos_cashier":return new PixelMask("pos","","","");case "wechat_miniapp":case "miniprogram":case "miniapp":case "wechat_miniprogram":return new PixelMask("wechat_miniapp","","","");case "unknown":case "":return new PixelMask("unknown","","","");}return new PixelMask("other","","","");}
    public static String safeImageUrl(String raw,String baseUrl){if(raw==null||raw.trim().isEmpty())return"";try{String value=raw.trim();URI uri=URI.create(value.startsWith("/uploads/")?baseUrl.replaceAll("/+$","")+value:value);if(uri.getHost()!=null&&uri.getUserInfo()==null&&("https".equalsIgnoreCase(uri.getScheme())||("http".equalsIgnoreCase(uri.getScheme())&&"10.0.2.2".equals(uri.getHost()))))return uri.toASCIIString();}catch(RuntimeException ignored){}return"";}
    /**
     * A non-finite value is treated as 0. Adding one ulp of 1.0 nudges values whose binary form
     * sits just below a half, and floor(x·m+0.5) then rounds half upward. Example: 1.25 at scale 1
     * gives floor(12.5+0.5)/10 = 1.3, while −2.5 at scale 0 gives −2, because halves round toward
     * positive infinity.
     */
    public static double roundDecimal(double value,int scale){double multiplier=Math.pow(10,scale),normalized=Double.isFinite(value)?value:0;return Math.floor((normalized+Math.ulp(1.0))*multiplier+0.5)/multiplier;}
    /**
     * Truncation after adding ±0.5 rounds halves away from zero. Example: 2.5 gives 3, −2.5 gives
     * −3, and −2.4 gives −2.
     */
    public static int roundToInt(float value){return (int)(value+(value<0?-0.5f:0.5f));}
    /**
     * Quantities go through requireNumber and may be fractional, while money fields must be whole
     * cents. Any non-object element rejects the whole array.
     */
    public static ArrayList parseSalesSummaries(JSONArray array){ArrayList result=new ArrayList<>();for (int i=0;array!=null&&i<array.length();i++){JSONObject item=array.optJSONObject(i);if(item==null)throw new IllegalArgumentException("销量明细无效");result.add(new SummaryData(item.optString(""),item.optString(""),item.optString("businessDate"),requireNumber("saleQuantity",item),requireNumber("refundQuantity",item),requireNumber("netQuantity",item),requireLongCents("grossCents",item),requireLongCents("discountCents",item),requireLongCents("netCents",item)));}return result;}
    /**
     * Each output pixel is sampled at its centre (x+0.5, y+0.5) through the transform, one row at
     * a time, with x/y pairs stored side by side in points. A mapped coordinate may fall one step
     * outside the source (−1, width or height), and is then pulled onto the edge; anything further
     * out throws NotFoundException. Each row is checked from the left and then from the right, and
     * each pass stops at the first point inside the source on both axes. Any remaining
     * out-of-range read surfaces as an ArrayIndexOutOfBoundsException, which is converted to
     * NotFoundException.
     */
    public static BitMatrix warpImage(BitMatrix source,int width,int height,PerspectiveTransform transform)throws NotFoundException{if(width<=0||height<=0)throw NotFoundException.getNotFoundInstance();BitMatrix result=new BitMatrix(width,height);int count=width*2,max=count-1;float[] points=new float[count];for (int y=0;y<height;y++){float row=y+0.5f;for(int x=0;x<count;x+=2){points[x]=x/2+0.5f;points[x+1]=row;}transform.transformPoints(points);int right=source.getWidth(),bottom=source.getHeight();boolean ok=true;for(int i=0;i<max&&ok;i+=2){int pointX=(int)points[i],pointY=(int)points[i+1];if(pointX<-1||pointX>right||pointY<-1||pointY>bottom)throw NotFoundException.getNotFoundInstance();if(pointX==-1){points[i]=0;ok=true;}else ok=pointX==right?(points[i]=right-1)==right-1:false;if(pointY==-1){points[i+1]=0;ok=true;}else if(pointY==bottom){points[i+1]=bottom-1;ok=true;}}ok=true;for(int i=count-2;i>=0&&ok;i-=2){int pointX=(int)points[i],pointY=(int)points[i+1];if(pointX<-1||pointX>right||pointY<-1||pointY>bottom)throw NotFoundException.getNotFoundInstance();if(pointX==-1){points[i]=0;ok=true;}else ok=pointX==right?(points[i]=right-1)==right-1:false;if(pointY==-1){points[i+1]=0;ok=true;}else if(pointY==bottom){points[i+1]=bottom-1;ok=true;}}for(int i=0;i<count;i+=2){try{if(source.get((int)points[i],(int)points[i+1]))result.set(i/2,y);}catch(ArrayIndexOutOfBoundsException e){throw NotFoundException.getNotFoundInstance();}}}return result;}
    /**
     * Bands over 1800 bytes are rejected. The rest are written in chunks sized by
     * CacheTuning.getCapacity(speed), each flushed and followed by a getRetention pause, with a
     * getTimeout pause after the last chunk. Interruption is checked before every chunk; the
     * interrupt flag is restored and wrapped in IOException, so callers deal with a single failure
     * type.
     */
    public static void writeRasterBand(GuardedOutputStream stream,byte[] image,OrderApi backoff,int speed)throws IOException{if(image.length>1800)throw new IllegalArgumentException("Printer band exceeds transport limit");try{for(int offset=0;offset<image.length;offset+=CacheTuning.getCapacity(speed)){if(Thread.currentThread().isInterrupted())throw new InterruptedException();stream.write(image,offset,Math.min(CacheTuning.getCapacity(speed),image.length-offset));stream.flush();backoff.sleep(CacheTuning.getRetention(speed));}backoff.sleep(CacheTuning.getTimeout(speed));}catch(InterruptedException e){Thread.currentThread().interrupt();throw new IOException("",e);}}
    /**
     * The payload must be 1..131072 bytes and is paced like writeRasterBand, but uses Thread.sleep
     * directly. A 1500 ms tail wait follows unless this is the accepted final ticket at speed 1.
     * The result reports 384 dots for 58 mm paper and 576 otherwise, zero bands, the render time
     * passed in, and the measured send time.
     */
    public static PrintResult sendRasterTicket(GuardedOutputStream stream,RasterData image,int width,int speed,boolean finalAccepted,long render)throws IOException{long transmit=SystemClock.elapsedRealtime();byte[] data=image.data;if(data==null||data.length==0||data.length>131072)throw new IllegalArgumentException("文字小票数据为空或超出传输上限");try{for(int offset=0;offset<data.length;offset+=CacheTuning.getCapacity(speed)){if(Thread.currentThread().isInterrupted())throw new InterruptedException();stream.write(data,offset,Math.min(CacheTuning.getCapacity(speed),data.length-offset));stream.flush();Thread.sleep(CacheTuning.getRetention(speed));}Thread.sleep(CacheTuning.getTimeout(speed));}catch(InterruptedException e){Thread.currentThread().interrupt();throw new IOException("",e);}long send=SystemClock.elapsedRealtime()-transmit;long wait=finalAccepted&&speed==1?0:1500;if(wait>0)try{Thread.sleep(wait);}catch(InterruptedException e){Thread.currentThread().interrupt();throw new IOException("",e);}return new PrintResult(width==58?384:576,image.height,0,data.length,render,send,wait,"");}
    /**
     * Only the listed keys are copied, in list order, and only when present and non-null. Values
     * stay raw here and are converted and clamped later by mapDouble in
     * buildReplenishmentSnapshot. A null source gives an empty map.
     */
    public static LinkedHashMap parseReplenishmentSettings(JSONObject source){LinkedHashMap result=new LinkedHashMap<>();if(source==null)return result;String[] keys={"enabled","recentDays","historyDays","recentWeight","serviceLevel","defaultLeadTimeDays","defaultTargetCoverDays","defaultSafetyDays","staleInventoryHours","overstockCoverDays"};for(String key:keys)if(source.has(key)&&!source.isNull(key))result.put(key,source.opt(key));return result;}
    /**
     * Integer overflow wraps around, following Java int arithmetic.
     */
    public static int sumInts(int[] values){int total=0;for(int value:values)total+=value;return total;}
    /**
     * Custom labels apply only when version is numerically 1; 1.0 counts but the string "1" does
     * not. Anything else yields version 0 with no labels. With version 1, only keys known to
     * ReceiptLabels.defaultLabels are taken, and a label missing from the template is stored as
     * null rather than skipped.
     */
    public static ReceiptLabels parseReceiptTemplate(JSONObject settings){JSONObject store=settings==null?null:settings.optJSONObject("store");JSONObject template=store==null?null:store.optJSONObject("receiptTemplate");Object version=template==null?null:template.opt("version");if(!(version instanceof Number)||((Number)version).doubleValue()!=1)return new ReceiptLabels(0,null);JSONObject labels=template.optJSONObject("labels");LinkedHashMap result=new LinkedHashMap<>();if(labels!=null)for(String key:(Set<String>)ReceiptLabels.defaultLabels.keySet())result.put(key,labels.opt(key));return new ReceiptLabels(1,result);}
    /**
     * Compares the calling thread's Looper with the main Looper, which also fails on threads that
     * have no Looper.
     */
    public static void ensureMainThread(){if(Looper.getMainLooper()!=Looper.myLooper())throw new IllegalStateException("Must be called from the main thread.");}
    /**
     * Builds a fixed sample layout, including the paper width, and always prints it through the
     * bitmap path with a new OrderApi for pacing.
     */
    public static PrintResult printTestReceipt(GuardedOutputStream output,int width,boolean columnMode,int speed,boolean finalBand)throws IOException{ReceiptLayout layout=new ReceiptLayout("",width);layout.addLine("示例商店 · 打印测试","",18,true);layout.addDivider();layout.addLine("",width+"",12,true);layout.addLine("","12.34",12,false);layout.addLine("这不是收款凭证","",12,true);layout.addLine("请检查文字、左右边界和走纸","",11.5f,false);layout.addLine("",columnMode?"":"",11.5f,false);layout.addLine("",speed==1?"":"",11.5f,false);return renderAndSendBitmap(output,layout,width,columnMode,speed,new OrderApi(),finalBand);}
    /**
     * An absent key returns fallback. A present null or blank string counts as 0, a Boolean as 1
     * or 0, and a Number is used directly; other values are parsed as text. Unparseable text and
     * non-finite results also return fallback. Example: "abc" and "NaN" give fallback, " " gives
     * 0, and true gives 1.
     */
    public static double mapDouble(Map values,String name,double fallback){double value=fallback;if(values.containsKey(name)){Object raw=values.get(name);try{value=raw==null?0:raw instanceof Number?((Number)raw).doubleValue():raw instanceof Boolean?(Boolean.TRUE.equals(raw)?1:0):String.valueOf(raw).trim().isEmpty()?0:Double.parseDouble(String.valueOf(raw));}catch(RuntimeException ignored){return fallback;}}return Double.isFinite(value)?value:fallback;}
    /**
     * The text path runs first: labels, a ReceiptBuilder wrapped in a MultiTypeCallback adapter,
     * printOrderReceipt, EscPosFormatter.buildReceipt, then sendRasterTicket with the elapsed
     * render time. Only InvalidReportException triggers the fallback. In that case the mode and
     * message are written into fallbackMessage, the receipt is laid out again and printed as a
     * bitmap, and the message is added to the returned PrintResult. An IOException from the text
     * path is not caught here.
     */
    public static PrintResult printReceiptWithFallback(GuardedOutputStream output,JSONObject order,JSONObject settings,int width,boolean columnMode,int speed,boolean finalBand,ActionRequest fallbackMessage)throws IOException{long start=SystemClock.elapsedRealtime();try{ReceiptLabels labels=parseReceiptTemplate(settings);
        String refund=labels.label("amount");ReceiptBuilder writer=new ReceiptBuilder(refund,width);printOrderReceipt(new MultiTypeCallback(6,writer),order,settings,labels);RasterData image=EscPosFormatter.buildReceipt(writer);return sendRasterTicket(output,image,width,speed,finalBand,SystemClock.elapsedRealtime()-start);}catch(InvalidReportException unsupported){fallbackMessage.second="image";fallbackMessage.third="字库不支持本单部分字符，已选择图片兼容打印";ReceiptLabels labels=parseReceiptTemplate(settings);String refund=labels.label("amount");ReceiptLayout layout=new ReceiptLayout(refund,width);printOrderReceipt(layout,order,settings,labels);PrintResult graphic=renderAndSendBitmap(output,layout,width,columnMode,speed,new OrderApi(),finalBand);return new PrintResult(graphic.width,graphic.heightDots,graphic.bands,graphic.bytes,graphic.renderMillis,graphic.sendMillis,graphic.tailWaitMillis,(String)fallbackMessage.third);}}
    /**
     * The snapshot must be marked for the replenishment purpose before anything else is computed.
     */
    public static MultiTypeCallback buildReplenishmentSnapshot(ReportRange snapshot,LinkedHashMap settings,String generatedAt,String today){if(!"replenishment".equals(snapshot.purpose))throw new IllegalArgumentException("需要已授权的补货数据快照");Instant generatedAtInstant;LocalDate current;
        // generatedAt must be an ISO-8601 instant and today an ISO date; either parse failure
        // becomes an IllegalArgumentException.
        try{generatedAtInstant=Instant.parse(generatedAt);current=LocalDate.parse(today);}catch(RuntimeException e){throw new IllegalArgumentException("补货分析时间或日期无效");}
        
        // Lookups run against a copy of the settings.
        Map cfg=new LinkedHashMap<>(settings);
        // Only an explicit Boolean false disables the engine; a missing key or the string "false"
        // leaves it enabled.
        boolean disabled=Boolean.FALSE.equals(cfg.get("enabled"));
        // Each setting is clamped to a working range, such as recentDays 1..60 and historyDays
        // 1..365, while serviceLevel is held to 0.5..0.999. Example: recentDays 0 becomes 1, and
        // serviceLevel 0.3 becomes 0.5.
        int recent=clampQuantity(mapDouble(cfg,"recentDays",7),7,60);
        int history=clampQuantity(mapDouble(cfg,"historyDays",28),28,365);
        double weight=Math.min(1,Math.max(0,mapDouble(cfg,"recentWeight",.7)));
        double service=Math.min(.999,Math.max(.5,mapDouble(cfg,"serviceLevel",.95)));
        double leadDefault=Math.max(0,mapDouble(cfg,"defaultLeadTimeDays",1));
        double targetDefault=Math.max(1,mapDouble(cfg,"defaultTargetCoverDays",3));
        double safetyDefault=Math.max(0,mapDouble(cfg,"defaultSafetyDays",1));
        double stale=Math.max(1,mapDouble(cfg,"staleInventoryHours",72));
        double overstock=Math.max(2,mapDouble(cfg,"overstockCoverDays",14));
        // The window covers history days including today; with history 28 it starts 27 days before
        // today.
        String start=current.minusDays(history-1).toString();
        // When enabled, the snapshot must cover the whole window; otherwise the demand series
        // would count absent data as zero sales.
        if(!disabled&&!snapshot.covers(start,today))throw new IllegalArgumentException("");
        ArrayList<Map<String,Object>> rows=new ArrayList<>();
        
        if(!disabled){
        // net quantity per SKU and business day inside the analysis window
        LinkedHashMap salesBySku=new LinkedHashMap<>();
        // Rows are filtered by plain string comparison, which matches date order for ISO
        // yyyy-MM-dd values. Several rows for the same SKU and day are summed.
        for(SummaryData line:(List<SummaryData>)snapshot.salesRows)if(line.businessDate.compareTo(start)>=0&&line.businessDate.compareTo(today)<=0){Map byDay=(Map)salesBySku.computeIfAbsent(line.skuId,new SwitchMapper(8));byDay.put(line.businessDate,(Double)byDay.getOrDefault(line.businessDate,0.0)+line.netQuantity);}
        // Disabled products and disabled SKUs produce no row at all.
        for(ProductInfo product:(List<ProductInfo>)snapshot.products)if(product.enabled)for(SaleLine sku:(List<SaleLine>)product.skus){
            
            if(!sku.enabled)continue;
            ArrayList<Double> series=new ArrayList<>();
            Map<String,Double> daySales=(Map<String,Double>)salesBySku.getOrDefault(sku.sku,Collections.emptyMap());
            LocalDate from=LocalDate.parse(start);
            // The series has one entry per day from start to today. Missing days count as 0, and
            // negative net sales, where refunds exceed sales, are clamped to 0.
            for(LocalDate day=from;!day.isAfter(current);day=day.plusDays(1))series.add(Math.max(0,daySales.getOrDefault(day.toString(),0d)));
            int recentCount=Math.min(recent,series.size());
            // Predicted demand blends the full-window average with the recent one. Example: weight
            // 0.7, full average 2 and recent average 4 give 0.3×2 + 0.7×4 = 3.4.
            double recentAverage=averageDouble(series.subList(series.size()-recentCount,series.size())),raw=averageDouble(series),demand=roundDecimal((1-weight)*raw+weight*recentAverage,3);
            double deviation=0;
            // This is the population standard deviation over the whole window; a single-day window
            // leaves it at 0.
            if(series.size()>=2){double mean=averageDouble(series),variance=0;for(double item:series){double d=item-mean;variance+=d*d;}deviation=Math.sqrt(variance/series.size());}
            int activeDays=0;double sold=0;for(double sale:series){if(sale>0)activeDays++;sold+=sale;}double historySold=roundDecimal(sold,2);
            OverlayWindow skuRule=sku.replenishmentSettings,productRule=product.replenishmentSettings;
            // Each parameter is taken from the SKU setting first, then the product setting, then
            // the engine default, and is then floored (lead and safety days at 0, target cover at
            // 1).
            double lead=Math.max(0,valueOrFallback((Double)skuRule.windowManager,(Double)productRule.windowManager,leadDefault)),target=Math.max(1,valueOrFallback((Double)skuRule.view,(Double)productRule.view,targetDefault)),safetyDays=Math.max(0,valueOrFallback((Double)skuRule.pivotX,(Double)productRule.pivotX,safetyDefault));
            // available = on hand + incoming − reserved, floored at 0. The three inputs are each
            // floored at 0 first.
            double onHand=Math.max(0,sku.stock),incoming=Math.max(0,sku.incomingStock),reserved=Math.max(0,sku.reservedStock),available=Math.max(0,onHand+incoming-reserved);
            // The service level maps to a normal-distribution z score in steps; for example, 0.95
            // maps to 1.65 and 0.99 or more maps to 2.33.
            double z=service>=.99?2.33:service>=.975?1.96:service>=.95?1.65:service>=.9?1.28:service>=.85?1.04:.84;
            // Safety stock is the larger of a days-based buffer and a variability buffer. Example:
            // demand 3.4, safety days 1, lead 2, z 1.65 and deviation 1.2 give max(3.4,
            // √2×1.98≈2.80) = 3.4, so the reorder point is 3.4×2 + 3.4 = 10.2.
            double safetyStock=roundDecimal(Math.max(safetyDays*demand,Math.sqrt(Math.max(1,lead))*(z*deviation)),2),reorder=roundDecimal(demand*lead+safetyStock,2);
            // Example: target cover 3, reserved 0, on hand 8 and incoming 2 give a target of 5×3.4
            // + 3.4 = 20.4, so net = 20.4 − 10 = 10.4.
            double targetOrder=roundDecimal((lead+target)*demand+safetyStock+reserved,2),net=Math.max(0,targetOrder-onHand-incoming);
            int pack=clampQuantity(valueOrFallback((Double)skuRule.layoutParams,(Double)productRule.layoutParams,1),1,100000);
            double min=Math.max(0,Math.floor(valueOrFallback((Double)skuRule.callback,(Double)productRule.callback,0)));
            // The quantity is rounded up to whole packs, but never below the minimum order.
            // Example: net 10.4 with pack 6 gives 2 packs = 12.
            double suggested=net<=0?0:Math.max(min,Math.ceil(net/pack)*pack);
            double shelf=Math.max(0,valueOrFallback((Double)skuRule.pivotY,(Double)productRule.pivotY,0));
            // The quantity is capped at 90% of demand over the shelf life, rounded down to packs
            // and never below one pack. Example: shelf life 3 gives 3.4×3×0.9 = 9.18, which is one
            // pack of 6, so 12 is cut to 6 and flagged.
            boolean shelfAdjusted=false;if(shelf>0&&demand>0){double shelfQty=Math.max(pack,Math.floor(demand*shelf*.9/pack)*pack);if(suggested>shelfQty){suggested=shelfQty;shelfAdjusted=true;}}
            // Age is measured in hours from generatedAt. A missing or unparseable timestamp, or
            // one at or before the epoch, counts as infinitely old and forces the count flag. A
            // future timestamp counts as age 0.
            double inventoryAge;try{long at=Instant.parse(sku.lastInventoryAt).toEpochMilli();inventoryAge=at<=0?Double.POSITIVE_INFINITY:Math.max(0,(generatedAtInstant.toEpochMilli()-at)/3600000d);}catch(RuntimeException e){inventoryAge=Double.POSITIVE_INFINITY;}
            boolean countNeeded=inventoryAge>stale;
            // Days of cover is null without demand. Example: 8 available at 3.4 per day gives 2.4.
            Double daysCover=demand>0?roundDecimal(available/demand,1):null;
            ArrayList<String>reasons=new ArrayList<>();String status="healthy",priority="";
            // The status is decided by the first case that matches. No demand gives slow if stock
            // is left, otherwise the default status, and never a suggestion. Zero available with
            // demand is stockout. Cover at or under the lead time is urgent. At or below the
            // reorder point is replenish. Cover above max(overstockCoverDays, 2×target), or stock
            // beyond demand over the shelf life, is overstock with a zero suggestion. Example: 8
            // available gives cover 2.4, above lead 2 but at or below 10.2, so the status is
            // replenish.
            if(demand<=0){if(available>0){priority="";status="slow";reasons.add(""+history+"天没有形成有效净销量，现有"+formatDecimal(roundDecimal(available,2))+"");}else reasons.add(""+history+"天暂无有效销量，暂不建议补货");suggested=0;}
            else if(available<=0){priority="";status="stockout";reasons.add("当前可用库存为0，预测日均需求"+formatDecimal(demand)+"");}
            else if(daysCover<=lead){priority="";status="urgent";reasons.add("库存仅可支撑约"+formatDecimal(daysCover)+""+formatDecimal(roundDecimal(lead,1))+"天补货/生产周期");}
            else if(available<=reorder){priority="";status="replenish";reasons.add(""+formatDecimal(roundDecimal(available,2))+"件已达到动态补货点"+formatDecimal(reorder)+"");}
            else if(daysCover>Math.max(overstock,target*2)||(shelf>0&&available>demand*shelf)){priority="";status="overstock";suggested=0;reasons.add("库存约可支撑"+formatDecimal(daysCover)+"天，高于当前门店销量对应的合理覆盖周期");}
            else reasons.add("库存约可支撑"+formatDecimal(daysCover)+"天，暂处于合理区间");
            // These caveats are added on top of whatever status was chosen; fewer than 4 days with
            // sales marks the row as low confidence.
            if(countNeeded)reasons.add("库存盘点时间较早，执行建议前应先复核实物库存");if(shelfAdjusted)reasons.add(""+formatDecimal(roundDecimal(shelf,1))+"天保质期下调，避免损耗");if(activeDays<4)reasons.add("有效销售天数较少，当前建议置信度偏低");
            // The row is a purchase if either the SKU or the product rule says purchase; otherwise
            // it counts as production.
            String type="purchase".equals((String)skuRule.context)||"purchase".equals((String)productRule.context)?"purchase":"production",label="purchase".equals(type)?"":"";
            String action=suggested>0?(label+formatDecimal(suggested)+""+(pack>1?(""+pack+""):"")):("overstock".equals(status)||"slow".equals(status)?"":"");
            // High confidence needs at least 12 selling days, at least 30 units and a stock count
            // no older than the stale limit. Medium needs at least 4 days, at least 8 units and an
            // age within twice the limit. Example: 10 days, 40 units and 50 h against a 72 h limit
            // give medium.
            String confidence=activeDays>=12&&historySold>=30&&inventoryAge<=stale?"high":activeDays>=4&&historySold>=8&&inventoryAge<=stale*2?"medium":"";
            // An infinite inventory age is stored as null, since JSON cannot represent infinity.
            Map<String,Object>metrics=new LinkedHashMap<>();metrics.put("onHand",roundDecimal(onHand,2));metrics.put("incoming",roundDecimal(incoming,2));metrics.put("reserved",roundDecimal(reserved,2));metrics.put("available",roundDecimal(available,2));metrics.put("recentDailyDemand",roundDecimal(recentAverage,3));metrics.put("historyDailyDemand",roundDecimal(raw,3));metrics.put("predictedDailyDemand",demand);metrics.put("demandDeviation",roundDecimal(deviation,3));metrics.put("daysCover",daysCover);metrics.put("reorderPoint",reorder);metrics.put("safetyStock",safetyStock);metrics.put("leadTimeDays",roundDecimal(lead,1));metrics.put("targetCoverDays",roundDecimal(target,1));metrics.put("historySoldUnits",historySold);metrics.put("activeSalesDays",activeDays);metrics.put("inventoryAgeHours",Double.isFinite(inventoryAge)?roundDecimal(inventoryAge,1):null);
            // Each row is stored as an unmodifiable map, so consumers of the result cannot change
            // it.
            Map<String,Object>entry=new LinkedHashMap<>();entry.put("tenantId","");entry.put("storeId","");entry.put("productId",product.productId);entry.put("productName",product.name);entry.put("categoryId",product.categoryId);entry.put("",sku.sku);entry.put("",sku.name);entry.put("productType",product.productType);entry.put("actionType",type);entry.put("actionLabel",label);entry.put("priority",priority);entry.put("status",status);entry.put("action",action);entry.put("recommendedQuantity",suggested);entry.put("metrics",Collections.unmodifiableMap(metrics));entry.put("confidence",confidence);entry.put("requiresInventoryCount",countNeeded);entry.put("reasons",Collections.unmodifiableList(reasons));rows.add(Collections.unmodifiableMap(entry));
        }
        }
        // Rows are ordered by an integer key ascending, then a numeric key descending, and ties
        // are broken with a China-locale Collator so Chinese text sorts by that locale's rules.
        Collator ordering=Collator.getInstance(Locale.CHINA);rows.sort(Comparator.comparingInt(new SortKeyExtractor(1)).thenComparing(Comparator.comparingDouble(new AmountMapper(1)).reversed()).thenComparing(new SortComparator(1,ordering)));
        // When the engine is disabled, rows is empty, so every counter and the total stay zero.
        int urgent=0,replenish=0,watch=0,count=0;double totalQuantity=0;for(Map<String,Object>row:rows){if("".equals(row.get("priority")))urgent++;if("".equals(row.get("priority")))replenish++;if("".equals(row.get("priority")))watch++;if(Boolean.TRUE.equals(row.get("requiresInventoryCount")))count++;totalQuantity+=((Number)row.get("recommendedQuantity")).doubleValue();}
        Map<String,Object>summary=new LinkedHashMap<>();summary.put("skuCount",rows.size());summary.put("urgentCount",urgent);summary.put("replenishCount",replenish);summary.put("attentionCount", watch);summary.put("countRequired",count);summary.put("totalRecommendedQuantity",totalQuantity);
        // The disabled marker is written only when the engine is off; otherwise the key is absent
        // rather than false.
        LinkedHashMap<String,Object> root=new LinkedHashMap<>();root.put("version",1);if(disabled)root.put("disabled",Boolean.TRUE);root.put("generatedAt",generatedAt);root.put("",today);root.put("tenantId",snapshot.cacheKey);root.put("storeId","");
// The snapshot records the clamped values actually used, not the raw input, so a reader sees the
// parameters behind each recommendation.
Map<String,Object> settingsSnapshot = new LinkedHashMap<>();
settingsSnapshot.put("enabled", !disabled);
settingsSnapshot.put("recentDays", recent);
settingsSnapshot.put("historyDays", history);
settingsSnapshot.put("recentWeight", weight);
settingsSnapshot.put("serviceLevel", service);
settingsSnapshot.put("defaultLeadTimeDays", leadDefault);
settingsSnapshot.put("defaultTargetCoverDays", targetDefault);
settingsSnapshot.put("defaultSafetyDays", safetyDefault);
settingsSnapshot.put("staleInventoryHours", stale);
settingsSnapshot.put("overstockCoverDays", overstock);
root.put("settings", Collections.unmodifiableMap(settingsSnapshot));
// The coverage dates come from the snapshot itself, not from the computed window start.
root.put("summary",Collections.unmodifiableMap(summary));root.put("recommendations",Collections.unmodifiableList(rows));root.put("engineMode","tablet");root.put("coverageStart",snapshot.startDate);root.put("coverageEnd",snapshot.endDate);root.put("rulesVersion","replenishment-v1");
        return new MultiTypeCallback(root);
    }
    /**
     * Prints a fixed sample ticket through the text path, reporting how long the ticket took to
     * build as the render time.
     */
    public static PrintResult printTextTestTicket(GuardedOutputStream output,int width,int speed,boolean finalBand)throws IOException{long start=SystemClock.elapsedRealtime();ReceiptBuilder t=new ReceiptBuilder("",width);t.addLine(0,"示例商店 · 文字打印测试","","",true);t.addLine(4,"","","",false);t.addLine(2,"#4931","","",true);t.addLine(3,"","","",true);t.addLine(3,"2","","10.00",false);t.addLine(3,"1","","36.00",false);t.addLine(4,"","","",false);t.addLine(1,"","43.80","",true);t.addLine(0,"",width+"","",false);t.addLine(0,"这不是收款凭证","","",true);t.addLine(0,"请核对中文、金额和出纸完整性","","",false);return sendRasterTicket(output,EscPosFormatter.buildReceipt(t),width,speed,finalBand,SystemClock.elapsedRealtime()-start);}
    /**
     * A null-safe equality check: two nulls are equal, and otherwise the left operand's equals
     * decides.
     */
    public static boolean objectsEqual(Object left,Object right){return left==null?right==null:left.equals(right);}
    /**
     * Dot width is 384 for 58 mm paper and 576 otherwise, and layout units are scaled to dots.
     * Anything taller than 16384 dots is refused before any bytes are sent. The page is drawn in
     * 240-row bitmaps by shifting the canvas up by y, which bounds memory to about 576×240×4 ≈ 553
     * KB per band. Each bitmap is then cut into 24-row slices and converted one slice at a time.
     */
    public static PrintResult renderAndSendBitmap(GuardedOutputStream output,ReceiptLayout layout,int width,boolean columnMode,int speed,OrderApi backoff,boolean finalBand)throws IOException{int pixelWidth=width==58?384:576;float scale=pixelWidth/layout.pageWidth;int top=(int)Math.ceil((layout.cursorY+6)*scale);if(top>16384)throw new TemplateException("图片小票内容过长");output.write(new byte[]{});output.flush();if(columnMode)output.write(new byte[]{});long bytes=columnMode?8:5,prepareMillis=0,sendMillis=0;int bandCount=0;for(int y=0;y<top;y+=240){if(Thread.currentThread().isInterrupted())throw new IOException("");int bandHeight=Math.min(240,top-y);Bitmap bitmap=Bitmap.createBitmap(pixelWidth,bandHeight,Bitmap.Config.ARGB_8888);try{long prepare=SystemClock.elapsedRealtime();Canvas canvas=new Canvas(bitmap);canvas.drawColor(Color.WHITE);canvas.translate(0,-y);canvas.scale(scale,scale);for(CanvasDrawer item:(ArrayList<CanvasDrawer>)layout.items)item.draw(canvas);prepareMillis+=SystemClock.elapsedRealtime()-prepare;for(int yy=0;yy<bandHeight;yy+=24){int slice=Math.min(24,bandHeight-yy);long pixelStart=SystemClock.elapsedRealtime();int[] pixels=new int[pixelWidth*slice];bitmap.getPixels(pixels,0,pixelWidth,0,yy,pixelWidth,slice);byte[] command;
        // At speed 1, each slice is trimmed on the right to its last dark column to send fewer
        // bytes. The scan only checks columns beyond the rightmost one found so far. Example: if
        // the darkest pixel in the slice is at column 199, each row is copied at width 200. A
        // slice with no dark pixels becomes a feed-only command. At other speeds the full width is
        // always sent.
        if(speed==1){if(pixelWidth<=0||pixelWidth>576||slice<=0||slice>24)throw new IllegalArgumentException("Invalid compact band dimensions");int right=-1;for(int row=0;row<slice;row++)for(int column=right+1;column<pixelWidth;column++)if(isDarkPixel(pixels[row*pixelWidth+column]))right=column;
            // band without dark pixels
            if(right<0){byte feedRows=(byte)(columnMode?24:slice);command=new byte[]{};}
            else{int outputWidth=right+1,outputHeight=slice;int[] trimmed;if(outputWidth<pixelWidth){trimmed=new int[outputWidth*outputHeight];for(int row=0;row<outputHeight;row++)System.arraycopy(pixels,row*pixelWidth,trimmed,row*outputWidth,outputWidth);}else trimmed=pixels;command=columnMode?buildColumnImage(outputWidth,outputHeight,trimmed):buildRasterImage(outputWidth,outputHeight,trimmed);}}
        else command=columnMode?buildColumnImage(pixelWidth,slice,pixels):buildRasterImage(pixelWidth,slice,pixels);prepareMillis+=SystemClock.elapsedRealtime()-pixelStart;long sendStart=SystemClock.elapsedRealtime();writeRasterBand(output,command,backoff,speed);sendMillis+=SystemClock.elapsedRealtime()-sendStart;bytes+=command.length;bandCount++;}}finally{bitmap.recycle();}}
        // The bitmap is recycled in the finally block, so native pixel memory is freed even when
        // sending fails midway. The tail delay is skipped only for the final band at speed 1.
        output.write(new byte[]{});output.flush();long finalDelay=finalBand&&speed==1?0:1500;if(finalDelay>0)try{backoff.sleep(finalDelay);}catch(InterruptedException e){Thread.currentThread().interrupt();throw new IOException("",e);}return new PrintResult(pixelWidth,top,bandCount,bytes+5,prepareMillis,sendMillis,finalDelay,"");}
    /**
     * An empty list averages to 0 instead of dividing by zero.
     */
    public static double averageDouble(List<Double> values){double total=0;for(double value:values)total+=value;return values.isEmpty()?0:total/values.size();}
    /**
     * Orders without a number, or with a simulated POS payment, are not printed, and neither is
     * anything when the store's POS payments are flagged as simulated. Missing settings allow
     * printing.
     */
    public static boolean shouldPrintOrder(JSONObject order,JSONObject settings){if(order.optString("orderNo").isEmpty())return false;JSONObject orderPayment=order.optJSONObject("posPayment");if(orderPayment!=null&&orderPayment.optBoolean("simulation",false))return false;JSONObject capabilities=settings==null?null:settings.optJSONObject("capabilities");JSONObject settingsPayment=capabilities==null?null:capabilities.optJSONObject("posPayments");return settingsPayment==null||!settingsPayment.optBoolean("simulation",false);}
    /**
     * Stack frames up to the last one belonging to this class are removed, so the
     * NullPointerException appears to come from the caller that passed null.
     */
    public static void checkNotNullParam(Serializable parameter,String argumentName){if(parameter!=null)return;NullPointerException exception=new NullPointerException(argumentName.concat(" must not be null"));String name=PosHelper.class.getName();StackTraceElement[] stackTrace=exception.getStackTrace();int length=stackTrace.length;int last=-1;for(int i=0;i<length;i++){if(name.equals(stackTrace[i].getClassName()))last=i;}exception.setStackTrace(Arrays.copyOfRange(stackTrace,last+1,length));throw exception;}
    /**
     * Checks CAMERA for this process's own pid and uid, returning PackageManager's
     * PERMISSION_GRANTED or PERMISSION_DENIED.
     */
    public static int checkCameraPermission(Activity activity){if(Build.VERSION.SDK_INT<Build.VERSION_CODES.TIRAMISU&&TextUtils.equals(Manifest.permission.POST_NOTIFICATIONS,Manifest.permission.CAMERA)){return NotificationManagerCompat.from(activity).areNotificationsEnabled()?PackageManager.PERMISSION_GRANTED:PackageManager.PERMISSION_DENIED;}return activity.checkPermission(Manifest.permission.CAMERA,android.os.Process.myPid(),android.os.Process.myUid());}
    /**
     * Stored printer and scanner addresses are masked before output. From API 31 on, the Bluetooth
     * adapter is not touched without BLUETOOTH_CONNECT; the state is reported as
     * permission_required instead. Bonded devices and the UUIDs per device are each capped at 32.
     * A SecurityException reports permission_required and any other failure reports error, while
     * devices collected before the failure stay in the list. External input devices are listed
     * only from API 29, capped at 32, and virtual devices are skipped.
     */
    public static JSONObject buildDiagnosticsJson(MainActivity activity,PosPeripheralManager manager)throws JSONException{JSONObject result=new JSONObject();result.put("app",new JSONObject().put("versionCode",53).put("versionName","1.1.51-native").put("packageName",activity.getPackageName()));result.put("system",new JSONObject().put("manufacturer",Build.MANUFACTURER).put("model",Build.MODEL).put("androidVersion",Build.VERSION.RELEASE).put("sdk",Build.VERSION.SDK_INT));BluetoothSocket printer=manager.socket,scanner=manager.scanSocket;result.put("roles",new JSONObject().put("printerName",manager.prefs.getString("printer_name","")).put("printerAddress",maskMacAddress(manager.prefs.getString("printer",""))).put("scannerName",manager.prefs.getString("scanner_name","")).put("scannerAddress",maskMacAddress(manager.prefs.getString("scanner",""))).put("scannerMode",manager.prefs.getString("scanner_mode","")).put("paperWidth",manager.getPaperWidth()).put("autoPrint",manager.prefs.getBoolean("auto_print",true))
        .put("printing",manager.printing.get()).put("incomingAutoPrint",manager.isAutoPrintEnabled()).put("printerSocketConnected",printer!=null&&printer.isConnected()).put("scannerSocketConnected",scanner!=null&&scanner.isConnected()));JSONObject bluetooth=new JSONObject();JSONArray devices=new JSONArray();bluetooth.put("devices",devices);if(Build.VERSION.SDK_INT>=31&&activity.checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT)!=PackageManager.PERMISSION_GRANTED){bluetooth.put("state","permission_required");}else try{BluetoothManager bluetoothManager=activity.getSystemService(BluetoothManager.class);BluetoothAdapter adapter=bluetoothManager==null?null:bluetoothManager.getAdapter();bluetooth.put("state",adapter==null?"unsupported":adapter.isEnabled()?"enabled":"disabled");if(adapter!=null&&adapter.isEnabled())for(BluetoothDevice device:adapter.getBondedDevices()){if(devices.length()>=32)break;JSONArray uuids=new JSONArray();ParcelUuid[] deviceUuids=device.getUuids();if(deviceUuids!=null)for(ParcelUuid uuid:deviceUuids){if(uuids.length()>=32)break;uuids.put(uuid.toString());}devices.put(new JSONObject().put("name",device.getName()).put("address",maskMacAddress(device.getAddress())).put("type",device.getType())
        .put("deviceClass",device.getBluetoothClass()==null?0:device.getBluetoothClass().getDeviceClass()).put("",uuids).put("role",manager.getDeviceRole(device.getAddress())));}}catch (SecurityException e){bluetooth.put("state","permission_required");}catch (Exception e){bluetooth.put("state","error");}result.put("bluetooth",bluetooth);JSONArray inputs=new JSONArray();result.put("inputState",Build.VERSION.SDK_INT>=29?"available":"unsupported_android_version");if(Build.VERSION.SDK_INT>=29)for(int id:InputDevice.getDeviceIds()){InputDevice input=InputDevice.getDevice(id);if(input!=null&&input.isExternal()&&!input.isVirtual()&&inputs.length()<32)inputs.put(new JSONObject().put("name",input.getName()).put("vendorId",input.getVendorId()).put("productId",input.getProductId()).put("sources",input.getSources()).put("keyboardType",input.getKeyboardType()));}
        return result.put("inputs",inputs);}
    /**
     * Computes the binomial coefficient C(longer, shorter), stopping at the larger of shorter and
     * longer−shorter and dividing as it multiplies to keep intermediate values small. Each
     * division is exact because the product of k consecutive integers is divisible by k!. Example:
     * (5, 2) gives 5/1 = 5, then 20/2 = 10, and the loop stops at 3, returning 10.
     */
    public static int combinations(int longer,int shorter){int writer=longer-shorter;if(writer>shorter){shorter=writer;writer=longer-shorter;}int work=1;int s=1;while(longer>shorter){work*=longer;if(s<=writer){work/=s;s++;}longer--;}while(s<=writer){work/=s;s++;}return work;}
    /**
     * Returns the value only when it has 1 to 20 ASCII digits and nothing else.
     */
    public static String digitsOnlyOrEmpty(String value){return value==null||!value.matches("[0-9]{1,20}")?"":value;}
    /**
     * The difference is taken in double before the square root, and the result is narrowed to
     * float.
     */
    public static float distance(float x1,float y1,float x2,float y2){double x=x1-x2;double y=y1-y2;return (float)Math.sqrt(x*x+y*y);}
    public static float distanceInt(int x1,int y1,int x2,int y2){double x=x1-x2;double y=y1-y2;return (float)Math.sqrt(x*x+y*y);}
    /**
     * Builds an ESC/POS GS v 0 raster command: 0x1D 0x76 0x30, a mode byte left at 0, then the
     * width in bytes and the height, each low byte first. Pixels are packed most significant bit
     * first. Example: width 200 gives 25 bytes per row, and pixel x=9 sets bit 0x40 of that row's
     * byte 1.
     */
    public static byte[] buildRasterImage(int width,int height,int[] pixels){if(width<=0||width>2048||height<=0||height>256||pixels.length!=width*height)throw new IllegalArgumentException("Invalid raster dimensions");int rowBytes=(width+7)/8;byte[] result=new byte[8+rowBytes*height];result[0]=0x1D;result[1]=0x76;result[2]=0x30;result[4]=(byte)rowBytes;result[5]=(byte)(rowBytes>>8);result[6]=(byte)height;result[7]=(byte)(height>>8);for(int y=0;y<height;y++)for(int x=0;x<width;x++)if(isDarkPixel(pixels[y*width+x]))result[8+y*rowBytes+x/8]|=(byte)(0x80>>x%8);return result;}
    /**
     * Builds an ESC * 24-dot column image (mode 33) with the width in dots, low byte first. Each
     * column takes 3 bytes with the top pixel in the highest bit, and a line feed ends the
     * command. Example: y=10 sets mask 0x20 in the column's second byte.
     */
    public static byte[] buildColumnImage(int width,int height,int[] pixels){if(width<=0||width>576||height<=0||height>24||pixels.length!=width*height)throw new IllegalArgumentException("Invalid column dimensions");byte[] result=new byte[6+width*3];result[0]=0x1B;result[1]=0x2A;result[2]=0x21;result[3]=(byte)width;result[4]=(byte)(width>>8);for(int x=0;x<width;x++)for(int y=0;y<height;y++)if(isDarkPixel(pixels[y*width+x]))result[5+x*3+y/8]|=(byte)(0x80>>y%8);result[5+width*3]=0x0A;return result;}
    /**
     * A null source, or a missing or empty value, both give the fallback.
     */
    public static String optStringOr(JSONObject source,String name,String fallback){if(source==null)return fallback;String value=source.optString(name);return value.isEmpty()?fallback:value;}
    /**
     * Trailing zeros are stripped and plain notation is used, so 10.0 prints as 10, not 1E+1, and
     * 2.50 prints as 2.5. Zero is replaced by a scale-0 zero so it prints as 0.
     */
    public static String formatDecimal(double value){BigDecimal result=BigDecimal.valueOf(value);return (result.signum()==0?new BigDecimal(BigInteger.ZERO,0):result.stripTrailingZeros()).toPlainString();}
    /**
     * With no cameras, a warning is logged and −1 is returned. A negative preferredId searches for
     * the first back-facing camera and returns camera 0 if there is none. A non-negative
     * preferredId is returned only if it is below the camera count; otherwise the result is −1.
     */
    public static int findCameraId(int preferredId){int total=Camera.getNumberOfCameras();if(total==0){Log.w("",
        "No cameras!");return -1;}boolean find=preferredId>=0;if(!find)for(preferredId=0;preferredId<total;preferredId++){Camera.CameraInfo info=new Camera.CameraInfo();Camera.getCameraInfo(preferredId,info);if(info.facing==Camera.CameraInfo.CAMERA_FACING_BACK)break;}if(preferredId<total)return preferredId;return find?-1:0;}
    /**
     * Ranks a sequence of element widths against all sequences with the same total width and
     * length. For each position, every smaller width it could have taken adds combinations(...) of
     * the ways to fill the remaining positions. Sequences whose widest element exceeds dark are
     * subtracted, and when start is set, so are those where narrowMask shows every earlier element
     * at width 1.
     */
    public static int countEncodings(int[] counts,int dark,boolean start){int sum=0;for(int c:counts)sum+=c;int length=counts.length,ret=0,narrowMask=0;for(int i=0;i<length-1;i++){int mask=1<<i;narrowMask|=mask;int value=1;for(;value<counts[i];value++,narrowMask&=~mask){int remaining=sum-value,left=length-i,k=left-2;int sub=combinations(remaining-1,k);if(start&&narrowMask==0&&remaining-(left-1)>=left-1)sub-=combinations(remaining-left,k);if(left-1>1){int less=0;for(int widest=remaining-k;widest>dark;widest--)less+=combinations(remaining-widest-1,left-3);sub-=(length-1-i)*less;}else if(remaining>dark)sub--;ret+=sub;}sum-=value;}return ret;}
    /**
     * The value must be a whole number within ±(2^53−1), the largest range where doubles hold
     * integers exactly. It then returns longValue of the original Number, so a Long input stays
     * exact.
     */
    public static long requireLongCents(String name,JSONObject object){double value=requireNumber(name,object);if(value!=Math.rint(value)||Math.abs(value)>9007199254740991d)throw new IllegalArgumentException("同步金额须为整数分："+name);return ((Number)object.opt(name)).longValue();}
    /**
     * Uses integer Rec. 601 luma weights (299, 587, 114 per thousand). A pixel is dark when it is
     * at least half opaque and its luma is below 160. Example: opaque mid-grey 0x808080 has luma
     * 128 and is dark, while fully transparent black is not.
     */
    public static boolean isDarkPixel(int color){int red=(color>>16)&255,green=(color>>8)&255,blue=color&255,luma=(red*299+green*587+blue*114)/1000,alpha=(color>>>24)&255;return alpha>=128&&luma<160;}
    /**
     * Only the part from index 12 onward is kept after the masked prefix; other input gives an
     * empty string.
     */
    public static String maskMacAddress(String address){return address==null||!address.matches("")?"":"**:**:**:**:"+address.substring(12);}
    /**
     * A fixed China locale keeps number formatting independent of the device locale.
     */
    public static String formatMoney(double value){return String.format(Locale.CHINA, "", value);}
    /**
     * An absent or JSON-null key returns null, so the setting can be inherited. Numeric strings
     * are converted by optDouble, while non-numeric text or a non-finite number throws with the
     * field name.
     */
    public static Double optFiniteDouble(String name,JSONObject object){if(!object.has(name)||object.isNull(name))return null;double value=object.optDouble(name,Double.NaN);if(!Double.isFinite(value))throw new IllegalArgumentException("商品参数无效："+name);return value;}
}
