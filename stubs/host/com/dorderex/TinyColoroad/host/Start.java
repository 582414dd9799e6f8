// The start: boots the app under Robolectric (GameApplication from the manifest, then AppActivity)
// with the game-server and Play-store stand-ins, then reads lines from standard input, each a bridge
// call with its arguments or a device action, and prints what happens. Run through stubs/start.
package com.dorderex.TinyColoroad.host;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    public static void main(String[] args) {
        System.exit(new org.junit.runner.JUnitCore().run(Start.class).wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        NativeGame.print = true;
        Host host = new Host();
        host.print = true;
        host.launch();
        System.out.println("ready");
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        String line;
        while ((line = in.readLine()) != null) {
            String[] words = line.trim().split("\\s+");
            if (words[0].isEmpty() || words[0].startsWith("#")) {
                continue;
            }
            System.out.println("> " + line.trim());
            String[] rest = Arrays.copyOfRange(words, 1, words.length);
            try {
                switch (words[0]) {
                    case "click":
                        if (rest.length > 1) {
                            host.click(rest[0], Integer.parseInt(rest[1]));
                        } else {
                            host.click(rest[0]);
                        }
                        break;
                    case "type":
                        host.type(rest[0], textAfter(line, 2));
                        break;
                    case "back":
                        host.back();
                        break;
                    case "screen":
                        host.screen(rest[0]);
                        break;
                    case "time":
                        host.passTime(Long.parseLong(rest[0]));
                        break;
                    case "home":
                        host.home();
                        break;
                    case "tap":
                        host.tapNotification();
                        break;
                    case "push":
                        host.push(rest[0], "-".equals(rest[1]) ? "" : rest[1], textAfter(line, 3));
                        break;
                    case "kill":
                        host.kill();
                        break;
                    case "install":
                        host.install(rest[0]);
                        break;
                    case "wait":
                        host.waitFor(rest.length > 0 ? Long.parseLong(rest[0]) : 0);
                        break;
                    case "network":
                        host.network(!"off".equals(rest[0]));
                        break;
                    case "locale":
                        host.locale(rest[0]);
                        break;
                    case "location":
                        host.location(Double.parseDouble(rest[0]), Double.parseDouble(rest[1]));
                        break;
                    case "shake":
                        host.shake();
                        break;
                    case "restart":
                        if (rest.length > 0 && "server".equals(rest[0])) {
                            GameServer.restart();
                        } else {
                            host.restart();
                        }
                        break;
                    default:
                        Object result = "sdk".equals(words[0]) ? host.sdk(rest[0], Arrays.copyOfRange(rest, 1, rest.length))
                                : host.call(words[0], rest);
                        if (result != null) {
                            System.out.println("=> " + result);
                        }
                }
            } catch (Exception e) {
                Throwable cause = e instanceof java.lang.reflect.InvocationTargetException ? e.getCause() : e;
                System.out.println("error " + cause);
            }
        }
    }

    /** The line's text after its first n words, or "" when there is none. */
    private static String textAfter(String line, int n) {
        String[] parts = line.trim().split("\\s+", n + 1);
        return parts.length > n ? parts[n] : "";
    }
}
