// Stand-in for the uni-app (Weex) host's callback into the page's JavaScript.
package com.taobao.weex.bridge

interface JSCallback {
    fun invoke(data: Any?)
}
