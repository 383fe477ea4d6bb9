// Stand-in for the base SDK's PayUBillingCycle (outside package, not available here); written from the library's calls.
package com.payu.base.models;

public enum PayUBillingCycle {
    DAILY, WEEKLY, MONTHLY, YEARLY, ONCE, ADHOC
}
