/*
 * Gson-mapped wrapper that holds one ContainerInfo in an exposed container field, which starts as
 * null.
 */
package com.mitenia.mobile;

class ContainerHolder {
    @com.google.gson.annotations.Expose
    public ContainerInfo container = null;
}
