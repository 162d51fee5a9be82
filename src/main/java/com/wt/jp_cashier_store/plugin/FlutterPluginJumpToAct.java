/*
 * Turns Flutter method-channel calls into broadcasts inside this app that drive receipt printing.
 * registerWith binds this handler to a named channel on a messenger; onMethodCall then matches the
 * method name against action strings from Apps, copies the call's named arguments into a Bundle of
 * strings, and sends that Bundle as a broadcast restricted to this app's package. Each print job
 * has its own set of argument keys, which the receivers must read back under the same names. No
 * printer state is kept here; the only shared state is the static channel field.
 */
package com.wt.jp_cashier_store.plugin;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.wt.jp_cashier_store.app.Apps;
import com.wt.jp_cashier_store.ui.MainAct;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

/**
 * Handles calls on one channel only; an instance does nothing until registerWith is called with a
 * messenger.
 */
public class FlutterPluginJumpToAct implements  MethodChannel.MethodCallHandler{

    /**
     * The Dart side must open its MethodChannel with exactly this name. Because the field is not
     * final, changing it before registerWith changes which channel gets bound.
     */
    public static String CHANNEL ="com.jzhu.jump/plugin";
    /**
     * Static, so it is shared by every instance. Each registerWith call overwrites it, and for the
     * same messenger and name the last handler set is the one that receives calls.
     */
    static MethodChannel channel;
    /**
     * Used only to read the package name and to send broadcasts, so it must be non-null for any
     * call that reaches a print branch.
     */
    private MainAct activity;

    /**
     * Stores the activity only; calls from Dart are not received until registerWith runs.
     */
    public FlutterPluginJumpToAct(MainAct activity) {
        this.activity = activity;
    }

    /**
     * dart 调客户端 -onMethodCall 客户端调dart-invokeMethod
     */
    public void registerWith(BinaryMessenger messenger) {
        // Must run before Dart invokes any method, or those calls find no handler on this side.
        channel = new MethodChannel(messenger, CHANNEL);
        channel.setMethodCallHandler(this);
        Log.w("TAG", ">>>>>>注册接收>>>>>>>>>>");
    }



