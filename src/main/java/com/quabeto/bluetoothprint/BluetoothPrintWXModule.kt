/*
 * Exposes a Bluetooth label printer to Weex JavaScript: it lists bonded devices, connects and
 * disconnects through a zpBluetoothPrinter, forwards raw drawing commands, and lays out whole
 * receipts from a Sales object. Connecting runs on a worker thread and reports back through
 * mHandler. ACL connect and disconnect broadcasts answer the JS callbacks held in
 * mDeviceConnectCallback and mDeviceDisconnectCallback. Receipt layout moves a shared vertical
 * cursor mY down a page whose width is set first in mPageWidth. calculateHeight runs once to
 * measure the height, the page is set up, and then it runs again to draw. Replies built by
 * positiveResp or negativeResp carry code 200 or 500 with msg and data.
 */
package com.quabeto.bluetoothprint

import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothDevice.ACTION_ACL_CONNECTED
import android.bluetooth.BluetoothDevice.ACTION_ACL_DISCONNECTED
import android.bluetooth.BluetoothDevice.ACTION_ACL_DISCONNECT_REQUESTED
import android.bluetooth.BluetoothDevice.ACTION_FOUND
import android.bluetooth.BluetoothDevice.EXTRA_DEVICE
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Handler
import android.os.Parcelable
import android.util.Log
import android.widget.Toast

import com.alibaba.fastjson.JSONArray
import com.alibaba.fastjson.JSONObject
import com.example.demo_ad_sdk.entity.Sales
import com.taobao.weex.WXSDKEngine
import com.taobao.weex.annotation.JSMethod
import com.taobao.weex.bridge.JSCallback

import kotlin.concurrent.thread
import kotlin.math.ceil
import kotlin.math.floor
import kotlin.math.max

import zpSDK.zpSDK.zpBluetoothPrinter

/**
 * Weex module whose lifetime ends in destroy, which releases the printer connection and the
 * broadcast receiver. Every JS method here is marked to run on the UI thread; the connect worker
 * thread also writes mZpSDK.
 */
class BluetoothPrintWXModule : WXSDKEngine.DestroyableModule() {

    /**
     * Guards registerReceiver and unregisterReceiver so the receiver is registered at most once
     * and is only unregistered while registered. Context throws when asked to unregister a
     * receiver it does not hold.
     */
    private var isBroadcastRegistered = false

    /**
     * JSON keys shared by replies and by the options of connectToBluetoothDevice, which reads the
     * address under deviceAddress.
     */
    private val deviceName = "deviceName"
    private val deviceAddress = "deviceAddress"
    private val deviceConnected = "deviceConnected"

    /**
     * Pending JS callbacks that mReceiver answers. A connect request is answered by the next ACL
     * connected broadcast, and a disconnect request by the next ACL disconnected broadcast. Each
     * is then cleared, so later broadcasts are ignored until a new request arrives.
     */
    private var mDeviceConnectCallback: JSCallback? = null
    private var mDeviceDisconnectCallback: JSCallback? = null

    /**
     * Printer connection. It stays null until a connect attempt, and the connect thread resets it
     * to null when connect fails. The JS draw methods treat null as not connected.
     */
    internal var mZpSDK: zpBluetoothPrinter? = null
    /**
     * A Handler built with no arguments binds to the Looper of the thread that constructs the
     * module. Connect results are posted through it, so BluetoothConnectCallback runs there and
     * not on the worker thread.
     */
    internal val mHandler = Handler()

