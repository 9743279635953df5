/*
 * Holds query results; a second purchase with the same SKU replaces the first.
 */
package com.quanevex.billing.google.v3;

import java.util.HashMap;
import java.util.Map;

/**
 * Owned purchases found by a query, keyed by SKU.
 */
public class Inventory {
	public Map<String, Purchase> purchaseMap = new HashMap<String, Purchase>();
}