    /**
     * Each method name is also used as the broadcast action, so the Dart side and the receivers
     * must agree on the same strings from Apps. Each call is answered once its broadcast is sent; a
     * method that matches no branch is answered as not implemented.
     */
    @Override
    public void onMethodCall(MethodCall call, MethodChannel.Result result) {
        // Logs every incoming method name before matching, including names that end up not
        // implemented.
        Log.e("TAG", ">>>>>>接收消息>>>>>>>>>>"+call.method);
        // getLocation sends no broadcast but still falls through to result.success(null), so Dart
        // sees it succeed.
        if (call.method.equals("getLocation") ) {//不处理

        }
        //连接打印机
        else if (call.method.equals(Apps.Companion.getPRINT_CONNECT())){
            // call.argument is generic and is cast to String here, so a non-string value from Dart
            // throws ClassCastException before the broadcast and result.success is never reached.
            // A missing key yields null, and that null is stored in the Bundle.
            Bundle bundle = new Bundle();
            bundle.putString("printIp", call.argument("printIp"));
            Intent intent = new Intent(Apps.Companion.getPRINT_CONNECT());
            intent.putExtras(bundle);
            intent.setPackage(activity.getPackageName());
            // The intent names this app's package, so only this app's receivers for that action get
            // it. This call returns before printing happens.
            activity.sendBroadcast(intent);
        }
        //断开连接打印机
        else if (call.method.equals(Apps.Companion.getPRINT_DIS_CONNECT())){
            // The disconnect broadcast carries no extras; the action string by itself is the whole
            // message.
            Bundle bundle = new Bundle();
            Intent intent = new Intent(Apps.Companion.getPRINT_DIS_CONNECT());
            intent.putExtras(bundle);
            intent.setPackage(activity.getPackageName());
            activity.sendBroadcast(intent);
        }
        //结算
        else if (call.method.equals(Apps.Companion.getPRINT_SETTLEMENT_ORDER())){
            // Settlement, pre-settlement, invoice, shift handover and test paper are built in
            // helper methods; connect, disconnect and kitchen printing are built inline here.
            operatePrintSettlement(call);
        }
        //预结算
        else if (call.method.equals(Apps.Companion.getPRINT_PRE_SETTLEMENT_ORDER())){
            operatePrintPreSettlement(call);
        }
        //打印发票
        else if (call.method.equals(Apps.Companion.getPRINT_INVOICE_ORDER())){
            operatePrintInvoice(call);
        }
        //当班交接
        else if (call.method.equals(Apps.Companion.getPRINT_SHIFT_HANDOVER())){
            operatePrintShiftHandover(call);
        }
       //厨打
        else if (call.method.equals(Apps.Companion.getPRINT_KITCHEN_MAKE())){
            // The kitchen job forwards productList as a single string, so Dart must send it
            // already serialized; a list or map sent instead fails the String cast.
            Bundle bundle = new Bundle();
            bundle.putString("printIp", call.argument("printIp"));
            bundle.putString("printType", call.argument("printType"));
            bundle.putString("tableCode", call.argument("tableCode"));
            bundle.putString("tablePerson", call.argument("tablePerson"));
            bundle.putString("loginName", call.argument("loginName"));
            bundle.putString("refundType", call.argument("refundType"));
            bundle.putString("productList", call.argument("productList"));

            Intent intent = new Intent(Apps.Companion.getPRINT_KITCHEN_MAKE());
            intent.putExtras(bundle);
            intent.setPackage(activity.getPackageName());
            activity.sendBroadcast(intent);
        }
        //测试纸
        else if (call.method.equals(Apps.Companion.getPRINT_TEST_PAPER())){
            operatePrintTestPaper(call);
        }
        else {
            // The return skips the success reply, so each call is answered exactly once.
            result.notImplemented();
            return;
        }
        // Every matched branch reaches this line, getLocation included. Success carries null and
        // only means the broadcast was sent, not that anything printed.
        result.success(null);
    }

    /**
     * 预结算打印
     * @param call
     */
    private void operatePrintPreSettlement(MethodCall call){
        // Pre-settlement copies 23 keys; settlement sends the same keys plus lookPrice and
        // payList. Because the key sets overlap, receivers can tell the two jobs apart only by the
        // action.
        Bundle bundle = new Bundle();
        bundle.putString("printIp", call.argument("printIp"));

        bundle.putString("storeTitle", call.argument("storeTitle"));
        bundle.putString("storeDesc", call.argument("storeDesc"));
        bundle.putString("tableCode", call.argument("tableCode"));
        bundle.putString("count", call.argument("count"));
        bundle.putString("totalNum", call.argument("totalNum"));
        bundle.putString("totalPrice", call.argument("totalPrice"));
        bundle.putString("taxRate", call.argument("taxRate"));
        bundle.putString("taxRatePrice", call.argument("taxRatePrice"));
        bundle.putString("taxAmount", call.argument("taxAmount"));
        bundle.putString("servicePrice", call.argument("servicePrice"));
        bundle.putString("advancePrice", call.argument("advancePrice"));
        bundle.putString("advanceTitle", call.argument("advanceTitle"));
        bundle.putString("amountPrice", call.argument("amountPrice"));
        bundle.putString("pointDkPrice", call.argument("pointDkPrice"));
        bundle.putString("zeroPrice", call.argument("zeroPrice"));
        bundle.putString("discountPrice", call.argument("discountPrice"));
        bundle.putString("payPrice", call.argument("payPrice"));
        bundle.putString("qrCodeUrl", call.argument("qrCodeUrl"));
        bundle.putString("productList", call.argument("productList"));
        bundle.putString("loginCode", call.argument("loginCode"));
        bundle.putString("loginName", call.argument("loginName"));
        bundle.putString("address", call.argument("address"));
        bundle.putString("mobile", call.argument("mobile"));

        Intent intent = new Intent(Apps.Companion.getPRINT_PRE_SETTLEMENT_ORDER());
        intent.putExtras(bundle);
        intent.setPackage(activity.getPackageName());
        // Each helper builds a fresh Bundle and Intent on every call, so no values carry over from
        // one print job to the next.
        activity.sendBroadcast(intent);
    }

