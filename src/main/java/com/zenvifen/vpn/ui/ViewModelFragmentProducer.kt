/*
 * Function object that always returns the fragment it was built with.
 */
package com.zenvifen.vpn.ui

import androidx.fragment.app.Fragment

private class ViewModelFragmentProducer(
    val fragment: Fragment,
) : () -> Fragment {
    override fun invoke(): Fragment = fragment
}
