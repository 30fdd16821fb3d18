/*
 * Holds one table row as a heading string, a flag and five paired text cells.
 */
package com.example.demo_ad_sdk.entity

/**
 * All properties are var, so mutating a row changes its equals and hashCode.
 */
data class TableItem(var itemSub: String, var itemTwoSign: Boolean, var itemOne1: String, var itemTwo1: String, var itemOne2: String, var itemTwo2: String, var itemOne3: String, var itemTwo3: String, var itemOne4: String, var itemTwo4: String, var itemOne5: String, var itemTwo5: String)
