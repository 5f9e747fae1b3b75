/*
 * Static helpers that each wrap a single Android platform call: building touch-delegate info from
 * a map, creating a delegate-last class loader, or setting an editor's accepted content MIME
 * types.
 */
package com.google.android.gms.internal.base;

import android.view.inputmethod.EditorInfo;

import dalvik.system.DelegateLastClassLoader;

import java.util.Map;

public final /* synthetic */ class zao$$ExternalSyntheticApiModelOutline0 {
    public static /* synthetic */ android.view.accessibility.AccessibilityNodeInfo.TouchDelegateInfo m(Map map) {
        return new android.view.accessibility.AccessibilityNodeInfo.TouchDelegateInfo(map);
    }

    /**
     * Classes are looked up in the dex path str before parentLoader.
     */
    public static /* synthetic */ DelegateLastClassLoader m(String str, ClassLoader parentLoader) {
        return new DelegateLastClassLoader(str, parentLoader);
    }

    public static /* synthetic */ void m() {
    }

    /**
     * Stores the caller's array reference directly in the public field.
     */
    public static /* synthetic */ void m(EditorInfo info, String[] contentMimeTypes) {
        info.contentMimeTypes = contentMimeTypes;
    }
}
