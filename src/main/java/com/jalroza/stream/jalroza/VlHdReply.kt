/*
 * Holds an HD reply's success flag, error text, charge flags, cost and balance.
 */
package com.jalroza.stream.jalroza

data class VlHdReply(val ok: Boolean, val error: String?, val charged: Boolean, val already: Boolean, val cost: Int, val balance: Int)
