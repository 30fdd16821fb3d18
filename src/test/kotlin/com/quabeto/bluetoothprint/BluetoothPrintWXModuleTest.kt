/*
 * Drives each JavaScript method of BluetoothPrintWXModule the way the host does and checks the
 * JSON it answers. WeexHostExample.host builds a Robolectric Activity with one paired printer, and
 * WeexHostExample.call invokes a method by name and runs the main looper so that answers sent
 * later still arrive. The stub printer driver logs its page under the tag "zpSDK" when it prints,
 * so print tests connect first and then read that log back. Connect and disconnect go through
 * Android broadcasts, so the tests also check the registered receivers.
 */
package com.quabeto.bluetoothprint

import android.app.Activity
import android.bluetooth.BluetoothAdapter
import com.alibaba.fastjson.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBluetoothAdapter
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class BluetoothPrintWXModuleTest {
    private val printer = "00:11:22:AA:BB:01"
    /**
     * JUnit makes a new instance for each test, so every test gets a fresh Activity, adapter state
     * and module, with only the printer paired.
     */
    private val module = WeexHostExample.host(mapOf(printer to "XT423"))
    /**
     * Expected answers are written in fastjson's lenient syntax. They are parsed before
     * comparison, so the quote style does not matter.
     */
    private val printed = "{msg:'', code:200, data:{print_command_sent:true}}"
    private val notConnected = "{msg:'Not connected to a device!', code:500, data:{}}"
    private val cannotConnect = """{msg:"Can not connect to this device!", code:500, data:{}}"""
    private val teaRow = "{itemSub:'', itemTwoSign:false, itemOne1:'Tea', itemOne2:'2'}"

    /**
     * Keeps only the last value passed to the callback, or null if none arrived while
     * WeexHostExample.call idled the looper. An answer that is not a JSONObject throws
     * ClassCastException.
     */
    private fun call(method: String, options: String? = null): JSONObject? {
        var answer: JSONObject? = null
        WeexHostExample.call(module, method, options?.let { JSONObject.parseObject(it) }) { answer = it as JSONObject }
        return answer
    }

    /**
     * JSONObject equality compares the maps, so key order does not matter, while types and values
     * do.
     */
    private fun assertAnswer(expected: String, answer: JSONObject?) = assertEquals(JSONObject.parseObject(expected), answer)

    /**
     * The stub joins one entry per draw call with newlines, so this gives one list item per call.
     * It throws if nothing has been printed yet.
     */
    private fun printedPage() = ShadowLog.getLogsForTag("zpSDK").last().msg.lines()

    /**
     * With the defaults, the table has two columns and one row, "Tea" with "2".
     */
    private fun sales(title: String = "Quabeto", ths: String = "'Item','Qty'", trs: String = teaRow) =
        """{pageWidth:80, data:{digest:'No.7', title:'$title', pairs:['Client','Ann'], topAttrs:['Shop 3'], tableSign:true,
           tableThs:[$ths], tableTrs:[$trs], bottomObjs:[{leftTxt:'Total', rightTxt:'9.50'}], remarks:['Thanks']}}"""

    @Test
    fun testMethodEchoesTheMessage() = assertAnswer("{msg:'hi'}", call("testMethod", "{msg:'hi'}"))

    @Test
    fun listBondedBluetoothDevicesListsThePairedPrinters() = assertAnswer(
        """{msg:"", code:200, data:{list:[{deviceName:"XT423", deviceAddress:"$printer", deviceConnected:false}]}}""",
        call("listBondedBluetoothDevices"))

    @Test
    fun listBondedBluetoothDevicesWithoutAnAdapterAnswersNegative() {
        // This makes BluetoothAdapter.getDefaultAdapter() return null, so the module has no
        // adapter to list from.
        ShadowBluetoothAdapter.setIsBluetoothSupported(false)
        assertAnswer("{msg:'No available bonded bluetooth devices!', code:500, data:{}}", call("listBondedBluetoothDevices"))
        assertEquals("没有找到蓝牙适配器", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun listBondedBluetoothDevicesWithTheAdapterOffAsksToSwitchItOnAndStillLists() {
        // With the adapter off, the module is still expected to list the paired printer and to
        // start ACTION_REQUEST_ENABLE for a result from the page's Activity.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false)
        assertEquals(1, call("listBondedBluetoothDevices")!!.getJSONObject("data").getJSONArray("list").size)
        val activity = module.mWXSDKInstance.context as Activity
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, shadowOf(activity).nextStartedActivityForResult.intent.action)
    }

    @Test
    fun connectToBluetoothDeviceAnswersWhenAndroidAnnouncesTheLink() =
        assertAnswer("""{msg:"", code:200, data:{deviceAddress:"$printer", deviceConnected:true}}""",
            call("connectToBluetoothDevice", "{deviceAddress:'$printer'}"))

    @Test
    fun connectToBluetoothDeviceWithoutAPairedAddressAnswersNegative() {
        assertAnswer(cannotConnect, call("connectToBluetoothDevice", "{deviceAddress:'00:11:22:AA:BB:99'}"))
        // An options object without deviceAddress must also fail with code 500.
        assertEquals(500, call("connectToBluetoothDevice", "{}")!!["code"])
    }

    @Test
    fun disconnectToBluetoothDeviceAnswersAndStopsListening() {
        // Before any connection, disconnect answers notConnected and not cannotConnect.
        assertAnswer(notConnected, call("disconnectToBluetoothDevice"))
        call("connectToBluetoothDevice", "{deviceAddress:'$printer'}")
        assertAnswer("""{msg:"", code:200, data:{deviceAddress:"$printer", deviceConnected:false}}""",
            call("disconnectToBluetoothDevice"))
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).registeredReceivers.isEmpty())
    }

    @Test
    fun printSalesPrintsTheReceiptWithItsTableOnItsConnectedPrinter() {
        call("connectToBluetoothDevice", "{deviceAddress:'$printer'}")
        // The second row sets itemTwoSign, so its sub-text and second values are printed after its
        // first values.
        val options = sales(trs = "$teaRow, {itemSub:'gift: cup', itemTwoSign:true, itemOne1:'Cake', itemTwo1:'member', itemOne2:'1', itemTwo2:'-1'}")
        assertAnswer(printed, call("printSales", options))
        // An entry reads "TEXT x y size text". Limiting the split to 5 keeps the spaces inside a
        // text, such as "gift: cup".
        val texts = printedPage().filter { it.startsWith("TEXT") }.map { it.split(" ", limit = 5)[4] }
        assertEquals(listOf("No.7", "Quabeto", "Client", "Ann", "Shop 3", "Item", "Qty", "Tea", "2", "Cake", "1",
            "gift: cup", "member", "-1", "Total", "9.50", "Thanks"), texts)
    }

    @Test
    fun printSalesWithADeviceAddressConnectsFirst() =
        assertAnswer(printed, call("printSales", sales().replaceFirst("{", "{deviceAddress:'$printer', ")))

    @Test
    fun printSalesThatCannotReadItsDataOrReachItsPrinterAnswersNegative() {
        // Data without the table fields must answer 500 rather than print.
        assertEquals(500, call("printSales", "{pageWidth:80, data:{title:'no table'}}")!!["code"])
        assertAnswer(cannotConnect, call("printSales", "{deviceAddress:'00:11:22:AA:BB:99', pageWidth:80}"))
    }

    @Test
    fun printSalesWrapsTextsAndNarrowsTablesWiderThanThePage() {
        call("connectToBluetoothDevice", "{deviceAddress:'$printer'}")
        val wide = "W".repeat(60)
        // Each heading is 60 characters, which is too wide for the 80 page width.
        call("printSales", sales(title = wide, ths = "'$wide','$wide','$wide'", trs = "{itemSub:'', itemTwoSign:false, " +
            "itemOne1:'a', itemTwo1:'', itemOne2:'b', itemTwo2:'', itemOne3:'c', itemTwo3:''}"))
        val page = printedPage().map { it.split(" ") }
        // Field 3 is the font size, and only the title uses size 4. Its 60 characters must wrap
        // into lines of 24, 24 and 12.
        assertEquals(listOf(24, 24, 12), page.filter { it[0] == "TEXT" && it[3] == "4" }.map { it[4].length })
        val lines = page.filter { it[0] == "LINE" }.map { it.drop(1).map(String::toInt) }
        // A line whose start x equals its end x is vertical. The expected x values of 8, 198 and
        // 388 are 190 apart, so the three columns must fit the page.
        assertEquals(listOf(8, 198, 388), lines.filter { it[1] == it[3] }.map { it[1] })
    }

    @Test
    fun printSampleAfterAReceiptPrintsTheTestSlipAtTheTopOfItsPage() {
        call("connectToBluetoothDevice", "{deviceAddress:'$printer'}")
        call("printSales", sales())
        assertAnswer(printed, call("printSample", "{deviceAddress:'$printer', pageWidth:80}"))
        // The stub's pageSetup clears the page, so only the sample's two entries remain after the
        // earlier receipt.
        assertEquals(listOf("PAGE 602 99", "TEXT 130 0 4 【打印测试单】"), printedPage())
    }

    @Test
    fun aPageDrawnFromJavaScriptIsPrinted() {
        // Printing before a connection is expected to answer notConnected.
        assertAnswer(notConnected, call("print", "{horizontal:0, skip:0}"))
        call("connectToBluetoothDevice", "{deviceAddress:'$printer'}")
        call("pageSetup", "{pageWidth:576, pageHeight:400}")
        call("drawLine", "{lineWidth:2, start_x:0, start_y:10, end_x:576, end_y:10, fullline:true}")
        call("drawBox", "{lineWidth:2, top_left_x:0, top_left_y:20, bottom_right_x:576, bottom_right_y:380}")
        call("drawText", "{start_x:20, start_y:30, text:'Hi', fontsize:3, rotate:0, bold:1, reverse:false, underline:false}")
        call("drawTextInBox", "{start_x:20, start_y:80, width:300, height:60, text:'A-17', fontSize:2, rotate:0, bold:0, underline:true, reverse:false}")
        call("drawBarcode", "{start_x:20, start_y:150, text:'2026', barcodeType:1, rotate:false, barWidth:2, barHeight:60}")
        call("drawQrcode", "{start_x:360, start_y:150, text:'r/2026', rotate:0, ver:4, lel:1}")
        assertAnswer("{result:true}", call("print", "{horizontal:0, skip:0}"))
        // Each draw call adds one entry in call order. Fields follow the stub's formats, for
        // example "BARCODE x y type barWidth barHeight text".
        assertEquals(listOf("PAGE 576 400", "LINE 2 0 10 576 10", "BOX 2 0 20 576 380", "TEXT 20 30 3 Hi",
            "TEXTBOX 20 80 300 60 2 A-17", "BARCODE 20 150 1 2 60 2026", "QRCODE 360 150 4 1 r/2026"), printedPage())
    }

    @Test
    fun printerStatusTellsTheConnectedPrinterAndDestroyDisconnectsIt() {
        assertAnswer(notConnected, call("printerStatus"))
        call("connectToBluetoothDevice", "{deviceAddress:'$printer'}")
        assertAnswer("{status:'connected'}", call("printerStatus"))
        // After destroy, no receiver may stay registered, and the printer must report that it is
        // disconnected.
        module.destroy()
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).registeredReceivers.isEmpty())
        assertAnswer("{status:'disconnected'}", call("printerStatus"))
    }
}
