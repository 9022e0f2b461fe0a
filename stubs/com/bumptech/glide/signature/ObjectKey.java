/* Stand-in for Glide's ObjectKey, which ships only as an AAR whose dependencies are not served here. */
package com.bumptech.glide.signature;

public class ObjectKey {

    private final Object key;

    public ObjectKey(Object key) {
        this.key = key;
    }
}
