/*
 * Stand-in for the device's billing store, which is not rebuilt here. It holds a small catalogue
 * and answers unpaid: a purchase is never paid and nothing is owned. Only test code sets paid.
 */
package com.valvimex.store

import android.app.Activity
import java.util.UUID

object BillingStore {
    class Product(val id: String, val title: String, val price: String)

    class Purchase(val productId: String, val accountId: String, val token: String)

    private val catalogue = listOf(
        Product("valvimex.premium", "Premium", "4,99 €"),
        Product("valvimex.coins.500", "500 pièces", "1,99 €"),
    )
    private val owned = mutableListOf<Purchase>()

    @Volatile var paid = false

    fun products(ids: Collection<String>): List<Product> = catalogue.filter { it.id in ids }

    /** Returns the purchase once paid, or null: the store answers unpaid. */
    @Synchronized fun purchase(activity: Activity, productId: String, accountId: String): Purchase? {
        require(catalogue.any { it.id == productId }) { "Unknown product $productId" }
        if (!paid) return null
        return Purchase(productId, accountId, UUID.randomUUID().toString()).also { owned += it }
    }

    @Synchronized fun purchases(): List<Purchase> = owned.toList()
}
