package com.ixtebex.english4pics1word;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.ViewTarget;

import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.HashMap;
import java.util.Map;

/**
 * Robolectric runs this instead of App (Test + the application's name). The sandbox keeps static
 * fields between tests, so each test starts as a new process would: Glide torn down and GameState
 * back to its first values.
 */
public class TestApp extends App {
    private static final Map<Field, Object> FIRST = new HashMap<>();

    @Override
    public void onCreate() {
        Glide.tearDown();
        ReflectionHelpers.setStaticField(ViewTarget.class, "isTagUsedAtLeastOnce", false);
        freshProcess();
        super.onCreate();
    }

    /** Puts GameState's static fields back to the values the class started with. */
    static void freshProcess() {
        try {
            for (Field f : GameState.class.getDeclaredFields()) {
                if (!Modifier.isStatic(f.getModifiers()) || Modifier.isFinal(f.getModifiers())) continue;
                f.setAccessible(true);
                if (!FIRST.containsKey(f)) FIRST.put(f, f.get(null));
                else f.set(null, FIRST.get(f));
            }
        } catch (IllegalAccessException e) {
            throw new AssertionError(e);
        }
    }
}
