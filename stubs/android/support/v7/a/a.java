// Stands in for the support library's resource ids (shortened names): the alpha attribute and the
// ColorStateListItem styleable, with the ids this app's resources give them.
package android.support.v7.a;

public final class a {
	public static final class a_2 {
		public static final int alpha = com.k3.etchpad.R.attr.alpha;
	}

	public static final class j {
		public static final int[] ColorStateListItem = {
			android.R.attr.color, android.R.attr.alpha, a_2.alpha
		};
		public static final int ColorStateListItem_android_color = 0;
		public static final int ColorStateListItem_android_alpha = 1;
		public static final int ColorStateListItem_alpha = 2;
	}
}
