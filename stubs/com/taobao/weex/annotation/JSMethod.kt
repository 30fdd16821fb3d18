// Stand-in for the uni-app (Weex) host's annotation: the host finds a module's JavaScript methods by it at run time.
package com.taobao.weex.annotation

@Retention(AnnotationRetention.RUNTIME)
@Target(AnnotationTarget.FUNCTION)
annotation class JSMethod(val uiThread: Boolean = true)
