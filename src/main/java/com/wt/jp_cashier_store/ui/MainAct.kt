/*
 * Connects a Flutter screen to a network receipt printer. On create, the activity binds to the
 * printer service and registers a broadcast receiver for connect, disconnect and print actions.
 * When the engine is configured, it opens a string message channel to Dart. Every broadcast goes
 * through onReceiverEvent, which copies the intent extras into a JSONObject, passes it to one
 * print method per document type, and then tells Dart the action name. Each print method queues a
 * byte list on the service binder, with a paper cut appended. myBinder stays null until the
 * service connects, so connect and print requests made before then do nothing.
 */
package com.wt.jp_cashier_store.ui

import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.ServiceConnection
import android.os.Build
import android.os.Bundle
import android.os.IBinder
import android.util.Log
import android.widget.Toast

import com.wt.jp_cashier_store.R
import com.wt.jp_cashier_store.app.Apps
import com.wt.jp_cashier_store.plugin.FlutterPluginJumpToAct
import com.wt.jp_cashier_store.utils.EscPosUtils
import com.wt.jp_cashier_store.utils.PrintHelper
import com.wt.jp_cashier_store.utils.ReportShare

import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.BasicMessageChannel
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.StringCodec
import io.flutter.plugins.GeneratedPluginRegistrant

import net.posprinter.posprinterface.IMyBinder
import net.posprinter.posprinterface.ProcessData
import net.posprinter.posprinterface.TaskCallback
import net.posprinter.service.PosprinterService

import org.json.JSONArray
import org.json.JSONObject

/**
 * Hosts the Flutter UI and owns both the printer service binding and the print broadcast receiver,
 * which live from onCreate to onDestroy.
 */
class MainAct : FlutterActivity() {

