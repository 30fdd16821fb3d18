package com.quabeto.bluetoothprint

import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.os.Looper
import com.alibaba.fastjson.JSONObject
import com.taobao.weex.WXSDKInstance
import com.taobao.weex.annotation.JSMethod
import com.taobao.weex.bridge.JSCallback
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import java.io.File

/**
 * Plays the uni-app (Weex) host, under Robolectric: a phone with an Activity and paired printers, a page whose
 * JavaScript calls the module's methods by name. Run: mvn -q test -Dtest=WeexHostExample -Dcalls=example/calls.json
 */
@RunWith(RobolectricTestRunner::class)
class WeexHostExample {
    @Test
    fun run() {
        // Sends the printer stub's logged pages to the console.
        ShadowLog.stream = System.out
        // Expects {"paired": [{address, name}], "calls": [{method, options}]}. If -Dcalls is
        // unset, getProperty gives null and File throws.
        val file = JSONObject.parseObject(File(System.getProperty("calls")).readText())
        val paired = file.getJSONArray("paired").map { it as JSONObject }
        val module = host(paired.associate { it.getString("address") to it.getString("name") })
        for (call in file.getJSONArray("calls").map { it as JSONObject }) {
            val method = call.getString("method")
            call(module, method, call.getJSONObject("options")) { println("$method -> $it") }
        }
        module.destroy()
        // Lets the disconnect broadcast from destroy() be delivered before the test ends.
        runUiThread()
    }

    companion object {
        /** The phone (an Activity, Bluetooth on, these printers paired by address) and the module on its page. */
        fun host(paired: Map<String, String>): BluetoothPrintWXModule {
            val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
            val adapter = BluetoothAdapter.getDefaultAdapter()
            // Every host starts with Bluetooth on; tests switch it off afterwards.
            shadowOf(adapter).setEnabled(true)
            shadowOf(adapter).setBondedDevices(paired.map { (address, name) ->
                adapter.getRemoteDevice(address).also { shadowOf(it).setName(name) }
            }.toSet())
            return BluetoothPrintWXModule().apply { mWXSDKInstance = WXSDKInstance(activity) }
        }

        /** Calls the module's @JSMethod [method] as the host does, then lets the UI thread run a moment. */
        fun call(module: BluetoothPrintWXModule, method: String, options: JSONObject?, callback: (Any?) -> Unit) {
            // single() throws unless exactly one @JSMethod has this name, so overloads cannot be
            // called.
            val jsMethod = module.javaClass.methods.single { it.name == method && it.isAnnotationPresent(JSMethod::class.java) }
            val jsCallback = object : JSCallback {
                override fun invoke(data: Any?) = callback(data)
            }
            // Each JSCallback parameter gets the callback and every other parameter gets options.
            // Methods may therefore take at most one options object.
            val args = jsMethod.parameterTypes.map { if (it == JSCallback::class.java) jsCallback else options }
            jsMethod.invoke(module, *args.toTypedArray())
            runUiThread()
        }

        /**
         * Sleeping between idles lets work that other threads post to the main looper within about
         * 200 ms run as well.
         */
        fun runUiThread() = repeat(20) {
            Thread.sleep(10)
            shadowOf(Looper.getMainLooper()).idle()
        }
    }
}
