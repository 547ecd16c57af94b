package com.telmezo.ams.ui.xlarge;

import com.telmezo.ams.ui.VideoDetails;

/**
 * Tablet details screen. Given a floating (dialog) theme, VideoDetails sizes the window to 2/3
 * of the screen width and 5/6 of its height and uses the light look.
 */
public class VideoDetailsDialog extends VideoDetails {
}