    // 向Flutter发送消息的BasicMessageChannel
    private var messageChannel: BasicMessageChannel<String>? = null
    /**
     * Kept so that onDestroy can unregister the same receiver instance that
     * registerJumpFlutterReceiver registered.
     */
    private var mReceiver: JumpFlutterReceiver? = null
    /**
     * Assigned only in onServiceConnected, and every printer call goes through it with a safe
     * call, so all printer work is skipped until the bind completes.
     */
    var myBinder: IMyBinder? = null
    /**
     * Written by two sources: the service connection callbacks and the network connect/disconnect
     * callbacks. A true value therefore does not say which of the two succeeded last.
     */
    var isConnected = false
    var isLoadFinish = false
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Binding is asynchronous, so a broadcast that arrives right after the receiver is
        // registered can still find myBinder null and print nothing.
        bindPrintService()
        registerJumpFlutterReceiver()
    }

    override fun onDestroy() {
        // Undoes both registrations made in onCreate before the activity is torn down.
        unregisterReceiver(mReceiver)
        unbindService(serviceConnection)
        super.onDestroy()
    }

    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        // 一次性注册所有插件
        GeneratedPluginRegistrant.registerWith(flutterEngine)
        //注册一个消息发送的通道
        val binaryMessenger = flutterEngine.dartExecutor.binaryMessenger
        // The custom plugins share the engine's messenger with the message channel created on the
        // next line.
        registerCustomPlugin(binaryMessenger)
        // The channel name must match the one the Dart side listens on, and StringCodec means the
        // payload is a plain string. onReceiverEvent dereferences this field with !!, so
        // configureFlutterEngine has to have run before any broadcast is handled.
        messageChannel = BasicMessageChannel(binaryMessenger, "com.jzhu.send/plugin", StringCodec.INSTANCE)
    }

    /**
     * 注册自定义的原生插件
     */
    private fun registerCustomPlugin(messenger: BinaryMessenger) {
        // The plugin gets the activity itself as its context.
        FlutterPluginJumpToAct(this).registerWith(messenger)
        ReportShare.register(this, messenger)
    }

    private fun registerJumpFlutterReceiver() {
        mReceiver = JumpFlutterReceiver(this)
        val intentFilter = IntentFilter()
        // Each action added here must also have a branch in onReceiverEvent, or it falls into the
        // empty else and only the event notice is sent.
        intentFilter.addAction(Apps.PRINT_CONNECT)
        intentFilter.addAction(Apps.PRINT_DIS_CONNECT)
        intentFilter.addAction(Apps.PRINT_PRE_SETTLEMENT_ORDER)
        intentFilter.addAction(Apps.PRINT_SETTLEMENT_ORDER)
        intentFilter.addAction(Apps.PRINT_INVOICE_ORDER)
        intentFilter.addAction(Apps.PRINT_SHIFT_HANDOVER)
        intentFilter.addAction(Apps.PRINT_KITCHEN_MAKE)
        intentFilter.addAction(Apps.PRINT_TEST_PAPER)
        // From Android 13 an export flag is required for runtime receivers. RECEIVER_NOT_EXPORTED
        // keeps broadcasts from other apps out.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(mReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED)
        } else {
            registerReceiver(mReceiver, intentFilter)
        }
    }

    private fun onReceiverEvent(intent: Intent) {
        // Only the action name goes into the message to Dart; the receipt data built below is
        // never forwarded.
        val event = JSONObject()
        event.put("type", intent.action)
        when (intent.action) {
            Apps.PRINT_CONNECT -> {
                // Connects only when the intent has extras and carries a non-null printIp;
                // otherwise the broadcast just produces the Dart notice.
                intent.extras?.let {
                    val printIp = it.getString("printIp")
                    if (printIp != null) {
                        onConnectStartAction(printIp)
                    }
                }
            }
            Apps.PRINT_DIS_CONNECT -> {
                // The extras are not read, but the disconnect still runs only when the intent
                // carries some.
                intent.extras?.let {
                    onDisConnectPrintActionCallback()
                }
            }
            Apps.PRINT_PRE_SETTLEMENT_ORDER -> {
                Log.e("TAG", "打印预结单")
                val data = JSONObject()
                intent.extras?.let {
                    // Stores the integer resource id of the logo, not image bytes, so whatever
                    // formats the receipt has to resolve it.
                    data.put("logoResId", R.mipmap.logo)
                    // Android's JSONObject.put removes the key when the value is null, so a
                    // missing string extra leaves its key absent rather than null.
                    data.put("storeTitle", it.getString("storeTitle"))
                    data.put("storeDesc", it.getString("storeDesc"))
                    // The receipt time is the device clock at the moment the broadcast is handled;
                    // any time inside the extras is ignored.
                    data.put("createTime", EscPosUtils.formatDate(System.currentTimeMillis(), "yyyy-MM-dd HH:mm:ss"))
                    data.put("tableCode", it.getString("tableCode"))
                    data.put("count", it.getString("count"))
                    data.put("totalNum", it.getString("totalNum"))
                    data.put("totalPrice", it.getString("totalPrice"))
                    data.put("taxRate", it.getString("taxRate"))
                    data.put("taxRatePrice", it.getString("taxRatePrice"))
                    data.put("taxAmount", it.getString("taxAmount"))
                    data.put("servicePrice", it.getString("servicePrice"))
                    data.put("advanceTitle", it.getString("advanceTitle"))
                    data.put("advancePrice", it.getString("advancePrice"))
                    data.put("amountPrice", it.getString("amountPrice"))
                    data.put("pointDkPrice", it.getString("pointDkPrice"))
                    data.put("zeroPrice", it.getString("zeroPrice"))
                    data.put("discountPrice", it.getString("discountPrice"))
                    data.put("payPrice", it.getString("payPrice"))
                    data.put("qrCodeUrl", it.getString("qrCodeUrl"))
                    // productList must be a JSON array string; a missing or malformed value makes
                    // the JSONArray constructor throw before anything is printed.
                    data.put("menuList", JSONArray(it.getString("productList")))
                    data.put("loginCode", it.getString("loginCode"))
                    data.put("loginName", it.getString("loginName"))
                    data.put("address", it.getString("address"))
                    data.put("mobile", it.getString("mobile"))
                    onPrintPreSettlementOrderAction(data)
                }
            }
            Apps.PRINT_SETTLEMENT_ORDER -> {
                // Unlike the pre-settlement slip, this checkout slip also needs payList as a JSON
                // array string, and adds lookPrice.
                Log.e("TAG", "打印结账单")
                val data = JSONObject()
                intent.extras?.let {
                    data.put("logoResId", R.mipmap.logo)
                    data.put("storeTitle", it.getString("storeTitle"))
                    data.put("storeDesc", it.getString("storeDesc"))
                    data.put("createTime", EscPosUtils.formatDate(System.currentTimeMillis(), "yyyy-MM-dd HH:mm:ss"))
                    data.put("tableCode", it.getString("tableCode"))
                    data.put("count", it.getString("count"))
                    data.put("totalNum", it.getString("totalNum"))
                    data.put("totalPrice", it.getString("totalPrice"))
                    data.put("taxRate", it.getString("taxRate"))
                    data.put("taxRatePrice", it.getString("taxRatePrice"))
                    data.put("taxAmount", it.getString("taxAmount"))
                    data.put("servicePrice", it.getString("servicePrice"))
                    data.put("advanceTitle", it.getString("advanceTitle"))
                    data.put("advancePrice", it.getString("advancePrice"))
                    data.put("amountPrice", it.getString("amountPrice"))
                    data.put("pointDkPrice", it.getString("pointDkPrice"))
                    data.put("zeroPrice", it.getString("zeroPrice"))
                    data.put("discountPrice", it.getString("discountPrice"))
                    data.put("payPrice", it.getString("payPrice"))
                    data.put("qrCodeUrl", it.getString("qrCodeUrl"))
                    data.put("payList", JSONArray(it.getString("payList")))
                    data.put("menuList", JSONArray(it.getString("productList")))
                    data.put("loginCode", it.getString("loginCode"))
                    data.put("loginName", it.getString("loginName"))
                    data.put("address", it.getString("address"))
                    data.put("mobile", it.getString("mobile"))
                    data.put("lookPrice", it.getString("lookPrice"))
                    onPrintSettlementOrderAction(data)
                }
            }
            Apps.PRINT_INVOICE_ORDER -> {
                // This invoice drops taxAmount, advanceTitle, advancePrice and amountPrice from
                // the settlement fields, and adds content1, content2, businessName and remarks.
                Log.e("TAG", "打印发票")
                val data = JSONObject()
                intent.extras?.let {
                    data.put("logoResId", R.mipmap.logo)
                    data.put("storeTitle", it.getString("storeTitle"))
                    data.put("storeDesc", it.getString("storeDesc"))
                    data.put("createTime", EscPosUtils.formatDate(System.currentTimeMillis(), "yyyy-MM-dd HH:mm:ss"))
                    data.put("tableCode", it.getString("tableCode"))
                    data.put("count", it.getString("count"))
                    data.put("totalNum", it.getString("totalNum"))
                    data.put("totalPrice", it.getString("totalPrice"))
                    data.put("taxRate", it.getString("taxRate"))
                    data.put("taxRatePrice", it.getString("taxRatePrice"))
                    data.put("servicePrice", it.getString("servicePrice"))
                    data.put("pointDkPrice", it.getString("pointDkPrice"))
                    data.put("zeroPrice", it.getString("zeroPrice"))
                    data.put("discountPrice", it.getString("discountPrice"))
                    data.put("payPrice", it.getString("payPrice"))
                    data.put("qrCodeUrl", it.getString("qrCodeUrl"))
                    data.put("menuList", JSONArray(it.getString("productList")))
                    data.put("loginCode", it.getString("loginCode"))
                    data.put("loginName", it.getString("loginName"))
                    data.put("address", it.getString("address"))
                    data.put("mobile", it.getString("mobile"))
                    data.put("content1", it.getString("content1"))
                    data.put("content2", it.getString("content2"))
                    data.put("businessName", it.getString("businessName"))
                    data.put("remarks", it.getString("remarks"))
                    onPrintInvoiceAction(data)
                }
            }
            Apps.PRINT_SHIFT_HANDOVER -> {
                Log.e("TAG", "打印交班单")
                val data = JSONObject()
                intent.extras?.let {
                    data.put("logoResId", R.mipmap.logo)
                    // The heading is fixed text instead of a storeTitle extra, and the operator
                    // name is read from the printUsername extra.
                    data.put("storeTitle", "売上精算")
                    data.put("createTime", EscPosUtils.formatDate(System.currentTimeMillis(), "yyyy-MM-dd HH:mm:ss"))
                    data.put("operatorName", it.getString("printUsername"))
                    data.put("totalNum", it.getString("totalNum")) //销量
                    data.put("goodsTotalPriceExcludingTax", it.getString("goodsTotalPriceExcludingTax")) //销售额
                    data.put("goodsTotalPriceTax", it.getString("goodsTotalPriceTax")) //销售额(含税)
                    data.put("discountPrice", it.getString("discountPrice")) //优免金额
                    data.put("discountList", JSONArray(it.getString("discountList"))) //优免列表
                    data.put("discountTotalPrice", it.getString("discountTotalPrice")) //优免金额
                    // Here taxRate is parsed as a JSON array of rate and amount entries, while the
                    // other receipts pass it as a single string.
                    data.put("taxRate", JSONArray(it.getString("taxRate"))) //税率和税额列表
                    data.put("taxRatePrice", it.getString("taxRatePrice")) //税额合计(元)
                    data.put("servicePrice", it.getString("servicePrice")) //服务费

                    data.put("discountTotalPriceTax", it.getString("discountTotalPriceTax")) //优免合计(元)
                    data.put("afterDiscountTotalPriceTax", it.getString("afterDiscountTotalPriceTax")) //优免后合计(元)

                    data.put("todayOrderNum", it.getString("todayOrderNum")) //订单数量
                    data.put("todayOrderPersonNum", it.getString("todayOrderPersonNum")) //订单人数
                    data.put("todayPersonUnitPrice", it.getString("todayPersonUnitPrice")) //订单人均(元)
                    data.put("payList", JSONArray(it.getString("payList")))

                    data.put("monthTotalPriceTax", it.getString("monthTotalPriceTax")) //订单合计(元)
                    data.put("monthOrderNum", it.getString("monthOrderNum")) //订单数量
                    data.put("monthPersonNum", it.getString("monthPersonNum")) //订单人数
                    data.put("monthPersonUnitPrice", it.getString("monthPersonUnitPrice")) //订单人均(元)

                    onPrintHandoverAction(data)
                }
            }
            Apps.PRINT_KITCHEN_MAKE -> {
                // 区分单个或多个打印
                Log.e("TAG", "打印后厨制作单")
                val data = JSONObject()
                intent.extras?.let { b ->
                    val type = b.getString("printType")
                    val array = JSONArray(b.getString("productList"))
                    data.put("createTime", EscPosUtils.formatDate(System.currentTimeMillis(), "yyyy-MM-dd HH:mm:ss"))
                    data.put("tableCode", b.getString("tableCode"))
                    data.put("loginName", b.getString("loginName"))
                    data.put("refundType", b.getString("refundType"))
                    data.put("tablePerson", b.getString("tablePerson"))  //就餐人数
                    // For example, three products with printType "2" give three separate print
                    // jobs, each listing one item and ending in its own cut.
                    if (type == "1") {
                        data.put("menuList", array)
                        onPrintKitchenOrderAction(data)
                    } else {
                        for (index in 0 until array.length()) {
                            // Each pass replaces menuList in the shared object with a one-element
                            // array. optJSONObject yields null for an element that is not an
                            // object.
                            data.put("menuList", JSONArray().put(array.optJSONObject(index)))
                            // The toString round trip hands each job its own copy, so the next
                            // iteration's put cannot change data already passed to an earlier job.
                            onPrintKitchenOrderAction(JSONObject(data.toString()))
                        }
                    }
                }
            }
            Apps.PRINT_TEST_PAPER -> {
                Log.e("TAG", "打印测试页")
                val data = JSONObject()
                intent.extras?.let {
                    // Only the heading and time are set, yet the intent still needs extras for the
                    // test page to print.
                    data.put("storeTitle", "连接成功")
                    data.put("createTime", EscPosUtils.formatDate(System.currentTimeMillis(), "yyyy-MM-dd HH:mm:ss"))
                    onPrintTestPaperAction(data)
                }
            }
            else -> {
            }
        }

        // Runs after every branch, even unmatched actions and branches that printed nothing, so
        // Dart is told the action name no matter the outcome. The reply is only logged.
        messageChannel!!.send(event.toString(), object : BasicMessageChannel.Reply<String> {
            override fun reply(s: String?) {
                Log.e("TAG", "收到Flutter 回复>>>>>>" + s)
            }
        })
    }


    private fun bindPrintService() {
        // BIND_AUTO_CREATE starts the service if it is not already running, and the service's
        // lifetime is tied to this binding.
        bindService(Intent(this, PosprinterService::class.java), serviceConnection, Context.BIND_AUTO_CREATE)
    }

    private val serviceConnection: ServiceConnection = object : ServiceConnection {
        override fun onServiceConnected(componentName: ComponentName, iBinder: IBinder) {
            // The service's binder must implement IMyBinder, or this cast throws.
            myBinder = iBinder as IMyBinder
            isConnected = true
            Log.e("TAG", ">>>>>>>>>>>>connect")
        }

        override fun onServiceDisconnected(componentName: ComponentName) {
            // Only the flag is cleared; myBinder keeps pointing at the old binder after the
            // service goes away.
            isConnected = false
            Log.e("TAG", ">>>>>>>>>>>>disconnect")
        }
    }

    private fun onConnectStartAction(printIp: String) {
        // The port is fixed, so only the address comes from the broadcast. The outcome updates
        // isConnected and is not reported to the user or to Dart.
        myBinder?.ConnectNetPort(printIp, 9100, object : TaskCallback {
            override fun OnSucceed() {
                isConnected = true
            }

            override fun OnFailed() {
                isConnected = false
            }
        })

    }

    /**
     * 打印预结单
     */
    private fun onPrintPreSettlementOrderAction(orderData: JSONObject) {
        // Both callbacks are empty, so neither success nor failure of this print is reported.
        myBinder?.WriteSendData(object : TaskCallback {
            override fun OnSucceed() {
            }

            override fun OnFailed() {
            }
        }, object : ProcessData {
            // Called by the binder to obtain the bytes to send. The PrintHelper extension appends
            // the formatted receipt lines, and the cut command is added last so the paper is cut
            // after the content.
            override fun processDataBeforeSend(): List<ByteArray> {
                val lists = ArrayList<ByteArray>()
                with(PrintHelper) { lists.formatPrintPreSettlementOrder(orderData) }
                lists.add(EscPosUtils.cutPaper())
                return lists
            }
        })
    }

    /**
     * 打印结账单
     */
    private fun onPrintSettlementOrderAction(orderData: JSONObject) {
        // Same job shape as the pre-settlement slip, but built by formatPrintSettlementOrder,
        // which also reads payList and lookPrice.
        myBinder?.WriteSendData(object : TaskCallback {
            override fun OnSucceed() {
            }

            override fun OnFailed() {
            }
        }, object : ProcessData {
            override fun processDataBeforeSend(): List<ByteArray> {
                val lists = ArrayList<ByteArray>()
                with(PrintHelper) { lists.formatPrintSettlementOrder(orderData) }
                lists.add(EscPosUtils.cutPaper())
                return lists
            }
        })
    }


    /**
     * 打印发票
     */
    private fun onPrintInvoiceAction(orderData: JSONObject) {
        // Same job shape, formatted by formatPrintInvoice from the invoice fields.
        myBinder?.WriteSendData(object : TaskCallback {
            override fun OnSucceed() {
            }

            override fun OnFailed() {
            }
        }, object : ProcessData {
            override fun processDataBeforeSend(): List<ByteArray> {
                val lists = ArrayList<ByteArray>()
                with(PrintHelper) { lists.formatPrintInvoice(orderData) }
                lists.add(EscPosUtils.cutPaper())
                return lists
            }
        })
    }

    /**
     * 打印交班单
     */
    private fun onPrintHandoverAction(handoverData: JSONObject) {
        // Same job shape, formatted by formatPrintHandover from the shift totals and lists.
        myBinder?.WriteSendData(object : TaskCallback {
            override fun OnSucceed() {
            }

            override fun OnFailed() {
            }
        }, object : ProcessData {
            override fun processDataBeforeSend(): List<ByteArray> {
                val lists = ArrayList<ByteArray>()
                with(PrintHelper) { lists.formatPrintHandover(handoverData) }
                lists.add(EscPosUtils.cutPaper())
                return lists
            }
        })
    }

    /**
     * 打印测试页
     */
    private fun onPrintTestPaperAction(paperData: JSONObject) {
        // Same job shape, formatted by formatPrintTestPaper from just the heading and time.
        myBinder?.WriteSendData(object : TaskCallback {
            override fun OnSucceed() {
            }

            override fun OnFailed() {
            }
        }, object : ProcessData {
            override fun processDataBeforeSend(): List<ByteArray> {
                val lists = ArrayList<ByteArray>()
                with(PrintHelper) { lists.formatPrintTestPaper(paperData) }
                lists.add(EscPosUtils.cutPaper())
                return lists
            }
        })
    }


    /**
     * 打印后厨制作单
     */
    private fun onPrintKitchenOrderAction(orderData: JSONObject) {
        // This is the only print job that shows a result to the user. In per-product mode, each
        // ticket shows its own toast.
        myBinder?.WriteSendData(object : TaskCallback {
            override fun OnSucceed() {
                showToast("打印成功")
            }

            override fun OnFailed() {
                showToast("打印失败")
            }
        }, object : ProcessData {
            override fun processDataBeforeSend(): List<ByteArray> {
                val lists = ArrayList<ByteArray>()
                //add some single byte data to the list
                with(PrintHelper) { lists.formatPrintKitchen(orderData) }
                lists.add(EscPosUtils.cutPaper())
                return lists
            }
        })
    }

    /**
     * Lets a broadcast trigger a disconnect without a caller-supplied callback, by passing one
     * that ignores the result.
     */
    fun onDisConnectPrintActionCallback() {
        onDisConnectPrintAction(object : TaskCallback {
            override fun OnSucceed() {
            }

            override fun OnFailed() {
            }
        })
    }

    /**
     * isConnected is cleared only when the disconnect succeeds; the optional callback is told the
     * result either way.
     */
    fun onDisConnectPrintAction(callback: TaskCallback?) {
        myBinder?.DisconnectCurrentPort(object : TaskCallback {
            override fun OnSucceed() {
                isConnected = false
                Log.e("TAG", "DisConnect Success")
                callback?.OnSucceed()
            }

            override fun OnFailed() {
                Log.e("TAG", "DisConnect Failed")
                callback?.OnFailed()
            }
        })
    }

    private fun showToast(msg: String) {
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show()
    }


    /**
     * A nested class holding a strong reference to the activity; every broadcast it receives is
     * forwarded to the activity's private handler.
     */
    class JumpFlutterReceiver(
            var act: MainAct
    ) : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            act.onReceiverEvent(intent)
        }
    }

}
