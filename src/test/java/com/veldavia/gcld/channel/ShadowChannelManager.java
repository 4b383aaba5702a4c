/*
 * A Robolectric shadow that replaces ChannelManager's native message calls. Each call adds a
 * string to the static sent list; for example nativeAddInt("state", 1) adds "state=1". Tests
 * compare whole messages as lists, and SdkTestBase clears the list before each test.
 */
package com.veldavia.gcld.channel;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.List;

/** Records the messages that the app sends to the game's native side. */
@Implements(ChannelManager.class)
public class ShadowChannelManager {

    public static final List<String> sent = new ArrayList<String>();

    @Implementation
    protected static void nativeMessageBegin() {
        sent.add("begin");
    }

    @Implementation
    protected static void nativeAddInt(String key, int value) {
        sent.add(key + "=" + value);
    }

    @Implementation
    protected static void nativeAddString(String key, String value) {
        sent.add(key + "=" + value);
    }

    @Implementation
    protected static void nativeMessageEnd() {
        sent.add("end");
    }
}
