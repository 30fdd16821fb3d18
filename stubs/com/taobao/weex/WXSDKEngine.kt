// Stand-in for the uni-app (Weex) host's WXSDKEngine, which no registry serves: only the module base class
// that BluetoothPrintWXModule extends. The host sets mWXSDKInstance and calls destroy() when the page goes.
package com.taobao.weex

class WXSDKEngine {
    abstract class DestroyableModule {
        /**
         * Read before it is set, this throws; in Weex it is a plain field that reads null.
         */
        lateinit var mWXSDKInstance: WXSDKInstance

        abstract fun destroy()
    }
}
