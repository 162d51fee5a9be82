/*
 * Builds ESC/POS command lists for receipts from JSONObject payloads. Every function here is an
 * extension on MutableList<ByteArray>: it appends commands in print order and returns the same
 * list, so calls can be chained. Most receipts start with getPrintStoreTop, which resets the
 * printer and prints the logo and store title, and several then call getPrintProductList for item
 * rows. Alignment, font size, bold and line spacing are printer state that carries over between
 * appended commands, so each section sets what it needs before printing. Missing string fields
 * print as empty text, because optString returns "" for absent keys.
 */
package com.wt.jp_cashier_store.utils

import android.graphics.BitmapFactory

import com.wt.jp_cashier_store.R
import com.wt.jp_cashier_store.app.Apps

import java.math.BigDecimal

import net.posprinter.utils.BitmapProcess
import net.posprinter.utils.BitmapToByteData
import net.posprinter.utils.DataForSendToPrinterPos80

import org.json.JSONObject

/**
 * Stateless holder for the receipt builders, so callers import the extensions from this object.
 */
object PrintHelper {
  /**
   * Must come first in a receipt because it appends initPrinter, which resets earlier formatting.
   * It leaves font size 0 and bold off, but line spacing stays at 120, so callers set it again.
   */
  fun MutableList<ByteArray>.getPrintStoreTop(obj: JSONObject): MutableList<ByteArray> {
    this.add(EscPosUtils.initPrinter())
    this.add(EscPosUtils.setAlign(1))
    // An absent key or a 0 value both fall back to the bundled R.mipmap.logo.
    var logoResId = obj.optInt("logoResId", 0)
    if(logoResId==0){
      logoResId=R.mipmap.logo
    }
    // The decoded logo is scaled with width 300 before it is split, so the raster pieces stay the
    // same size whatever the source image is.
    val logo =
      BitmapProcess.compressBmpByYourWidth(
        BitmapFactory.decodeResource(Apps.apps?.resources, logoResId),
        300
      )
    // Each piece from cutBitmap(150, logo) is sent as its own dithered, centred raster command, in
    // order, so the pieces print as one image.
    for (piece in BitmapProcess.cutBitmap(150, logo)) {
      this.add(
        DataForSendToPrinterPos80.printRasterBmp(
          0,
          piece,
          BitmapToByteData.BmpType.Dithering,
          BitmapToByteData.AlignType.Center,
          576
        )
      )
    }
    // The store description is printed between star marks at the default size; the title that
    // follows uses size 17, bold and wider spacing.
    this.add(EscPosUtils.setLineSpacing(80))
    this.add(EscPosUtils.printLine("★" + obj.optString("storeDesc") + "★"))
    this.add(EscPosUtils.setFontSize(17))
    this.add(EscPosUtils.setBold(true))
    this.add(EscPosUtils.setLineSpacing(120))
    this.add(EscPosUtils.printLine(obj.optString("storeTitle")))
    this.add(EscPosUtils.setBold(false))
    this.add(EscPosUtils.setFontSize(0))
    return this
  }
  /**
   * Appends one row per menuList entry, 48 characters wide. Price and num are parsed as
   * BigDecimal, so a missing or non-numeric value throws NumberFormatException, and a num with a
   * fraction such as "1.5" throws at toInt. A missing menuList adds nothing.
   */
  fun MutableList<ByteArray>.getPrintProductList(obj: JSONObject): MutableList<ByteArray>{
    this.add(EscPosUtils.setLineSpacing(80))
    this.add(EscPosUtils.setAlign(1))
    this.add(EscPosUtils.setFontSize(0))
    val menuList = obj.optJSONArray("menuList")
    if (menuList != null) {
      for (m in 0 until menuList.length()) {
        val menuObj = menuList.optJSONObject(m)
        // stripTrailingZeros plus toPlainString prints "120.50" as 120.5 and "100" as 100, not
        // 1E+2.
        val menuPrice = BigDecimal(menuObj.optString("price")).stripTrailingZeros().toPlainString()
        val menuNum = BigDecimal(menuObj.optString("num")).stripTrailingZeros().toPlainString().toInt()
        // The line total is stripped the same way. For example, price "120.50" times 2 prints 241,
        // and "120.25" times 1 prints 120.25.
        val totalPrice =
          BigDecimal(menuPrice).multiply(BigDecimal(menuNum.toString())).stripTrailingZeros()
            .toPlainString()
        // For a positive count the row reads show_price x num = total, but the total is computed
        // from price, not show_price. A zero or negative count prints only the stripped price.
        if (menuNum > 0) {
          this.add(
            EscPosUtils.printTwoColumns(
              menuObj.optString("title"),
              "￥" + menuObj.optString("show_price") + "x" + menuNum + "=￥" + totalPrice,
              48
            )
          )
        } else {
          this.add(
            EscPosUtils.printTwoColumns(
              menuObj.optString("title"),
              "￥" + menuPrice,
              48
            )
          )
        }
      }
    }
    return this
  }
  // 格式化并返回会计前伝票打印数据
  fun MutableList<ByteArray>.formatPrintPreSettlementOrder(order: JSONObject): MutableList<ByteArray>{
    // 打印门店信息
    this.getPrintStoreTop(order)
    // 会计前伝票
    this.add(EscPosUtils.setAlign(1))
    // Line spacing is set back to 80 here because getPrintStoreTop leaves it at 120.
    this.add(EscPosUtils.setFontSize(0))
    this.add(EscPosUtils.setLineSpacing(80))
    // The receipt title is framed by two 48-wide star dividers. It uses size 17 and spacing 120,
    // and both are reset afterwards.
    this.add(EscPosUtils.printDivider('*', 48))
    this.add(EscPosUtils.setFontSize(17))
    this.add(EscPosUtils.setLineSpacing(120))
    this.add(EscPosUtils.printLine("会計前伝票"))
    this.add(EscPosUtils.setFontSize(0))
    this.add(EscPosUtils.setLineSpacing(80))
    this.add(EscPosUtils.printDivider('*', 48))
    // 基本信息
    this.add(EscPosUtils.printLine(order.optString("createTime")))
    // Table code and party size, for example tableCode "A3" and count "4" print 席番号：A3(4名).
    this.add(EscPosUtils.printLine("席番号：" + order.optString("tableCode") + "(" + order.optString("count") + "名)"))
    this.add(EscPosUtils.printDivider('-', 48))
    // 加载商品列表并打印
    this.getPrintProductList(order)
    // The totals are taken from the payload as strings and printed unchanged; nothing is summed
    // from the item rows.
    val totalNum = order.optString("totalNum")
    val totalPrice = order.optString("totalPrice")
    val taxRate = order.optString("taxRate")
    //汇总
    this.add(EscPosUtils.setAlign(1))
    this.add(EscPosUtils.setFontSize(0))
    this.add(EscPosUtils.printDivider('-', 48))
    this.add(EscPosUtils.printTwoColumns(
      "商品点数",
      totalNum + "点",
      48
    ))
    this.add(EscPosUtils.printTwoColumns(
      "商品合計(税込)",
      "￥" + totalPrice,
      48
    ))
    this.add(EscPosUtils.printTwoColumns(
      "サービス料",
      "￥" + order.optString("servicePrice"),
      48
    ))
    // This is a string comparison, so only the exact text "0" hides the tax rows. A missing
    // taxRate ("") or "0.0" still prints them.
    if(taxRate!="0"){
      this.add(EscPosUtils.printTwoColumns(
        taxRate + "%課税対象",
        "￥" + order.optString("taxAmount"),
        48
      ))
      this.add(EscPosUtils.printTwoColumns(
        taxRate + "%課税額",
        "￥" + order.optString("taxRatePrice"),
        48
      ))
    }
    this.add(EscPosUtils.setAlign(1))
    // This note always prints, whatever the tax rate.
    this.add(EscPosUtils.printLine("※印は軽減税率 [8%]適用商品"))
    this.add(EscPosUtils.setFontSize(17))
    this.add(EscPosUtils.setBold(true))
    // The grand total is the only summary row in size 17 bold; size and bold are reset right after
    // it.
    this.add(
      EscPosUtils.printTwoColumns(
        "合計",
        "￥" + order.optString("amountPrice"),
        48
      )
    )
    this.add(EscPosUtils.setFontSize(0))
    this.add(EscPosUtils.setBold(false))
    // Both the label and the amount of this row come from the payload.
    this.add(
      EscPosUtils.printTwoColumns(
        order.optString("advanceTitle"),
        "￥" + order.optString("advancePrice"),
        48
      )
    )
    this.add(EscPosUtils.printTwoColumns(
      "お支払い",
      "￥" + order.optString("payPrice"),
      48
    ))
    this.add(EscPosUtils.setAlign(1))
    this.add(EscPosUtils.printDivider('-', 48))
    // The footer with registration number, address and phone is left-aligned.
    this.add(EscPosUtils.setAlign(0))
    this.add(EscPosUtils.printLine("登録番号：" + order.optString("loginCode")))
    this.add(EscPosUtils.printLine(order.optString("address")))
    this.add(EscPosUtils.printLine(order.optString("mobile")))
    this.add(EscPosUtils.setAlign(1))
    //二维码
    val qrCodeUrl = order.optString("qrCodeUrl")
    // The QR code is added only when qrCodeUrl is present and non-empty.
    if(qrCodeUrl.isNotEmpty()){
      this.add(EscPosUtils.printQRCode(qrCodeUrl,6,48))
    }
    return this
  }
  // 格式化并返回会计伝票打印数据
  fun MutableList<ByteArray>.formatPrintSettlementOrder(order: JSONObject): MutableList<ByteArray>{
    // 打印门店信息
    this.getPrintStoreTop(order)
    // createTime below prints with the line spacing of 120 left by the header, because spacing is
    // set to 80 only after it.
    this.add(EscPosUtils.setAlign(1))
    this.add(EscPosUtils.setFontSize(0))
    this.add(EscPosUtils.printLine(order.optString("createTime")))
    this.add(EscPosUtils.setLineSpacing(80))
    this.add(EscPosUtils.printLine("席番号：" + order.optString("tableCode") + "(" + order.optString("count") + "名)"))
    // Adds an extra blank line before the divider. The pre-settlement receipt has no such line.
    this.add(EscPosUtils.lineFeed())
    this.add(EscPosUtils.printDivider('-', 48))
    this.getPrintProductList(order)
    val totalNum = order.optString("totalNum")
    val totalPrice = order.optString("totalPrice")
    // 汇总
    this.add(EscPosUtils.setAlign(1))
    this.add(EscPosUtils.printDivider('-', 48))
    this.add(EscPosUtils.printTwoColumns("商品点数", totalNum + "点", 48))
    this.add(EscPosUtils.printTwoColumns("商品合計(税込)", "￥" + totalPrice, 48))
    this.add(EscPosUtils.printTwoColumns("サービス料", "￥" + order.optString("servicePrice"), 48))
    val taxRate = order.optString("taxRate")
    if(taxRate!="0"){
      this.add(EscPosUtils.printTwoColumns(
        taxRate + "%課税対象",
        "￥" + order.optString("taxAmount"),
        48
      ))
      this.add(EscPosUtils.printTwoColumns(
        taxRate + "%課税額",
        "￥" + order.optString("taxRatePrice"),
        48
      ))
    }
    // Here the reduced-rate note is right-aligned; the pre-settlement receipt centres it.
    this.add(EscPosUtils.setAlign(2))
    this.add(EscPosUtils.printLine("※印は軽減税率 [8%]適用商品"))
    this.add(EscPosUtils.setAlign(1))
    this.add(EscPosUtils.setFontSize(17))
    // The total prints at size 17 without bold.
    this.add(EscPosUtils.printTwoColumns("合計", "￥" + order.optString("amountPrice"), 48))
    this.add(EscPosUtils.setFontSize(0))
    // One row per payment method, each with its own title and amount; a missing payList prints
    // none.
    val payList = order.optJSONArray("payList")
    if (payList != null) {
      for (p in 0 until payList.length()) {
        val item = payList.optJSONObject(p)
        this.add(EscPosUtils.printTwoColumns(item.optString("title"), "￥" + item.optString("price"), 48))
      }
    }
    // Change, discount and rounding rows always print, with an empty amount when their keys are
    // missing.
    this.add(EscPosUtils.printTwoColumns("お釣り", "￥" + order.optString("lookPrice"), 48))
    this.add(EscPosUtils.printTwoColumns("割引", "￥" + order.optString("discountPrice"), 48))
    this.add(EscPosUtils.printTwoColumns("端数処理", "￥" + order.optString("zeroPrice"), 48))
    this.add(EscPosUtils.printDivider('-', 48))
    this.add(EscPosUtils.setAlign(0))
    this.add(EscPosUtils.printLine("登録番号：" + order.optString("loginCode")))
    this.add(EscPosUtils.printLine(order.optString("address")))
    this.add(EscPosUtils.printLine(order.optString("mobile")))
    return this
  }
  // 格式化并返回领收书打印数据
  fun MutableList<ByteArray>.formatPrintInvoice(order: JSONObject): MutableList<ByteArray>{
    // 打印门店信息
    this.getPrintStoreTop(order)

    // 领收书
    this.add(EscPosUtils.setAlign(1))
    // The receipt heading uses size 17 and spacing 120 before the date returns to normal size.
    this.add(EscPosUtils.setFontSize(17))
    this.add(EscPosUtils.setLineSpacing(120))
    this.add(EscPosUtils.printLine("領 収 書"))
    this.add(EscPosUtils.setFontSize(0))
    this.add(EscPosUtils.printLine(order.optString("createTime")))
    this.add(EscPosUtils.setLineSpacing(80))
    this.add(EscPosUtils.setAlign(2))
    // The customer name from remarks is right-aligned and followed by 様.
    this.add(EscPosUtils.printLine(order.optString("remarks") + "        様"))

    this.add(EscPosUtils.setAlign(1))
    this.add(EscPosUtils.setBold(true))
    this.add(EscPosUtils.printDivider('-', 48))
    this.add(EscPosUtils.setBold(false))

    this.add(EscPosUtils.setAlign(2))
    this.add(EscPosUtils.setFontSize(17))
    // The amount is printed large, between bold dividers, with a trailing "-".
    this.add(EscPosUtils.printLine("￥" + order.optString("totalPrice") + "-"))
    this.add(EscPosUtils.setFontSize(0))

    this.add(EscPosUtils.setAlign(1))
    this.add(EscPosUtils.setBold(true))
    this.add(EscPosUtils.printDivider('-', 48))
    this.add(EscPosUtils.setBold(false))

    this.add(EscPosUtils.setAlign(2))
    this.add(EscPosUtils.printLine("(内消費税：￥" + order.optString("taxRatePrice") + ")"))
    // The 8% line is fixed text showing ￥0; only the taxRate line below uses payload values.
    this.add(EscPosUtils.printLine("(8%対象：￥0-)"))
    this.add(EscPosUtils.printLine(order.optString("taxRate") + "%対象：￥" + order.optString("totalPrice")))

    // Alignment is set twice in a row; only the later value, left, affects the text.
    this.add(EscPosUtils.setAlign(1))
    this.add(EscPosUtils.setAlign(0))
    this.add(EscPosUtils.printLine(order.optString("content1")))
    this.add(EscPosUtils.printLine(order.optString("content2")))
    this.add(EscPosUtils.setAlign(0))
    this.add(EscPosUtils.printLine("登録番号：" + order.optString("loginCode")))
    this.add(EscPosUtils.printLine("事業者名：" + order.optString("businessName")))
    this.add(EscPosUtils.printLine(order.optString("address")))
    this.add(EscPosUtils.printLine(order.optString("mobile")))

    // The item detail section appears only when menuList exists and has at least one entry.
    if ((order.optJSONArray("menuList")?.length() ?: 0) > 0) {
      this.add(EscPosUtils.setAlign(1))
      this.add(EscPosUtils.printDivider('-', 48))
      this.add(EscPosUtils.printLine("*領収書明細*"))
      // 加载商品列表并打印
      this.getPrintProductList(order)
    }
    return this
  }
  // 格式化并返回交接班打印数据
  fun MutableList<ByteArray>.formatPrintHandover(order: JSONObject): MutableList<ByteArray>{
    // Repeats the logo and title logic of getPrintStoreTop instead of calling it, so there is no
    // storeDesc line. Any change to the logo handling has to be made in both places.
    this.add(EscPosUtils.initPrinter())
    this.add(EscPosUtils.setAlign(1))
    var logoResId = order.optInt("logoResId", 0)
    if(logoResId==0){
      logoResId=R.mipmap.logo
    }
    val logo =
      BitmapProcess.compressBmpByYourWidth(
        BitmapFactory.decodeResource(Apps.apps?.resources, logoResId),
        300
      )
    for (piece in BitmapProcess.cutBitmap(150, logo)) {
      this.add(
        DataForSendToPrinterPos80.printRasterBmp(
          0,
          piece,
          BitmapToByteData.BmpType.Dithering,
          BitmapToByteData.AlignType.Center,
          576
        )
      )
    }
    this.add(EscPosUtils.setFontSize(17))
    this.add(EscPosUtils.setBold(true))
    this.add(EscPosUtils.setLineSpacing(120))
    this.add(EscPosUtils.printLine(order.optString("storeTitle")))
    this.add(EscPosUtils.setBold(false))

    this.add(EscPosUtils.setFontSize(0))
    this.add(EscPosUtils.setLineSpacing(80))
    this.add(EscPosUtils.setAlign(1))
    // Print time and operator name share one 48-wide row.
    this.add(EscPosUtils.printTwoColumns(order.optString("createTime"), order.optString("operatorName"), 48))

    this.add(EscPosUtils.printDivider('-', 48))
    this.add(EscPosUtils.printTwoColumns("総点数", order.optString("totalNum"), 48))
    this.add(EscPosUtils.printTwoColumns("商品合計（税拔）", "￥" + order.optString("goodsTotalPriceExcludingTax"), 48))
    this.add(EscPosUtils.printDivider('-', 48))
    this.add(EscPosUtils.printTwoColumns("売上高（税込）", "￥" + order.optString("goodsTotalPriceTax"), 48))
    this.add(EscPosUtils.printDivider('-', 48))
    // This row joins the count and the tax-inclusive total into the right column, for example 12件
    // ￥3400.
    this.add(EscPosUtils.printTwoColumns("商品合計", order.optString("totalNum") + "件" + "    " + "￥" + order.optString("goodsTotalPriceTax"), 48))
    this.add(EscPosUtils.printDivider('-', 48))

    this.add(EscPosUtils.printTwoColumns("値引金額", "￥" + order.optString("discountPrice"), 48))
    this.add(EscPosUtils.printDivider('-', 48))
    // Each discount entry prints its own title and amount; a missing discountList prints none.
    val discountList = order.optJSONArray("discountList")
    if (discountList != null) {
      for (i in 0 until discountList.length()) {
        val item = discountList.optJSONObject(i)
        this.add(EscPosUtils.printTwoColumns(item.optString("title"), "￥" + item.optString("price"), 48))
      }
    }
    this.add(EscPosUtils.printDivider('-', 48))
    this.add(EscPosUtils.printTwoColumns("合計", "￥" + order.optString("discountTotalPrice"), 48))
    this.add(EscPosUtils.printTwoColumns("サービス料", "￥" + order.optString("servicePrice"), 48))
    // Unlike the other receipts, taxRate here is a JSONArray. Each of its entries is printed as a
    // plain line rather than in two columns.
    val taxRate = order.optJSONArray("taxRate")
    if (taxRate != null) {
      for (i in 0 until taxRate.length()) {
        val item = taxRate.optJSONObject(i)
        this.add(EscPosUtils.printLine(item.optString("title") + "   ￥" + item.optString("price")))
      }
    }
    this.add(EscPosUtils.printTwoColumns("内消費税", "￥" + order.optString("taxRatePrice"), 48))
    this.add(EscPosUtils.printTwoColumns("合計（税抜）", "￥" + order.optString("discountTotalPriceTax"), 48))
    this.add(EscPosUtils.printDivider('-', 48))
    // The 今日合計 block shows the day's order count, guests and average spend; the 今月累計 block below
    // shows the same figures for the month.
    this.add(EscPosUtils.printLine("今日合計"))
    this.add(EscPosUtils.printDivider('-', 48))
    this.add(EscPosUtils.printTwoColumns("取引数", order.optString("todayOrderNum") + "组", 48))
    this.add(EscPosUtils.printTwoColumns("客数", order.optString("todayOrderPersonNum") + "人", 48))
    this.add(EscPosUtils.printTwoColumns("客単価", "￥" + order.optString("todayPersonUnitPrice"), 48))
    this.add(EscPosUtils.printDivider('-', 48))
    this.add(EscPosUtils.printLine("支払種別（税込）"))
    this.add(EscPosUtils.printDivider('-', 48))
    val payList = order.optJSONArray("payList")
    if (payList != null) {
      for (i in 0 until payList.length()) {
        val item = payList.optJSONObject(i)
        this.add(EscPosUtils.printTwoColumns(item.optString("title"), "￥" + item.optString("price"), 48))
      }
    }
    this.add(EscPosUtils.printDivider('-', 48))
    // This payment total comes from afterDiscountTotalPriceTax, not from adding up the payList
    // rows.
    this.add(EscPosUtils.printTwoColumns("合計", "￥" + order.optString("afterDiscountTotalPriceTax"), 48))
    this.add(EscPosUtils.printDivider('-', 48))
    this.add(EscPosUtils.printLine("今月累計"))
    this.add(EscPosUtils.printDivider('-', 48))
    this.add(EscPosUtils.printTwoColumns("売上", "￥" + order.optString("monthTotalPriceTax"), 48))
    this.add(EscPosUtils.printTwoColumns("組数", order.optString("monthOrderNum") + "組", 48))
    this.add(EscPosUtils.printTwoColumns("人数", order.optString("monthPersonNum") + "人", 48))
    this.add(EscPosUtils.printTwoColumns("客単価", "￥" + order.optString("monthPersonUnitPrice"), 48))

    this.add(EscPosUtils.printLine("印刷時間：" + order.optString("createTime")))
    return this
  }
  // 格式化并返回测试打印数据
  fun MutableList<ByteArray>.formatPrintTestPaper(order: JSONObject): MutableList<ByteArray>{
    // A short test page with no logo: it resets the printer and prints the store title between
    // star dividers, then the time.
    this.add(EscPosUtils.initPrinter())
    this.add(EscPosUtils.setAlign(1))
    this.add(EscPosUtils.setFontSize(0))
    this.add(EscPosUtils.setLineSpacing(80))
    this.add(EscPosUtils.printDivider('*', 48))
    this.add(EscPosUtils.setFontSize(17))
    this.add(EscPosUtils.setLineSpacing(120))
    this.add(EscPosUtils.printLine(order.optString("storeTitle")))
    this.add(EscPosUtils.setFontSize(0))
    this.add(EscPosUtils.setLineSpacing(80))
    this.add(EscPosUtils.printDivider('*', 48))
    this.add(EscPosUtils.printLine(order.optString("createTime")))
    return this
  }
  // 格式化并返回厨房小票打印数据
  fun MutableList<ByteArray>.formatPrintKitchen(order: JSONObject): MutableList<ByteArray>{
    // The kitchen ticket resets the printer itself and does not use the store header.
    this.add(EscPosUtils.initPrinter())
    this.add(EscPosUtils.setLineSpacing(80))
    this.add(EscPosUtils.setAlign(1))
    this.add(EscPosUtils.printTwoColumns(order.optString("createTime"),"席番号：" + order.optString("tableCode"),48))
    val menuList = order.optJSONArray("menuList")
    // leftData gets one empty string per item, so both lists stay the same length and each item's
    // title and count go in the right column only.
    val leftData = mutableListOf<String>()
    val rightData = mutableListOf<String>()
    if (menuList != null) {
      for (i in 0 until menuList.length()) {
        val item = menuList.optJSONObject(i)
        leftData.add("")
        rightData.add(item.optString("title") + " " + item.optString("num") + "個")
      }
    }
    // Only refundType "2" selects generateDoubleSizeColumns; any other value, including a missing
    // one, uses generateWhiteDoubleSizeColumns.
    if(order.optString("refundType")=="2"){
      this.add(EscPosUtils.generateDoubleSizeColumns(leftData,rightData))
    }else{
      this.add(EscPosUtils.generateWhiteDoubleSizeColumns(leftData,rightData))
    }
    val loginName = order.optString("loginName")
    // The staff line is added right-aligned only when loginName is non-empty.
    if(loginName.isNotEmpty()){
      this.add(EscPosUtils.setAlign(2))
      this.add(EscPosUtils.printLine("担当者：" + loginName))
    }
    return this
  }
}