    /**
     * Any key the Dart side omits still gets an entry, holding null, so receivers should check
     * each value before formatting it.
     */
    private void operatePrintSettlement(MethodCall call){
        Bundle bundle = new Bundle();
        bundle.putString("printIp", call.argument("printIp"));

        bundle.putString("storeTitle", call.argument("storeTitle"));
        bundle.putString("storeDesc", call.argument("storeDesc"));
        bundle.putString("tableCode", call.argument("tableCode"));
        bundle.putString("count", call.argument("count"));
        bundle.putString("totalNum", call.argument("totalNum"));
        bundle.putString("totalPrice", call.argument("totalPrice"));
        bundle.putString("taxRate", call.argument("taxRate"));
        bundle.putString("taxRatePrice", call.argument("taxRatePrice"));
        bundle.putString("taxAmount", call.argument("taxAmount"));
        bundle.putString("servicePrice", call.argument("servicePrice"));
        bundle.putString("advancePrice", call.argument("advancePrice"));
        bundle.putString("advanceTitle", call.argument("advanceTitle"));
        bundle.putString("amountPrice", call.argument("amountPrice"));
        bundle.putString("pointDkPrice", call.argument("pointDkPrice"));
        bundle.putString("zeroPrice", call.argument("zeroPrice"));
        bundle.putString("discountPrice", call.argument("discountPrice"));
        bundle.putString("payPrice", call.argument("payPrice"));
        bundle.putString("qrCodeUrl", call.argument("qrCodeUrl"));
        bundle.putString("productList", call.argument("productList"));
        bundle.putString("loginCode", call.argument("loginCode"));
        bundle.putString("loginName", call.argument("loginName"));
        bundle.putString("address", call.argument("address"));
        bundle.putString("mobile", call.argument("mobile"));
        bundle.putString("lookPrice", call.argument("lookPrice"));
        // payList is forwarded as one string, like productList, so it must already be serialized
        // on the Dart side.
        bundle.putString("payList", call.argument("payList"));

        Intent intent = new Intent(Apps.Companion.getPRINT_SETTLEMENT_ORDER());
        intent.putExtras(bundle);
        intent.setPackage(activity.getPackageName());
        activity.sendBroadcast(intent);
    }

    //发票
    private void operatePrintInvoice(MethodCall call){
        // Compared with settlement, the invoice leaves out taxAmount, advancePrice, advanceTitle,
        // amountPrice, lookPrice and payList, and adds the four keys below.
        Bundle bundle = new Bundle();
        bundle.putString("printIp", call.argument("printIp"));

        bundle.putString("storeTitle", call.argument("storeTitle"));
        bundle.putString("storeDesc", call.argument("storeDesc"));
        bundle.putString("tableCode", call.argument("tableCode"));
        bundle.putString("count", call.argument("count"));
        bundle.putString("totalNum", call.argument("totalNum"));
        bundle.putString("totalPrice", call.argument("totalPrice"));
        bundle.putString("taxRate", call.argument("taxRate"));
        bundle.putString("taxRatePrice", call.argument("taxRatePrice"));
        bundle.putString("servicePrice", call.argument("servicePrice"));
        bundle.putString("pointDkPrice", call.argument("pointDkPrice"));
        bundle.putString("zeroPrice", call.argument("zeroPrice"));
        bundle.putString("discountPrice", call.argument("discountPrice"));
        bundle.putString("payPrice", call.argument("payPrice"));
        bundle.putString("qrCodeUrl", call.argument("qrCodeUrl"));
        bundle.putString("productList", call.argument("productList"));
        bundle.putString("loginCode", call.argument("loginCode"));
        bundle.putString("loginName", call.argument("loginName"));
        bundle.putString("address", call.argument("address"));
        bundle.putString("mobile", call.argument("mobile"));

        // These four keys appear only in the invoice job.
        bundle.putString("content1", call.argument("content1"));
        bundle.putString("content2", call.argument("content2"));
        bundle.putString("businessName", call.argument("businessName"));
        bundle.putString("remarks", call.argument("remarks"));

        Intent intent = new Intent(Apps.Companion.getPRINT_INVOICE_ORDER());
        intent.putExtras(bundle);
        intent.setPackage(activity.getPackageName());
        activity.sendBroadcast(intent);
    }

