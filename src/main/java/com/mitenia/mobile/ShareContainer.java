/*
 * Gson wrapper whose share field stripContainer unwraps into plain Share JSON.
 */
package com.mitenia.mobile;

class ShareContainer {
    @com.google.gson.annotations.Expose
    Share share;
}