    /**
     * Receives the actions added in registerBluetoothBroadcast. ACTION_ACL_DISCONNECT_REQUESTED
     * matches no branch below and has no effect.
     */
    private val mReceiver = object: BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // The cast to BluetoothDevice throws if the intent carries no EXTRA_DEVICE.
            val device = intent.getParcelableExtra<Parcelable>(EXTRA_DEVICE) as BluetoothDevice
            when (intent.action) {
                // Discovery results are only logged.
                ACTION_FOUND -> {
                    Log.d("quabeto", "${device.name}:Found")
                }

                ACTION_ACL_CONNECTED -> {
                    // Replies only to a connect request that is still pending, wrapping the device
                    // address and deviceConnected=true in the 200 envelope.
                    if (mDeviceConnectCallback != null) {
                        try {
                            Log.d("quabeto", "${device.name}:Connected")
                            val obj = JSONObject()
                            obj[deviceAddress] = device.address
                            obj.put(deviceConnected, true)
                            mDeviceConnectCallback!!.invoke(positiveResp(obj))
                            mDeviceConnectCallback = null
                        } catch (e: Exception) {
                            mDeviceConnectCallback!!.invoke(negativeResp(e.message ?: "Unknown Error!"))
                        }
                    }
                }

                ACTION_ACL_DISCONNECTED -> {
                    // Answering a disconnect also stops listening, because the receiver is
                    // unregistered. Later ACL events are missed until realConnectBluetoothDevice
                    // registers it again, which it does before every connect.
                    if (mDeviceDisconnectCallback != null) {
                        try {
                            Log.d("quabeto", "${device.name}:Disconnected")
                            val obj = JSONObject()
                            obj[deviceAddress] = device.address
                            obj.put(deviceConnected, false)
                            mDeviceDisconnectCallback!!.invoke(positiveResp(obj))
                            mDeviceDisconnectCallback = null

                            unregisterBluetoothBroadcast()
                        } catch (e: Exception) {
                            mDeviceDisconnectCallback!!.invoke(negativeResp(e.message ?: "Unknown Error!"))
                        }
                    }
                }
            }
        }
    }

    /**
     * Echoes options.msg back without the 200/500 envelope. The cast throws when msg is missing or
     * is not a string, and nothing here catches it.
     */
    @JSMethod(uiThread = true)
    fun testMethod(options: JSONObject, jsCallback: JSCallback) {
        val message = options["msg"] as String
        val result = JSONObject()
        result["msg"] = message
        jsCallback.invoke(result);
    }

    /**
     * Success envelope: empty msg, code 200 and the caller's data.
     */
    private fun positiveResp(data: JSONObject): JSONObject {
        val response = JSONObject()
        response["msg"] = ""
        response["code"] = 200
        response["data"] = data
        return response
    }

    /**
     * Failure envelope: code 500, the message, and an empty data object, so data is present in
     * both shapes.
     */
    private fun negativeResp(msg: String): JSONObject {
        val response = JSONObject()
        response["msg"] = msg
        response["code"] = 500
        response["data"] = JSONObject()
        return response
    }

    /**
     * Replies with the bonded devices as data.list, each entry holding deviceName, deviceAddress
     * and deviceConnected. deviceConnected is always false because no connection state is checked.
     * With no adapter it shows a toast and replies 500.
     */
    @JSMethod(uiThread = true)
    fun listBondedBluetoothDevices(jsCallback: JSCallback) {
        try {
            val bluetoothAdapter: BluetoothAdapter? = BluetoothAdapter.getDefaultAdapter()
            if (bluetoothAdapter == null) {
                Toast.makeText(mWXSDKInstance.context, "没有找到蓝牙适配器", Toast.LENGTH_LONG).show()
                jsCallback.invoke(negativeResp("No available bonded bluetooth devices!"))
                return
            }

            // When Bluetooth is off, asks the host Activity to prompt the user with request code
            // 2. The list is read at once without waiting for the answer. If the Weex context is
            // not an Activity the cast throws and the catch replies 500.
            if (!bluetoothAdapter.isEnabled) {
                val enableBtIntent = Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE)
                val activity = mWXSDKInstance.context as Activity
                activity.startActivityForResult(enableBtIntent, 2)
            }

            val pairedDevices = bluetoothAdapter.bondedDevices
            val dataArray = JSONArray()
            val result = JSONObject()

            if (pairedDevices.size >= 0) {
                pairedDevices.forEach { device ->
                    val deviceObj = JSONObject()
                    deviceObj[deviceName] = device.name
                    deviceObj[deviceAddress] = device.address
                    deviceObj[deviceConnected] = false
                    dataArray.add(deviceObj)
                }
                result["list"] = dataArray
            }

            jsCallback.invoke(positiveResp(result))
        } catch (e: Exception) {
            jsCallback.invoke(negativeResp(e.message ?: "Unknown Error"))
        }
    }

    /**
     * Stores jsCallback as the pending connect callback before connecting. Success is reported by
     * the ACL connected broadcast, while failure is reported directly by onConnected(false). The
     * address must be a string in options, or the cast throws and the catch replies 500.
     */
    @JSMethod(uiThread = true)
    fun connectToBluetoothDevice(options: JSONObject, jsCallback: JSCallback) {
        try {
            mDeviceConnectCallback = jsCallback
            val addr = options[deviceAddress] as String
            realConnectBluetoothDevice(addr, object: BluetoothConnectCallback {
                override fun onConnected(isConnected: Boolean) {
                    if (!isConnected) {
                        jsCallback.invoke(negativeResp("Can not connect to this device!"))
                    }
                }
            })
        } catch (e: Exception) {
            jsCallback.invoke(negativeResp(e.message ?: "Unknown Error!"))
        }
    }

    /**
     * Drops any current connection, reuses or creates the printer object, and registers the
     * receiver before connecting so the ACL connected event can reach it. The connect itself runs
     * on a new thread. The callback always runs later on mHandler's thread, never within this
     * call.
     */
    private fun realConnectBluetoothDevice(addr: String, callback: BluetoothConnectCallback) {
        // Disconnection previous connection.
        realDisconnectBluetoothDevice()

        if (mZpSDK == null) {
            mZpSDK = zpBluetoothPrinter(mWXSDKInstance.context)
        }

        registerBluetoothBroadcast()
        // Connect off the UI thread and report the result back on the handler's thread.
        thread(start = true) {
            // A null mZpSDK at this point counts as a failed connection.
            val isConnected = mZpSDK?.connect(addr) ?: false
            if (!isConnected) {
                // Failure discards the printer object. The next connect then builds a new one, and
                // the JS draw methods return early until it does.
                mZpSDK = null
            }
            mHandler.post { callback.onConnected(isConnected) }
        }
    }

    @JSMethod(uiThread = true)
    fun disconnectToBluetoothDevice(jsCallback: JSCallback) {
        try {
            if (mZpSDK == null) {
                jsCallback.invoke(negativeResp("Not connected to a device!"))
                return
            }
            mDeviceDisconnectCallback = jsCallback
            realDisconnectBluetoothDevice()
        } catch (e: Exception) {
            jsCallback.invoke(negativeResp(e.message ?: "Unknown Error!"))
        }
    }

    /**
     * Disconnects but leaves mZpSDK set. realConnectBluetoothDevice calls this first so every new
     * connect starts from a disconnected printer.
     */
    private fun realDisconnectBluetoothDevice() {
        if (mZpSDK != null) {
            mZpSDK?.disconnect()
        }
    }

    /**
     * Listens on the Weex context for ACL connected, disconnect-requested and disconnected
     * broadcasts.
     */
    private fun registerBluetoothBroadcast() {
        if (!isBroadcastRegistered) {
            val intentFilter = IntentFilter()
            intentFilter.addAction(ACTION_ACL_CONNECTED)
            intentFilter.addAction(ACTION_ACL_DISCONNECT_REQUESTED)
            intentFilter.addAction(ACTION_ACL_DISCONNECTED)
            mWXSDKInstance.context.registerReceiver(mReceiver, intentFilter)
            isBroadcastRegistered = true
        }
    }

    /**
     * Called after a disconnect reply and from destroy; the flag makes repeated calls do nothing.
     */
    internal fun unregisterBluetoothBroadcast() {
        if (isBroadcastRegistered) {
            mWXSDKInstance.context.unregisterReceiver(mReceiver);
            isBroadcastRegistered = false
        }
    }

    @JSMethod(uiThread = true)
    fun printSales(options: JSONObject, jsCallback: JSCallback) {
        try {
            val addr = options.getString("deviceAddress")
            if (addr != null && addr.length > 0) {
                realConnectBluetoothDevice(addr, object: BluetoothConnectCallback {
                    override fun onConnected(isConnected: Boolean) {
                        if (!isConnected) {
                            jsCallback.invoke(negativeResp("Can not connect to this device!"))
                        } else {
                            realPrintSales(options, jsCallback)
                        }
                    }
                })
            } else {
                realPrintSales(options,jsCallback)
            }
        } catch (e: Exception) {
            jsCallback.invoke(negativeResp(e.message ?: "Unknown Error!"))
        }
    }

    /**
     * Expects options.data to bind to Sales and options.pageWidth in the unit scaled by 828/110.
     * The layout runs once to measure its height, which is scaled by 1260/1213 for pageSetup, and
     * then runs again to draw onto the page just set up. Replies with data.print_command_sent from
     * print(0,0), which is null when there is no printer object.
     */
    private fun realPrintSales(options: JSONObject, jsCallback: JSCallback) {
        val data: Sales
        val width: Int
        try {
            val dataJson = options.getJSONObject("data")
            width = options.getIntValue("pageWidth")
            // Round-trips the data through a JSON string to bind it onto Sales.
            data = JSONObject.parseObject(dataJson.toJSONString(), Sales::class.java)
        } catch (e: Exception) {
            jsCallback.invoke(negativeResp(e.message ?: "Unknown Error!"))
            return
        }

        // Page width in dots: pageWidth 110 gives 828, and 80 gives floor(602.18) = 602. It must
        // be set before calculateHeight, which centres text and spaces columns from it.
        mPageWidth = floor(828 * width / 110.0).toInt()
        val pageHeight: Int
        try {
            pageHeight = calculateHeight(data)
            Log.d("quabeto","height=$pageHeight")
        } catch (e: Exception) {
            jsCallback.invoke(negativeResp(e.message ?: "Unknown Error!"))
            return
        }

        // Example: a measured height of 500 becomes ceil(519.37) = 520, and 1213 becomes exactly
        // 1260.
        val printPageHeight = ceil(pageHeight * 1260 / 1213.0).toInt()
        try {
            Log.d("quabeto", "pageHeight=$printPageHeight")
            if (mZpSDK != null) {
                mZpSDK!!.pageSetup(mPageWidth, printPageHeight)
            }

            // Second pass that draws the same layout after pageSetup; its returned height is not
            // needed.
            calculateHeight(data)
            val result = JSONObject()
            result["print_command_sent"] = mZpSDK?.print(0,0)
            jsCallback.invoke(positiveResp(result))
        } catch (e: Exception) {
            jsCallback.invoke(negativeResp(e.message ?: "Unknown Error!"))
            return
        }
    }

    @JSMethod(uiThread = true)
    fun printSample(options: JSONObject, jsCallback: JSCallback) {
        try {
            val addr = options.getString("deviceAddress")
            if (addr != null && addr.length > 0) {
                realConnectBluetoothDevice(addr, object: BluetoothConnectCallback {
                    override fun onConnected(isConnected: Boolean) {
                        if (!isConnected) {
                            jsCallback.invoke(negativeResp("Can not connect to this device!"))
                        } else {
                            realPrintSample(options, jsCallback)
                        }
                    }
                })
            } else {
                realPrintSample(options,jsCallback)
            }
        } catch (e: Exception) {
            jsCallback.invoke(negativeResp(e.message ?: "Unknown Error!"))
        }
    }

    /**
     * Prints a one-line test page: a fixed heading at font 4, centred across mPageWidth.
     */
    private fun realPrintSample(options: JSONObject, jsCallback: JSCallback) {
        val width: Int
        try {
            width = options.getIntValue("pageWidth")
        } catch (e: Exception) {
            jsCallback.invoke(negativeResp(e.message ?: "Unknown Error!"))
            return
        }
        mPageWidth = floor(828 * width / 110.0).toInt()
        val pageHeight: Int
        try {
            // Height of one font-4 line is 48 + 24 = 72. Scaled, that is ceil(74.79) = 75, and
            // adding 24 gives a 99-dot page.
            val topHeight = mVerticalPadding + verticalAdjustment(4)
            pageHeight = ceil((topHeight) * 1260/1213.0).toInt() + 24
            if (mZpSDK != null) {
                mZpSDK!!.pageSetup(mPageWidth, pageHeight)
            }

            // Resets the cursor so the heading is drawn at the top of the page.
            mY = 0
            drawText("【打印测试单】", 4)

            val result = JSONObject()
            result["print_command_sent"] = mZpSDK?.print(0,0)
            jsCallback.invoke(positiveResp(result))
        } catch (e: Exception) {
            jsCallback.invoke(negativeResp(e.message ?: "Unknown Error!"))
            return
        }
    }

    /**
     * Lays out the receipt from top to bottom, drawing through mZpSDK when it exists and advancing
     * mY. It returns the final mY as the height. It resets mY first so both passes produce the
     * same result. The order is: digest and title centred, a rule, label/value pairs, top
     * attributes, an optional table, a rule, bottom rows each followed by a rule, then remarks.
     */
    private fun calculateHeight(data: Sales): Int {
        mY = 0
        drawTextMultiLine(data.digest, 3, mHorizontalPadding, mPageWidth - mHorizontalPadding, true)
        drawTextMultiLine(data.title, 4, mHorizontalPadding, mPageWidth - mHorizontalPadding, true)
        drawLineBelow(16,4)

        // pairs is a flat list of left and right texts, taken two at a time. With an odd count the
        // last text is not drawn; 5 entries give 2 rows.
        val pairLength = data.pairs.size / 2
        for (i in 0 until pairLength) {
            drawTextLeftAndRight(data.pairs[2 * i], data.pairs[2 * i + 1], 2)
        }
        for (top in data.topAttrs) {
            drawTextMultiLine(top, 2, mHorizontalPadding, mPageWidth - mHorizontalPadding, false)
        }

        // Keeps the header's y so the vertical dividers can be drawn down to the last row once
        // every row has moved mY.
        if (data.tableSign) {
            mY += 8
            val tableHeadY = mY
            drawLineBelow(8, 0)

            val tableColumnNumber = data.tableThs.size
            // Computes column widths, then start positions, then divider positions.
            // calculateLeftStartIndex may shrink maxLengthArr in place, so it must run before
            // calculateDividedLineIndex and the drawing, which read the same array.
            val maxLengthArr = maxLengths(data)
            val leftStartIndexArr = calculateLeftStartIndex(maxLengthArr)
            val dividedLeftStartIndexArr = calculateDividedLineIndex(maxLengthArr, leftStartIndexArr)

            // Divider list with the right content edge appended, used by drawTableItemCenter as
            // column end positions.
            val indexArr = dividedLeftStartIndexArr.toMutableList()
            indexArr.add(mPageWidth - mHorizontalPadding)
            val dividedLeftStartIndexArrWithRight = indexArr.toTypedArray()
            drawTextsInOneLineCenter(2, data.tableThs, leftStartIndexArr, maxLengthArr)
            drawLineBelow(16, 4)
            data.tableTrs.forEachIndexed { index, tableItem ->
                drawTableItemCenter(tableColumnNumber, tableItem, leftStartIndexArr, dividedLeftStartIndexArrWithRight, maxLengthArr)
                // A second row pulls the cursor up 20 dots to sit under the first and reads
                // itemTwo1..itemTwoN. Otherwise the cursor moves up 4 before the row's rule.
                val twoSign = tableItem.getBoolean("itemTwoSign")
                if (twoSign) {
                    val two = Array(tableColumnNumber) { i -> "" }
                    for (i in 1..tableColumnNumber) {
                        two[i-1] = tableItem.getString("itemTwo$i")
                    }
                    mY -= 20
                    drawTextsInOneLineCenter(2, two.toList(), leftStartIndexArr, maxLengthArr)
                } else {
                    mY -= 4
                }
                drawLineBelow(16, 4)
            }
            // Each vertical divider runs from 12 above the header line to 12 above the current
            // cursor. There is one at the left edge and one between each pair of columns; the
            // appended right edge is not in this array.
            for (dividedLeftStartIndex in dividedLeftStartIndexArr) {
                mZpSDK?.drawLine(2,dividedLeftStartIndex,tableHeadY-12,dividedLeftStartIndex, mY - 12,true)
            }
        }

        // Gap after the pairs, attributes or table before the closing rule.
        mY += 12
        drawLineBelow(16,4)

        for (bottom in data.bottomObjs) {
            drawTextLeftAndRight(bottom.leftTxt, bottom.rightTxt, 2)
            drawLineBelow(16,4)
        }

        for (remark in data.remarks) {
            drawTextMultiLine(remark, 2, mHorizontalPadding, mPageWidth - mHorizontalPadding, false)
        }

        // Total height in dots, before the 1260/1213 scaling in realPrintSales.
        return mY
    }

    /**
     * Layout state in printer dots. mY is the cursor that every draw helper reads and advances,
     * and each print path overwrites mPageWidth. The two paddings are a fixed side margin and a
     * fixed gap after each block.
     */
    private var mY = 0
    private var mPageWidth = 828
    private var mHorizontalPadding = 16
    private var mVerticalPadding = 48

    /**
     * Centres one line horizontally, then advances by the padding plus the font's vertical
     * adjustment, 48 + 24 = 72 at font 4.
     */
    private fun drawText(t: String, fontSize: Int) {
        val startX = Math.round(mPageWidth / 2.0 - stringSize(fontSize, t) / 2).toInt()
        mZpSDK?.drawText(startX, mY, t, fontSize, 0, 0, false, false)
        mY += mVerticalPadding + verticalAdjustment(fontSize)
    }

    /**
     * The left text starts at the padding and the right text ends at mPageWidth minus the padding;
     * neither is wrapped.
     */
    private fun drawTextLeftAndRight(t1: String, t2: String, fontSize: Int) {
        val rightStartX = Math.round(mPageWidth - mHorizontalPadding - stringSize(fontSize,t2)).toInt()
        mZpSDK?.drawText(mHorizontalPadding,mY,t1,fontSize,0,0,false,false)
        mZpSDK?.drawText(rightStartX,mY,t2,fontSize,0,0,false,false)
        mY += mVerticalPadding + verticalAdjustment(fontSize)
    }

    /**
     * Wraps t by weight units, not by measured width. A line holds width / font size * 2 units,
     * where ASCII counts 1, '1' counts 0.5 and any other character 2. With width 796 at font 3
     * that is about 48.9 units, so a line of wide characters breaks after the 25th (50 units).
     */
    private fun drawTextMultiLine(t: String, fontSize: Int, startX: Int, endX: Int, center: Boolean) {
        val width = (endX - startX).toDouble()
        val widthSize = width / singleFontSize(fontSize) * 2
        var rtn = ""
        var accuNum = 0.0
        var left = startX
        for (i in t.indices) {
            accuNum += if (t[i] <= '~') (if(t[i]=='1') .5 else 1.0) else 2.0
            rtn += t[i]
            // Full lines are drawn at the left start and move mY down one text line, ceil(font
            // size) + 12, which is 37 at font 2.
            if (accuNum >= widthSize) {
                mZpSDK?.drawText(left, mY, rtn, fontSize, 0, 0, false, false)
                mY += ceil(singleFontSize(fontSize)).toInt() + lineAdjustment(fontSize)
                rtn = ""
                accuNum = 0.0
            }
        }

        // When center is set, only the final partial line is centred.
        if (rtn.isNotEmpty()) {
            if (center) {
                left = Math.round((endX + startX) / 2.0 - stringSize(fontSize, rtn) / 2).toInt()
            }
            mZpSDK?.drawText(left, mY, rtn, fontSize, 0, 0, false, false)
        } else {
            // When the text ended exactly on a break, or was empty, the last line step is taken
            // back so the block ends with only the padding below. An empty string at font 2 nets
            // 48 - 37 = 11 dots.
            mY -= ceil(singleFontSize(fontSize)).toInt() + lineAdjustment(fontSize)
        }

        mY += mVerticalPadding + verticalAdjustment(fontSize)
    }

    /**
     * Draws a 2-dot full-width rule at mY + buffer - adjustment, from half a padding off each edge
     * (8 to 820 on an 828 page). It leaves mY at mY + buffer, so adjustment only raises the line.
     */
    private fun drawLineBelow(adjustment: Int, buffer: Int) {
        mY += buffer
        mY -= adjustment
        mZpSDK?.drawLine(2, mHorizontalPadding / 2, mY, mPageWidth - mHorizontalPadding / 2, mY, true)
        mY += adjustment
    }

    /**
     * Draws each text at its given x on one line, then advances once.
     */
    private fun drawTextsInOneLine(fontSize: Int, texts: List<String>, startIndex: Array<Int>) {
        for (i in texts.indices) {
            mZpSDK?.drawText(startIndex[i], mY, texts[i], fontSize, 0, 0, false, false)
        }
        mY += mVerticalPadding + verticalAdjustment(fontSize)
    }

    /**
     * Centres each text in its column at start + (column width - text width) / 2. The text width
     * always uses font-2 metrics; the calls here pass 2. Example: "AB" (24.4 wide) in a 100-dot
     * column starting at 16 goes to 16 + round(37.8) = 54.
     */
    private fun drawTextsInOneLineCenter(fontSize: Int, texts: List<String>, startIndices: Array<Int>, maxLengths: Array<Int>) {
        for (i in texts.indices) {
            val leftStartIndex = Math.round((maxLengths[i] - stringSize(2, texts[i])) / 2).toInt() + startIndices[i]
            mZpSDK?.drawText(leftStartIndex, mY, texts[i], fontSize, 0, 0, false, false)
        }
        mY += mVerticalPadding + verticalAdjustment(fontSize)
    }

    /**
     * Left-aligned row drawing: the first column is raised 10 dots and an optional itemSub goes
     * below at font 1. The row advances by the padding plus 1.5 times the font-2 adjustment, which
     * is 0.
     */
    private fun drawTableItem(columnsCount: Int, tableItem: JSONObject, startIndices: Array<Int>) {
        mY += Math.round(verticalAdjustment(2) * 1.5).toInt()
        for (i in 1..columnsCount) {
            val top = if (i == 1) 10 else 0
            mZpSDK?.drawText(startIndices[i - 1], mY - top, tableItem.getString("itemOne$i"), 2, 0, 0, false, false)
        }
        val subTxt = tableItem.getString("itemSub")
        if (!subTxt.isBlank()) {
            mY += 20
            mZpSDK?.drawText(startIndices[0], mY, subTxt, 1, 0, 0, false, false)
        }
        mY += mVerticalPadding + Math.round(verticalAdjustment(2) * 1.5).toInt()
    }

    /**
     * Draws one row's itemOne1..itemOneN centred in their columns. verticalAdjustment(2) is 0, so
     * the 1.5 factors add nothing and the row advances by 48.
     */
    private fun drawTableItemCenter(columnsCount: Int, tableItem: JSONObject, startIndices: Array<Int>,
                                    endIndices: Array<Int>, maxLengths: Array<Int>) {
        mY += Math.round(verticalAdjustment(2) * 1.5).toInt()
        val subVSpace = ceil(singleFontSize(2)).toInt()
        for (i in 1..columnsCount) {
            val text = tableItem.getString("itemOne$i")
            val w = maxLengths[i - 1]
            val leftTemp = startIndices[i - 1] + Math.round((w - stringSize(2, text)) / 2).toInt()
            mZpSDK?.drawText(leftTemp, mY, text, 2, 0, 0, false, false)
        }
        val subTxt = tableItem.getString("itemSub")
        // A non-blank itemSub moves down two font-2 lines (50 dots). It wraps at font 1 from 8
        // dots inside the first column's start to 8 dots before the next divider, or before the
        // right edge when there is one column. It then subtracts the 72 dots that
        // drawTextMultiLine added, leaving mY at the top of its last line.
        if (!subTxt.isBlank()) {
            mY += subVSpace * 2
            val subStartX = startIndices[0] + 8
            val subEndX = endIndices[1] - 8
            drawTextMultiLine(subTxt, 1, subStartX, subEndX, true)
            mY -= mVerticalPadding + verticalAdjustment(1)
        }
        mY += mVerticalPadding + Math.round(verticalAdjustment(2) * 1.5).toInt()
    }

    /**
     * Each column's width is the widest font-2 text among the header and every row's itemOne and
     * itemTwo, rounded to whole dots. Column 0 also counts itemSub at font 1. A missing itemTwo
     * counts as empty.
     */
    private fun maxLengths(data: Sales): Array<Int> {
        val maxLengths = Array(data.tableThs.size) {i -> 0}
        maxLengths[0] = mHorizontalPadding
        for (i in 0..data.tableThs.size-1) {
            var maxWidth = stringSize(2, data.tableThs[i])
            for (j in 0..data.tableTrs.size-1) {
                if (i == 0) {
                    val subWidth = stringSize(1, data.tableTrs[j].getString("itemSub"))
                    maxWidth = max(subWidth, maxWidth)
                }
                val itemOne = data.tableTrs[j].getString("itemOne${i+1}")
                val lengthOne = stringSize(2, itemOne)
                val itemTwo = data.tableTrs[j].getString("itemTwo${i+1}") ?: ""
                val lengthTwo = stringSize(2, itemTwo)
                maxWidth = max(maxWidth, max(lengthOne, lengthTwo))
            }
            maxLengths[i] = Math.round(maxWidth).toInt()
        }
        return maxLengths
    }

    /**
     * Divider x positions: the left edge sits at half a padding, and each later divider is the
     * midpoint of the gap between column j's end and column j+1's start. Start 16, width 100 and
     * next start 281 give round(198.5) = 199.
     */
    private fun calculateDividedLineIndex(maxLengths: Array<Int>, startIndex: Array<Int>): Array<Int> {
        val index = Array(maxLengths.size) { 0 }

        index[0] = mHorizontalPadding / 2
        for (j in 0..maxLengths.size-2) {
            index[j+1] = Math.round(((startIndex[j] + maxLengths[j] + startIndex[j + 1]) / 2.0)).toInt()
        }
        return index
    }

    /**
     * Packs columns left to right with one padding between them. It then moves or narrows them so
     * the last column ends at mPageWidth - 2 * padding.
     */
    private fun calculateLeftStartIndex(maxLengths: Array<Int>): Array<Int> {
        val index = Array(maxLengths.size) { 0 }

        index[0] = mHorizontalPadding
        for (j in 0..maxLengths.size-2) {
            index[j+1] = index[j] + maxLengths[j] + mHorizontalPadding
        }

        val widthDelta = mPageWidth - index[maxLengths.size-1] - maxLengths[maxLengths.size-1] - mHorizontalPadding * 2
        // Spare room is shared out: column j moves right by j * round(delta / (n - 1)). Widths
        // 100, 200, 150 on 828 dots start at 16, 132, 348. A delta of 298 gives 149 each, so the
        // starts become 16, 281, 646 and the last column ends at 796. With one column the loop
        // never runs.
        if (widthDelta >= 0) {
            val extraSpace = Math.round(widthDelta * 1.0 / (maxLengths.size-1)).toInt()
            for (j in 1..maxLengths.size-1) {
                index[j] = index[j] + j * extraSpace
            }
        } else {
            // Overflow shrinks every width in proportion to its share of the sum and shifts all
            // later columns left by the same amount. The new widths are written back into the
            // caller's array. Widths 300, 300, 200 overflow by 52; changes of 20, 20, 13 give
            // widths 280, 280, 187 and starts 16, 312, 608.
            val narrowDelta = - widthDelta
            val widthSum = maxLengths.sum()
            for (j in 0..maxLengths.size-1) {
                val change = Math.round((narrowDelta * maxLengths[j]) * 1.0 / widthSum).toInt()
                maxLengths[j] = maxLengths[j] - change
                for (k in maxLengths.size-1 downTo j+1) {
                    index[k] = index[k] - change
                }
            }
        }

        return index
    }

    /**
     * Weight of a string in half-width units: characters up to '~' count 1, except '1' at 0.5, and
     * every other character counts 2. "AB1" weighs 2.5.
     */
    private fun fontLength(s: String): Double {
        var length = 0.0
        for (char in s) {
            length += if (char <= '~') (if(char=='1') .5 else 1.0) else 2.0
        }
        return length
    }

    /**
     * Width in dots, where one unit is half the font size: "AB" at font 2 is 2 * 24.4 / 2 = 24.4.
     */
    private fun stringSize(f: Int, s: String): Double {
        return fontLength(s) * singleFontSize(f) / 2
    }

    /**
     * Extra gap between wrapped lines, the same 12 dots for every font.
     */
    private fun lineAdjustment(f: Int): Int {
        return 12
    }

    /**
     * Character size in dots for font sizes 1 to 4; any other size is treated as 40.
     */
    private fun singleFontSize(f: Int): Double {
        return when (f) {
            1 -> 16.3
            2 -> 24.4
            3 -> 32.533333
            4 -> 48.8
            else -> 40.0
        }
    }

    /**
     * Space added after a block, by font size: 0 for font 2, 12 for font 3 and 24 for every other
     * size.
     */
    private fun verticalAdjustment(f: Int): Int {
        return when (f) {
            1 -> 24
            2 -> 0
            3 -> 12
            4 -> 24
            5 -> 24
            else -> 24
        }
    }

    /**
     * Raw pass-through to the printer: there is no reply, and it returns silently when there is no
     * printer object. The drawing methods below follow the same pattern, reading each argument
     * from options under the key shown.
     */
    @JSMethod(uiThread = true)
    fun pageSetup(options: JSONObject) {
        if (this.mZpSDK == null) return

        mZpSDK?.let {
            val pageWidth = options.getInteger("pageWidth")
            val pageHeight = options.getInteger("pageHeight")
            it.pageSetup(pageWidth, pageHeight)
        }
    }

    @JSMethod(uiThread = true)
    fun drawLine(options: JSONObject) {
        if (this.mZpSDK == null) return

        mZpSDK?.let {
            val lineWidth = options.getInteger("lineWidth")
            val start_x = options.getInteger("start_x")
            val start_y = options.getInteger("start_y")
            val end_x = options.getInteger("end_x")
            val end_y = options.getInteger("end_y")
            val fullline = options.getBoolean("fullline")
            it.drawLine(lineWidth, start_x, start_y, end_x, end_y, fullline)
        }
    }

    @JSMethod(uiThread = true)
    fun drawBox(options: JSONObject) {
        if (this.mZpSDK == null) return

        mZpSDK?.let {
            val lineWidth = options.getInteger("lineWidth")
            val top_left_x = options.getInteger("top_left_x")
            val top_left_y = options.getInteger("top_left_y")
            val bottom_right_x = options.getInteger("bottom_right_x")
            val bottom_right_y = options.getInteger("bottom_right_y")
            it.drawBox(lineWidth, top_left_x, top_left_y, bottom_right_x, bottom_right_y)
        }
    }

    @JSMethod(uiThread = true)
    fun drawText(options: JSONObject) {
        if (this.mZpSDK == null) return

        mZpSDK?.let {
            val start_x = options.getInteger("start_x")
            val start_y = options.getInteger("start_y")
            val text = options.getString("text")
            val fontsize = options.getInteger("fontsize")
            val rotate = options.getInteger("rotate")
            val bold = options.getInteger("bold")
            val reverse = options.getBoolean("reverse")
            val underline = options.getBoolean("underline")
            it.drawText(start_x, start_y, text, fontsize, rotate, bold, reverse, underline)
        }
    }

    @JSMethod(uiThread = true)
    fun drawTextInBox(options: JSONObject) {
        if (this.mZpSDK == null) return

        mZpSDK?.let {
            val start_x = options.getInteger("start_x")
            val start_y = options.getInteger("start_y")
            val width = options.getInteger("width")
            val height = options.getInteger("height")
            val text = options.getString("text")
            val fontsize = options.getInteger("fontSize")
            val rotate = options.getInteger("rotate")
            val bold = options.getInteger("bold")
            val underline = options.getBoolean("underline")
            val reverse = options.getBoolean("reverse")
            it.drawText(start_x, start_y, width, height, text, fontsize, rotate, bold, underline, reverse)
        }
    }

    @JSMethod(uiThread = true)
    fun drawBarcode(options: JSONObject) {
        if (this.mZpSDK == null) return

        mZpSDK?.let {
            val start_x = options.getInteger("start_x")
            val start_y = options.getInteger("start_y")
            val text = options.getString("text")
            val barcodeType = options.getInteger("barcodeType")
            val rotate = options.getBoolean("rotate")
            val barWidth = options.getInteger("barWidth")
            val barHeight = options.getInteger("barHeight")
            it.drawBarCode(start_x, start_y, text, barcodeType, rotate, barWidth, barHeight)
        }
    }

    @JSMethod(uiThread = true)
    fun drawQrcode(options: JSONObject) {
        if (this.mZpSDK == null) return

        mZpSDK?.let {
            val start_x = options.getInteger("start_x")
            val start_y = options.getInteger("start_y")
            val text = options.getString("text")
            val rotate = options.getInteger("rotate")
            val ver = options.getInteger("ver")
            val lel = options.getInteger("lel")
            it.drawQrCode(start_x, start_y, text, rotate, ver, lel)
        }
    }

    @JSMethod(uiThread = true)
    fun printerStatus(jsCallback: JSCallback) {
        if (this.mZpSDK == null) {
            jsCallback.invoke(negativeResp("Not connected to a device!"))
            return
        }

        val result = JSONObject()
        mZpSDK?.let {
            val ps = it.printerStatus()
            result["status"] = ps
            jsCallback.invoke(result)
        }
    }

    @JSMethod(uiThread = true)
    fun print(options: JSONObject, jsCallback: JSCallback) {
        if (this.mZpSDK == null) {
            jsCallback.invoke(negativeResp("Not connected to a device!"))
            return
        }

        val result = JSONObject()
        mZpSDK?.let {
            val horizontal = options.getInteger("horizontal")
            val skip = options.getInteger("skip")
            val rtn = it.print(horizontal, skip)
            result["result"] = rtn
            jsCallback.invoke(result)
        }
    }

    /**
     * Releases the connection and the receiver when Weex destroys the module; unregistering is
     * skipped if the receiver is not registered.
     */
    override fun destroy() {
        if (this.mZpSDK != null) {
            mZpSDK?.disconnect()
        }
        unregisterBluetoothBroadcast()
    }

    /**
     * Result of a connect attempt, delivered on mHandler's thread.
     */
    interface BluetoothConnectCallback {
        fun onConnected(isConnected: Boolean)
    }
}
