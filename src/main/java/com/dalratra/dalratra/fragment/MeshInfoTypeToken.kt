/*
 * Gson type token for deserializing a nullable MeshInfoResponse.
 */
package com.dalratra.dalratra.fragment

import com.google.gson.reflect.TypeToken
import com.dalratra.dalratra.model.response.MeshInfoResponse

internal class MeshInfoTypeToken : TypeToken<MeshInfoResponse?>()
