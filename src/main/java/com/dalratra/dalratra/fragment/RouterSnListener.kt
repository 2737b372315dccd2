/*
 * Compares a router info response with an expected serial number and chooses RouterHomeFragment's
 * next step. A case-insensitive match calls checkRouterInitialState. A failure, a missing router,
 * an empty expected serial or a mismatch marks the serial as unmatched. The listener then flags
 * the mesh as empty when the fragment is detached or has no mesh ID; otherwise it requests mesh
 * info and, for an active fragment, the firmware list.
 */
package com.dalratra.dalratra.fragment

import android.content.Context
import com.dalratra.dalratra.model.response.RouterResponse
import com.dalratra.dalratra.net.DefaultVolleyListener
import com.dalratra.dalratra.net.ErrorPrompt
import com.dalratra.dalratra.prefs.RouterMetaFetcher
import org.apache.commons.lang3.StringUtils

class RouterSnListener internal constructor(
  private val serial: String?,
  private val fragment: RouterHomeFragment, private val refresh: Boolean,
  context: Context, showLoading: Boolean
) : DefaultVolleyListener<RouterResponse>(
    context, showLoading
) {
  /**
   * Clears the fragment's pending meta request once this request is handled.
   */
  public override fun cleanup() {
    fragment.metaRequest = null
  }

  // region Response handling
  override fun onFailure(errorPrompt: ErrorPrompt) {
    RouterMetaFetcher.INSTANCE.setSnMatched(false)
    if (fragment.activity == null
        || StringUtils.isEmpty(fragment.currentMeshId)
    ) {
      fragment.meshEmpty = true
    } else {
      fragment.requestMeshInfo(refresh)
      if (fragment.active) {
        fragment.fetchFirmwareList()
      }
    }
  }

  override fun onSuccess(response: RouterResponse) {
    val router = response.router
    if (!StringUtils.isEmpty(serial)
        && router != null
    ) {
      // A null router serial becomes an empty string, which cannot equal the non-empty expected
      // serial.
      val routerSn = router.sn ?: ""
      if (routerSn.equals(serial!!, ignoreCase = true)) {
        fragment.checkRouterInitialState(refresh)
        return
      }
    }
    RouterMetaFetcher.INSTANCE.setSnMatched(false)
    if (fragment.activity == null
        || StringUtils.isEmpty(fragment.currentMeshId)
    ) {
      fragment.meshEmpty = true
    } else {
      fragment.requestMeshInfo(refresh)
      if (fragment.active) {
        fragment.fetchFirmwareList()
      }
    }
  } // endregion
}
