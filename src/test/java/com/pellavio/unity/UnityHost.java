package com.pellavio.unity;

import com.unity3d.player.UnityPlayer;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * The start example: plays the Unity engine's part. It starts the server stand-in, launches the
 * app with Robolectric, constructs UnityActivityDelegate as Unity does, then runs the calls file
 * given by -Dcalls (one call a line: MethodName [json array of arguments]; a byte[] argument is a
 * file path), printing each return value and every UnitySendMessage the app sends.
 * Run: mvn test -Dtest=UnityHost -Dcalls=FILE (the normal test run skips it).
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHost {
    @Test
    public void run() throws Exception {
        UnityGame.start();
        UnityPlayer.listener = (gameObject, method, message) ->
                System.out.println("  UnitySendMessage(" + gameObject + ", " + method + "): " + message);
        for (String line : Files.readAllLines(Paths.get(System.getProperty("calls")))) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            int space = line.indexOf(' ');
            String name = space < 0 ? line : line.substring(0, space);
            JSONArray args = new JSONArray(space < 0 ? "[]" : line.substring(space + 1));
            System.out.println("> " + line);
            Method method = find(name, args.length());
            Object[] values = new Object[args.length()];
            for (int i = 0; i < values.length; i++) {
                Class<?> type = method.getParameterTypes()[i];
                values[i] = type == byte[].class ? Files.readAllBytes(Paths.get(args.getString(i)))
                        : type == int.class ? args.getInt(i) : args.get(i).toString();
            }
            Object result = method.invoke(null, values);
            if (method.getReturnType() != void.class) {
                System.out.println("  returned: " + result);
            }
            UnityGame.awaitQuiet();
        }
    }

    private static Method find(String name, int argCount) {
        for (Method method : UnityActivityDelegate.class.getMethods()) {
            if (method.getName().equals(name) && method.getParameterCount() == argCount && Modifier.isStatic(method.getModifiers())) {
                return method;
            }
        }
        throw new IllegalArgumentException("UnityActivityDelegate has no static " + name + " with " + argCount + " arguments");
    }
}
