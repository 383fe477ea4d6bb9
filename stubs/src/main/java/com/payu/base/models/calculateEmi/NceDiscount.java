// Stand-in for the base SDK's NceDiscount (outside package, not available here); written from the library's calls.
package com.payu.base.models.calculateEmi;

import java.io.Serializable;

/** A no-cost-EMI or offer discount: instant, cashback and their total. */
public class NceDiscount implements Serializable {
    private Double instant;
    private Double cashback;
    private Double total;

    public NceDiscount() {
    }

    public Double getInstant() { return instant; }
    public void setInstant(Double instant) { this.instant = instant; }

    public Double getCashback() { return cashback; }
    public void setCashback(Double cashback) { this.cashback = cashback; }

    public Double getTotal() { return total; }
    public void setTotal(Double total) { this.total = total; }
}
