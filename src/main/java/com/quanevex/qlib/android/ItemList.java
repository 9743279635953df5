/*
 * An ArrayList under its own name, with no added behaviour.
 */
package com.quanevex.qlib.android;

import java.util.ArrayList;

public class ItemList<E> extends ArrayList<E> {}
