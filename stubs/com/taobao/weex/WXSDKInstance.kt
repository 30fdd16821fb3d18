// Stand-in for the uni-app (Weex) host's page instance: only the page's Android context.
package com.taobao.weex

import android.content.Context

class WXSDKInstance(val context: Context)
