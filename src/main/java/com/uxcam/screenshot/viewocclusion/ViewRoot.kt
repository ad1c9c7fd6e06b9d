package com.uxcam.screenshot.viewocclusion

import android.view.View

/**
 * The root view of one window, under which registered views are looked up.
 */
class ViewRoot(val view: View)
