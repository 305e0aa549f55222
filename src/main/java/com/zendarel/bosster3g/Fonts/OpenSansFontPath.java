/*
 * Asset paths for the regular and bold Open Sans font files.
 */
package com.zendarel.bosster3g.Fonts;

public class OpenSansFontPath {

    public static String REGULAR = "fonts/OPENSANSREGULAR.TTF";
    public static String BOLD = "fonts/OPENSANSBOLD.TTF";

}
