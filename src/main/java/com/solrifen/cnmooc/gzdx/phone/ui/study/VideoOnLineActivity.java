/*
 * Adds nothing to NewVideoOnLineActivity; it is a second class name with the same online playback.
 */
package com.solrifen.cnmooc.gzdx.phone.ui.study;

public class VideoOnLineActivity extends NewVideoOnLineActivity {
}
