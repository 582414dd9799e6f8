// Stand-in for the analytics switch of the Umeng SDK that the code names com.umeng.a.a.a_2 (a name as
// the code calls it): a static debug flag.
package com.umeng.a.a;

public class a_2 {

    /** Whether the analytics part logs its work. */
    public static boolean a;
}
