/*
 * Declares a public class with no fields, constructors or methods of its own.
 */
package com.quanevex.billing;

public class BillingFactory {
}
