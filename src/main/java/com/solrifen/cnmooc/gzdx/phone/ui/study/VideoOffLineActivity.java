/*
 * Adds nothing to NewVideoOffLineActivity; it is a second class name with the same offline
 * playback.
 */
package com.solrifen.cnmooc.gzdx.phone.ui.study;

public class VideoOffLineActivity extends NewVideoOffLineActivity {
}
