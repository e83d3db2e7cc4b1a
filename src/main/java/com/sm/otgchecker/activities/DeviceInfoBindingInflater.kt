/*
 * Gives DeviceInfoActivity's base class a function that inflates ActivityDeviceInfoBinding from a
 * supplied LayoutInflater.
 */
package com.sm.otgchecker.activities

import android.view.LayoutInflater
import com.sm.otgchecker.databinding.ActivityDeviceInfoBinding

object DeviceInfoBindingInflater : (LayoutInflater) -> ActivityDeviceInfoBinding {

    override fun invoke(inflater: LayoutInflater): ActivityDeviceInfoBinding {
        return ActivityDeviceInfoBinding.inflate(inflater)
    }
}
