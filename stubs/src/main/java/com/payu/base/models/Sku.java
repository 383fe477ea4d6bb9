// Stand-in for the base SDK's Sku (outside package, not available here); written from the library's calls.
package com.payu.base.models;

import java.io.Serializable;

/** The item a SKU offer is for. */
public class Sku implements Serializable {
    private String skuId;
    private String skuName;
    private Double skuAmount;
    private Double quantity;

    public Sku() {
    }

    public String getSkuId() { return skuId; }
    public void setSkuId(String skuId) { this.skuId = skuId; }

    public String getSkuName() { return skuName; }
    public void setSkuName(String skuName) { this.skuName = skuName; }

    public Double getSkuAmount() { return skuAmount; }
    public void setSkuAmount(Double skuAmount) { this.skuAmount = skuAmount; }

    public Double getQuantity() { return quantity; }
    public void setQuantity(Double quantity) { this.quantity = quantity; }
}
