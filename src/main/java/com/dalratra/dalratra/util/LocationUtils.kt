/*
 * Reports whether either the GPS or the network location provider is switched on, and treats a
 * null context as off.
 */
package com.dalratra.dalratra.util

import android.content.Context
import android.location.LocationManager

object LocationUtils {

    /**
     *
     * Checks whether the Location feature is enabled on the user's device.
     *
     */
    fun isLocationEnabled(context: Context?): Boolean {
      if (context == null) {
        return false
      }

      val locationManager =
        context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
      val isGpsEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
      val isNetworkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)

      // Either provider alone is enough; for example, network on with GPS off gives true.
      return isGpsEnabled || isNetworkEnabled
    }
}
