/*
 * Stateless helpers exposed to Java through @JvmStatic. setLoading chooses between animating an
 * image and toggling visibility, and toggleAnimation does the animating.
 */
package com.dalratra.dalratra.util

import android.graphics.drawable.Animatable
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

/**
 * View state helpers shared by screens and adapters: progress and loading indicators, enabling a
 * whole row, and animated images.
 */
object ViewUtils {

    @JvmStatic
    fun setProgressVisible(progressView: View, visible: Boolean) {
        // Hidden means GONE, so the view also gives up its space in the layout.
        progressView.visibility = if (visible) View.VISIBLE else View.GONE
    }

    /**
     * An image indicator runs its animated drawable while shown; any other view is only shown or
     * hidden.
     */
    @JvmStatic
    fun setLoading(loadingView: View, loading: Boolean) {
        if (loadingView is ImageView) {
            toggleAnimation(loadingView, loading)
        } else {
            setProgressVisible(loadingView, loading)
        }
    }

    /**
     * Enables or disables the view and, for a layout, every view inside it.
     */
    @JvmStatic
    fun setViewEnabled(view: View, enabled: Boolean) {
        view.isEnabled = enabled
        if (view is ViewGroup) {
            // Recurses through nested groups, so every descendant at any depth gets the same
            // state.
            for (i in 0 until view.childCount) {
                setViewEnabled(view.getChildAt(i), enabled)
            }
        }
    }

    /**
     * Shows the image and starts its drawable when that is animated, or stops it and hides the
     * image.
     */
    @JvmStatic
    fun toggleAnimation(imageView: ImageView, running: Boolean) {
        // A drawable that is not Animatable gives null, and the image is then only shown or
        // hidden.
        val animatable = imageView.drawable as? Animatable
        if (running) {
            imageView.visibility = View.VISIBLE
            animatable?.start()
        } else {
            // The animation is stopped before the image is hidden.
            animatable?.stop()
            imageView.visibility = View.GONE
        }
    }
}
