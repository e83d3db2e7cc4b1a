/*
 * Gives DemoActivity's base class a function that inflates ActivityDemoBinding from a supplied
 * LayoutInflater.
 */
package com.sm.otgchecker.activities

import android.view.LayoutInflater
import com.sm.otgchecker.databinding.ActivityDemoBinding

object DemoBindingInflater : (LayoutInflater) -> ActivityDemoBinding {

    override fun invoke(inflater: LayoutInflater): ActivityDemoBinding {
        return ActivityDemoBinding.inflate(inflater)
    }
}
