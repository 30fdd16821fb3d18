/*
 * Data class holding two mutable strings, with generated equality, copy and toString.
 */
package com.example.demo_ad_sdk.entity

data class Bottom(
    var leftTxt: String, var rightTxt: String
)
