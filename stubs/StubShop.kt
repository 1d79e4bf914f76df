// Stand-in for the real Sehat backend: the stock, shop, cart, orders and payments part of the stub API.
package com.solmetro.stub

internal fun Stub.installShop() {
}
