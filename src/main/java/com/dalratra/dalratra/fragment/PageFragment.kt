/*
 * Merges two signals, resume/pause and the pager's user-visible hint, into one shown flag. Both
 * paths go through changePageShown, which fires a callback only when the flag actually flips.
 */
package com.dalratra.dalratra.fragment

/**
 * Fragment shown as a page: onFragmentResume runs when the page becomes visible to the user (it is
 * resumed and, inside a pager, the selected page), onFragmentPause when it stops being so.
 */
open class PageFragment : BaseFragment() {

    private var pageShown = false

    @Deprecated("Deprecated in Java")
    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        super.setUserVisibleHint(isVisibleToUser)
        // Before resume the hint is only stored. onResume reads it back, so a page made visible
        // while paused reports once it resumes.
        if (isResumed) {
            changePageShown(isVisibleToUser)
        }
    }

    override fun onResume() {
        super.onResume()
        @Suppress("DEPRECATION")
        changePageShown(userVisibleHint)
    }

    override fun onPause() {
        super.onPause()
        changePageShown(false)
    }

    private fun changePageShown(shown: Boolean) {
        if (pageShown != shown) {
            pageShown = shown
            if (shown) {
                onFragmentResume()
            } else {
                onFragmentPause()
            }
        }
    }

    open fun onFragmentResume() {
    }

    open fun onFragmentPause() {
    }
}
