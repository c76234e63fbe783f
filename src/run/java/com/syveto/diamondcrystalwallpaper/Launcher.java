/*
 * Reads a list of steps and turns each into a service start, a reflective call on the bound
 * AudioCacheService, or a file read or copy. After each step it calls Device.settle() and prints
 * the events that step added. step() dispatches on the first word. putExtra() and value() turn
 * text into intent extras and method arguments, and both can create autoplay PendingIntents
 * through the shared Device.
 */
package com.syveto.diamondcrystalwallpaper;

import android.app.PendingIntent;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The start: runs the steps given in the system property "steps" (a file, or steps separated by
 * ';') in one Robolectric run, with Device doing the device's part. A step is one of
 * <pre>
 *   start SERVICE ACTION [KEY=value | KEY:type=value]...   type: boolean, long, int, array, pending
 *   bind METHOD [ARG]...                                    calls AudioCacheService through its binder
 *   file NAME                                               prints a file of the app's storage
 *   push NAME PATH                                          copies a local file into the app's storage
 * </pre>
 * and prints the broadcasts, notifications and autoplay intents that each step gives.
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {
    private Device device;

    @Test
    public void run() throws Exception {
        // With no property, the empty string is not a file and splits into one empty line, which
        // is skipped, so nothing runs.
        String steps = System.getProperty("steps", "");
        List<String> lines = new File(steps).isFile()
                ? Files.readAllLines(new File(steps).toPath())
                : Arrays.asList(steps.split(";"));
        device = new Device();
        int printed = 0;
        for (String line : lines) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            System.out.println("> " + line);
            // Words are split on whitespace, so no value can contain a space.
            step(line.split("\\s+"));
            device.settle();
            // printed keeps its place between steps, so only the events added by this step are
            // printed.
            for (; printed < device.events.size(); printed++) {
                System.out.println("  " + device.events.get(printed));
            }
        }
    }

    private void step(String[] words) throws Exception {
        if ("start".equals(words[0])) {
            // words[1] is a class name relative to PACKAGE, such as AudioCacheService, and
            // words[2] is the full action.
            Intent intent = new Intent(words[2]).setClassName(device.app, Device.PACKAGE + words[1]);
            for (int i = 3; i < words.length; i++) {
                putExtra(intent, words[i]);
            }
            device.app.startService(intent);
        }
        else if ("bind".equals(words[0])) {
            // Every bind step binds to AudioCacheService; the same service instance is used across
            // steps until it stops itself.
            Object service = device.bind(AudioCacheService.class);
            List<String> args = Arrays.asList(words).subList(2, words.length);
            // The first public method with this name and argument count is called; overloads with
            // equal counts are not told apart.
            for (Method method : service.getClass().getMethods()) {
                if (method.getName().equals(words[1]) && method.getParameterCount() == args.size()) {
                    List<Object> values = new ArrayList<>();
                    for (int i = 0; i < args.size(); i++) {
                        values.add(value(method.getParameterTypes()[i], args.get(i)));
                    }
                    Object result = method.invoke(service, values.toArray());
                    System.out.println("  returned " + (result instanceof CacheItem ? describe((CacheItem) result) : result));
                    return;
                }
            }
            throw new IllegalArgumentException("no method " + words[1] + " with " + args.size() + " arguments");
        }
        else if ("file".equals(words[0])) {
            File file = device.app.getFileStreamPath(words[1]);
            System.out.println(file.exists()
                    ? new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8)
                    : "  no file " + words[1]);
        }
        else if ("push".equals(words[0])) {
            // Files.copy throws if the target already exists, so each name can be pushed only
            // once.
            Files.copy(new File(words[2]).toPath(), device.app.getFileStreamPath(words[1]).toPath());
        }
        else {
            throw new IllegalArgumentException("unknown step: " + words[0]);
        }
    }

    // KEY=value is a string; KEY:type=value another type
    private void putExtra(Intent intent, String word) {
        // Every extra word needs an '='. The type follows the first ':' of the key and the key is
        // used literally: ONLY_IF_CHANGED:boolean=true gives key ONLY_IF_CHANGED, type boolean,
        // value true.
        int equals = word.indexOf('=');
        String key = word.substring(0, equals);
        String value = word.substring(equals + 1);
        String type = key.contains(":") ? key.substring(key.indexOf(':') + 1) : "string";
        key = key.replaceAll(":.*", "");
        switch (type) {
            case "boolean": intent.putExtra(key, Boolean.parseBoolean(value)); break;
            case "long": intent.putExtra(key, Long.parseLong(value)); break;
            case "int": intent.putExtra(key, Integer.parseInt(value)); break;
            // The value names an array resource; the extra holds its resource id, or 0 if no such
            // resource exists.
            case "array": intent.putExtra(key, device.app.getResources().getIdentifier(value, "array", device.app.getPackageName())); break;
            // The extra is a new autoplay PendingIntent whose name is the value.
            case "pending": intent.putExtra(key, device.autoplayIntent(value)); break;
            // Any type not listed, including a misspelled one, is stored as a string.
            default: intent.putExtra(key, value);
        }
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private Object value(Class<?> type, String text) {
        if (type == boolean.class) {
            return Boolean.parseBoolean(text);
        }
        if (type == int.class) {
            return Integer.parseInt(text);
        }
        // Enum arguments must spell the constant exactly, such as DOWNLOADING for
        // CacheItem.Status.
        if (type.isEnum()) {
            return Enum.valueOf((Class<Enum>) type, text);
        }
        if (type == PendingIntent.class) {
            // The word null passes null; any other word creates an autoplay PendingIntent of that
            // name.
            return "null".equals(text) ? null : device.autoplayIntent(text);
        }
        // Other parameter types get the raw string, so invoke throws IllegalArgumentException
        // unless the parameter accepts a String.
        return text;
    }

    private static String describe(CacheItem item) {
        return "CacheItem uri=" + item.uri + " path=" + item.path + " cached=" + item.cached
                + " progress=" + item.progress + " status=" + item.status;
    }
}
