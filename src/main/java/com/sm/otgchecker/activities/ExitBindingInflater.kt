/*
 * Gives ExitActivity's base class a function that inflates ActivityExitBinding from a supplied
 * LayoutInflater.
 */
package com.sm.otgchecker.activities

import android.view.LayoutInflater
import com.sm.otgchecker.databinding.ActivityExitBinding

object ExitBindingInflater : (LayoutInflater) -> ActivityExitBinding {

    override fun invoke(inflater: LayoutInflater): ActivityExitBinding {
        return ActivityExitBinding.inflate(inflater)
    }
}
