// Stand-in for the Zicox zpSDK printer driver and its Bluetooth printer, a device that is not served.
// It reaches only paired printers and announces the link as Android would; it keeps the page that the module
// draws, a line for each draw call, and prints it to Android's log under the tag "zpSDK".
package zpSDK.zpSDK

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.content.Context
import android.content.Intent
import android.util.Log

class zpBluetoothPrinter(private val context: Context) {
    @Volatile private var device: BluetoothDevice? = null
    private val page = mutableListOf<String>()

    fun connect(address: String): Boolean {
        device = BluetoothAdapter.getDefaultAdapter()?.bondedDevices?.firstOrNull { it.address == address }
        device?.let { announce(BluetoothDevice.ACTION_ACL_CONNECTED, it) }
        return device != null
    }

    fun disconnect() {
        device?.let { announce(BluetoothDevice.ACTION_ACL_DISCONNECTED, it) }
        device = null
    }

    private fun announce(action: String, device: BluetoothDevice) {
        context.sendBroadcast(Intent(action).putExtra(BluetoothDevice.EXTRA_DEVICE, device))
    }

    fun pageSetup(width: Int, height: Int) {
        page.clear()
        page.add("PAGE $width $height")
    }

    /**
     * This stub drops rotate, bold, reverse and underline, which the Zicox driver renders.
     */
    fun drawText(x: Int, y: Int, text: String, fontSize: Int, rotate: Int, bold: Int, reverse: Boolean, underline: Boolean) {
        page.add("TEXT $x $y $fontSize $text")
    }

    fun drawText(x: Int, y: Int, width: Int, height: Int, text: String, fontSize: Int, rotate: Int, bold: Int,
                 underline: Boolean, reverse: Boolean) {
        page.add("TEXTBOX $x $y $width $height $fontSize $text")
    }

    fun drawLine(lineWidth: Int, startX: Int, startY: Int, endX: Int, endY: Int, fullLine: Boolean) {
        page.add("LINE $lineWidth $startX $startY $endX $endY")
    }

    fun drawBox(lineWidth: Int, topLeftX: Int, topLeftY: Int, bottomRightX: Int, bottomRightY: Int) {
        page.add("BOX $lineWidth $topLeftX $topLeftY $bottomRightX $bottomRightY")
    }

    fun drawBarCode(x: Int, y: Int, text: String, type: Int, rotate: Boolean, barWidth: Int, barHeight: Int) {
        page.add("BARCODE $x $y $type $barWidth $barHeight $text")
    }

    fun drawQrCode(x: Int, y: Int, text: String, rotate: Int, ver: Int, lel: Int) {
        page.add("QRCODE $x $y $ver $lel $text")
    }

    fun printerStatus(): String = if (device != null) "connected" else "disconnected"

    fun print(horizontal: Int, skip: Int): Boolean {
        if (device == null) return false
        Log.i("zpSDK", page.joinToString("\n"))
        return true
    }
}
