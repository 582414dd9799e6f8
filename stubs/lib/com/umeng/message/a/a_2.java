// Stand-in for the Umeng push message type that the code names com.umeng.message.a.a_2 (the name as
// the code calls it): a plain object, so that it maps to and from JSON.
package com.umeng.message.a;

import java.util.HashMap;
import java.util.Map;

public class a_2 {

    /** The message id. */
    public String h;

    /** The text shown for the message. */
    public String o;

    /** The custom key/value extras sent with the message. */
    public Map<String, String> B = new HashMap<String, String>();

    public a_2() {
    }
}
