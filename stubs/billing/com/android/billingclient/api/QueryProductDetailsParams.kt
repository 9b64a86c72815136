// Stand-in for Google Play Billing (com.android.billingclient:billing, 5.x API), which needs the
// Play Store app and so can't be had here. Written from the calls in InApp1PurchaseFragment only.
package com.android.billingclient.api

class QueryProductDetailsParams private constructor(internal val productList: List<Product>) {

    class Product private constructor(internal val productId: String, internal val productType: String) {

        class Builder internal constructor() {
            private var productId: String? = null
            private var productType: String? = null

            fun setProductId(productId: String): Builder {
                this.productId = productId
                return this
            }

            fun setProductType(productType: String): Builder {
                this.productType = productType
                return this
            }

            fun build(): Product {
                return Product(
                    requireNotNull(productId) { "Product id must be provided." },
                    requireNotNull(productType) { "Product type must be provided." }
                )
            }
        }

        companion object {
            @JvmStatic
            fun newBuilder(): Builder = Builder()
        }
    }

    class Builder internal constructor() {
        private var productList: List<Product> = emptyList()

        fun setProductList(productList: List<Product>): Builder {
            this.productList = ArrayList(productList)
            return this
        }

        fun build(): QueryProductDetailsParams {
            require(productList.isNotEmpty()) { "Product list must be set to a non empty list." }
            return QueryProductDetailsParams(productList)
        }
    }

    companion object {
        @JvmStatic
        fun newBuilder(): Builder = Builder()
    }
}
