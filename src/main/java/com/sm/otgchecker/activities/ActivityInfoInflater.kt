/*
 * Supplies InfoActivity's base class with a function that inflates the info screen's view binding
 * from a LayoutInflater.
 */
package com.sm.otgchecker.activities

import com.sm.otgchecker.databinding.ActivityInfoBinding
import android.view.LayoutInflater

object ActivityInfoInflater : (LayoutInflater) -> ActivityInfoBinding {
    override fun invoke(inflater: LayoutInflater): ActivityInfoBinding =
        ActivityInfoBinding.inflate(inflater)
}