    /**
     * The shift handover has its own key set. It shares only printIp, totalNum, discountPrice,
     * taxRate, taxRatePrice, servicePrice and payList with settlement, so a receiver for this
     * action cannot reuse the settlement field names wholesale.
     */
    private void operatePrintShiftHandover(MethodCall call){
        Bundle bundle = new Bundle();
        bundle.putString("printIp", call.argument("printIp"));

        bundle.putString("printUsername", call.argument("printUsername"));
        bundle.putString("totalNum", call.argument("totalNum"));
        bundle.putString("goodsTotalPriceExcludingTax", call.argument("goodsTotalPriceExcludingTax"));
        bundle.putString("goodsTotalPriceTax", call.argument("goodsTotalPriceTax"));
        bundle.putString("discountPrice", call.argument("discountPrice"));
        // discountList, like payList, travels as a single pre-serialized string.
        bundle.putString("discountList", call.argument("discountList"));
        bundle.putString("discountTotalPrice", call.argument("discountTotalPrice"));

        bundle.putString("taxRate", call.argument("taxRate"));
        bundle.putString("taxRatePrice", call.argument("taxRatePrice"));
        bundle.putString("servicePrice", call.argument("servicePrice"));
        bundle.putString("discountTotalPriceTax", call.argument("discountTotalPriceTax"));
        bundle.putString("afterDiscountTotalPriceTax", call.argument("afterDiscountTotalPriceTax"));

        // Today's order, person and per-person figures come from Dart as strings; nothing is
        // computed or checked here.
        bundle.putString("todayOrderNum", call.argument("todayOrderNum"));
        bundle.putString("todayOrderPersonNum", call.argument("todayOrderPersonNum"));
        bundle.putString("todayPersonUnitPrice", call.argument("todayPersonUnitPrice"));
        bundle.putString("payList", call.argument("payList"));

        // The month figures mirror today's block under different key names.
        bundle.putString("monthTotalPriceTax", call.argument("monthTotalPriceTax"));
        bundle.putString("monthOrderNum", call.argument("monthOrderNum"));
        bundle.putString("monthPersonNum", call.argument("monthPersonNum"));
        bundle.putString("monthPersonUnitPrice", call.argument("monthPersonUnitPrice"));

        Intent intent = new Intent(Apps.Companion.getPRINT_SHIFT_HANDOVER());
        intent.putExtras(bundle);
        intent.setPackage(activity.getPackageName());
        activity.sendBroadcast(intent);
    }


    /**
     * Sends only printIp, the same payload as connect, but under the test-paper action so a
     * different receiver path handles it.
     */
    private void operatePrintTestPaper(MethodCall call){
        Bundle bundle = new Bundle();
        bundle.putString("printIp", call.argument("printIp"));

        Intent intent = new Intent(Apps.Companion.getPRINT_TEST_PAPER());
        intent.putExtras(bundle);
        intent.setPackage(activity.getPackageName());
        activity.sendBroadcast(intent);
    }





}
