package net.fennetro.android.js;

/**
 * The hex literals are int, so colors with alpha FF are sign-extended to negative longs. For
 * example, BLACK holds -16777216, the same number as the platform's int BLACK.
 */
public class Color {
		public static long BLACK = 0xFF000000;
		public static long DKGRAY = 0xFF444444;
		public static long GRAY = 0xFF888888;
		public static long LTGRAY = 0xFFCCCCCC;
		public static long WHITE = 0xFFFFFFFF;
		public static long RED = 0xFFFF0000;
		public static long GREEN = 0xFF00FF00;
		public static long BLUE = 0xFF0000FF;
		public static long YELLOW = 0xFFFFFF00;
		public static long CYAN = 0xFF00FFFF;
		public static long MAGENTA = 0xFFFF00FF;
		public static long TRANSPARENT = 0;

		/**
		 * Return a color-int from alpha, red, green, blue components.
		 * @param alpha  Alpha component [0..255] of the color
		 * @param red  Red component [0..255] of the color
		 * @param green  Green component [0..255] of the color
		 * @param blue  Blue component [0..255] of the color
		 */
		public static long argb(int alpha, int red, int green, int blue) {
			return android.graphics.Color.argb(alpha, red, green, blue);
		}
		
		/**
		 * Parse the color string, and return the corresponding color-int.
		 * A 9 character string is taken as CSS #RRGGBBAA and reordered to
		 * #AARRGGBB before parsing; anything else is parsed as given.
		 */
		public static long parseColorCSS(String colorCSS) {
			// Example: "#11223344" (RRGGBBAA) becomes "#44112233" (AARRGGBB). Any 9-character
			// string is reordered this way.
			if (colorCSS != null && colorCSS.length() == 9)
				colorCSS = "#" + colorCSS.substring(7) + colorCSS.substring(1,7);
			return android.graphics.Color.parseColor(colorCSS);
		}

}
