/*
 * Gson-mapped wrapper that holds one ShareInfo in an exposed shareInfo field, which starts as
 * null.
 */
package com.mitenia.mobile;

class ShareHolder {
    @com.google.gson.annotations.Expose
    public ShareInfo shareInfo = null;
}
