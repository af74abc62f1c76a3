package com.valvimex.mobile

import android.app.Activity
import com.valvimex.store.BillingStore
import java.util.concurrent.Executors
import org.json.JSONArray
import org.json.JSONObject

/**
 * The app's glue to the billing store. Each call runs off the UI thread and answers its bridge id
 * through reply; owned purchases also reach the page under __purchase_update__, and the outcome of
 * work nobody waits for goes to __billing_background__, which reply drops.
 */
class StoreBilling(
    private val activity: Activity,
    private val reply: (String, JSONObject) -> Unit,
) {
    private val executor = Executors.newSingleThreadExecutor()

    private fun run(id: String, work: () -> JSONObject) {
        executor.execute {
            reply(id, runCatching(work).getOrElse { JSONObject().put("error", "La boutique est indisponible.") })
        }
    }

    private fun purchases() = JSONObject().put(
        "purchases",
        JSONArray(BillingStore.purchases().map { JSONObject().put("productId", it.productId).put("accountId", it.accountId).put("token", it.token) }),
    )

    fun products(id: String, skus: JSONArray) = run(id) {
        val products = BillingStore.products((0 until skus.length()).map { skus.getString(it) })
        JSONObject().put("products", JSONArray(products.map { JSONObject().put("id", it.id).put("title", it.title).put("price", it.price) }))
    }

    fun purchase(id: String, productId: String, accountId: String) = run(id) {
        val purchase = BillingStore.purchase(activity, productId, accountId)
            ?: return@run JSONObject().put("purchased", false)
        reply(PURCHASE_UPDATE, purchases())
        JSONObject().put("purchased", true).put("productId", purchase.productId).put("token", purchase.token)
    }

    fun restore(id: String) = run(id, ::purchases)

    fun sync() = run(BACKGROUND) {
        reply(PURCHASE_UPDATE, purchases())
        JSONObject()
    }

    fun close() {
        executor.shutdown()
    }

    companion object {
        private const val PURCHASE_UPDATE = "__purchase_update__"
        private const val BACKGROUND = "__billing_background__"
    }
}
