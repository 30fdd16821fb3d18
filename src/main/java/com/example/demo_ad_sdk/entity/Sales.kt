/*
 * Mutable data record grouping strings, string lists, Bottom entries, a table flag, header strings
 * and fastjson JSONObject rows.
 */
package com.example.demo_ad_sdk.entity

import com.alibaba.fastjson.JSONObject

data class Sales(
    var digest: String,

    var title: String,

    var pairs: List<String>,

    var topAttrs: List<String>,

    var bottomObjs: List<Bottom>,

    var remarks: List<String>,

    //是否是表格
    var tableSign: Boolean,

    //表头
    var tableThs: List<String>,

    //表体
    var tableTrs: List<JSONObject>
)
