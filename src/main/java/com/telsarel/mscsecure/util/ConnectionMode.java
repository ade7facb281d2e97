/*
 * The kinds of connection the app can be in. ConnectionInfo starts with NONE.
 */
package com.telsarel.mscsecure.util;

public enum ConnectionMode
{
    LOCAL, REMOTE, NONE,
    CAMERA
}
