/*
 * Stand-in for UniSDK's order record (com.netease.ntunisdk.base.OrderInfo). The unifix channel
 * takes no payments, so it reads none of its fields.
 */
package com.netease.ntunisdk.base;

public class OrderInfo {
}
