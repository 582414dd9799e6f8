// Stand-in for the Umeng share log switch that the code names com.umeng.socialize.utils.f (the name as
// the code calls it): a static debug flag.
package com.umeng.socialize.utils;

public class f {

    /** Whether the share part logs its work. */
    public static boolean b;
}
