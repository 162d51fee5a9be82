/*
 * Keeps the Application that Android creates in a static field that other code can read without a
 * Context, and declares the print method names in one place.
 */
package com.wt.jp_cashier_store.app

import android.app.Application

class Apps : Application() {

    override fun onCreate() {
        super.onCreate()
        // apps is null until Android runs onCreate, so code that reads it before then gets null.
        apps = this
    }

    companion object {
        var apps: Apps? = null

        // Each is both the method that Dart calls on com.jzhu.jump/plugin and the broadcast action that
        // MainAct's receiver listens for.
        val PRINT_CONNECT = "printConnect"
        val PRINT_DIS_CONNECT = "printDisConnect"
        val PRINT_SETTLEMENT_ORDER = "printSettlementOrder"
        val PRINT_PRE_SETTLEMENT_ORDER = "printPreSettlementOrder"
        val PRINT_INVOICE_ORDER = "printInvoiceOrder"
        val PRINT_SHIFT_HANDOVER = "printShiftHandover"
        val PRINT_KITCHEN_MAKE = "printKitchenMake"
        val PRINT_TEST_PAPER = "printTestPaper"
    }
}
