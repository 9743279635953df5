// Stands in for a build tool's runtime helper (shortened name) whose a(Throwable) prints the stack trace.
package com.google.a.a.a.a.a;

public final class a {
	public static void a(Throwable t) {
		t.printStackTrace();
	}
}
