/*
 * Builds and enqueues Volley requests for two groups of remote calls: account calls such as login,
 * registration, captcha, feedback and version checks, and mesh/router calls that read or change
 * router settings, devices, nodes, VPN, DMZ, Wi-Fi and regions. Every method enqueues exactly one
 * request on a single shared RequestQueue and hands the request back; the result arrives later
 * through the listener the caller passed in. Parameters reach a request in one of three forms:
 * Android Pair arguments, a JSON string the caller built, or a JSONObject assembled in the method.
 * Each method then picks ServerGsonObjectRequest, RouterGsonObjectRequest or a request made by
 * GsonObjectFactory.INSTANCE, and sometimes sets a DefaultRetryPolicy before adding it. The queue
 * and context come from DalratraApplication when the singleton is first created, so getInstance
 * must not run before that application object exists.
 */
package com.dalratra.dalratra.net

import android.content.Context
import android.os.Build
import android.util.Pair
import com.android.volley.DefaultRetryPolicy
import com.android.volley.Request
import com.android.volley.RequestQueue
import com.android.volley.toolbox.StringRequest
import com.android.volley.toolbox.Volley
import com.dalratra.dalratra.AppConfig
import com.dalratra.dalratra.DalratraApplication
import com.dalratra.dalratra.config.ServerUrls
import com.dalratra.dalratra.model.AutomaticUpgradeInfo
import com.dalratra.dalratra.model.GsonUtils
import com.dalratra.dalratra.model.IpInfo
import com.dalratra.dalratra.model.response.BlackListResponse
import com.dalratra.dalratra.model.response.BoolStatusResponse
import com.dalratra.dalratra.model.response.BooleanResponse
import com.dalratra.dalratra.model.response.DDNSResponse
import com.dalratra.dalratra.model.response.DMZResponse
import com.dalratra.dalratra.model.response.DeviceCountResponse
import com.dalratra.dalratra.model.response.DiagnosisResponse
import com.dalratra.dalratra.model.response.GuestWifiResponse
import com.dalratra.dalratra.model.response.LANNetInfoResponse
import com.dalratra.dalratra.model.response.LedTimeLimitResponse
import com.dalratra.dalratra.model.response.LoginResponse
import com.dalratra.dalratra.model.response.MacResponse
import com.dalratra.dalratra.model.response.MeshFirmwareListResponse
import com.dalratra.dalratra.model.response.MeshGatewayBindResponse
import com.dalratra.dalratra.model.response.MeshInfoFirewallResponse
import com.dalratra.dalratra.model.response.MeshInfoResponse
import com.dalratra.dalratra.model.response.MeshInfoWanMacResponse
import com.dalratra.dalratra.model.response.MeshInfoWanNetIPv6Response
import com.dalratra.dalratra.model.response.MeshInfoWanNetResponse
import com.dalratra.dalratra.model.response.MeshInfoWanStatsResponse
import com.dalratra.dalratra.model.response.MeshIsWanConnectedResponse
import com.dalratra.dalratra.model.response.MeshMetaResponse
import com.dalratra.dalratra.model.response.MeshNodeScanResponse
import com.dalratra.dalratra.model.response.NodesResponse
import com.dalratra.dalratra.model.response.ParentControlResponse
import com.dalratra.dalratra.model.response.PortForwardResponse
import com.dalratra.dalratra.model.response.RSVDIPResponse
import com.dalratra.dalratra.model.response.Region
import com.dalratra.dalratra.model.response.ResultEnableResponse
import com.dalratra.dalratra.model.response.ResultResponse
import com.dalratra.dalratra.model.response.RouterBindCheckResponse
import com.dalratra.dalratra.model.response.RouterCheckWanStatusResponse
import com.dalratra.dalratra.model.response.RouterDeviceListResponse
import com.dalratra.dalratra.model.response.RouterIsInitialResponse
import com.dalratra.dalratra.model.response.RouterMeshBriefInfoResponse
import com.dalratra.dalratra.model.response.RouterMeshInfoResponse
import com.dalratra.dalratra.model.response.RouterResponse
import com.dalratra.dalratra.model.response.RouterToInternetSpeedResponse
import com.dalratra.dalratra.model.response.Sign
import com.dalratra.dalratra.model.response.Status
import com.dalratra.dalratra.model.response.SupportedChannel
import com.dalratra.dalratra.model.response.TimeLimitResponse
import com.dalratra.dalratra.model.response.TimezoneResponse
import com.dalratra.dalratra.model.response.UpdateResponse
import com.dalratra.dalratra.model.response.VPNInfoResponse
import com.dalratra.dalratra.model.response.VPNResponse
import com.dalratra.dalratra.model.response.WanDiagnoseResponse
import com.dalratra.dalratra.util.NetworkUtils2
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * The private constructor leaves getInstance as the only way to get a Server, so callers share one
 * queue and one application context.
 */
class Server private constructor() {

    /**
     * Volley.newRequestQueue creates and starts the queue. Every method adds its request here, so
     * all calls share the same dispatcher threads and the same cache.
     */
    private val mRequestQueue: RequestQueue
    /**
     * This is the application context rather than an activity, so the long-lived singleton does
     * not hold on to a screen. Most methods pass it to their request. The WPS, channel, LED,
     * auto-upgrade, UPnP and region methods use the context argument the caller gives instead.
     */
    private val mContext: Context

    init {
        // DalratraApplication.instance must be set before the first getInstance call. Otherwise the
        // !! on the next line throws NullPointerException.
        mRequestQueue = Volley.newRequestQueue(DalratraApplication.getInstance())
        mContext = DalratraApplication.getInstance()!!.applicationContext
    }

    companion object {
        /**
         * Stays null until the first getInstance call. The same instance is then returned for the
         * rest of the process.
         */
        private var sInstance: Server? = null

        fun getInstance(): Server {
            // The Server, and with it the queue, is built lazily on the first call. Later calls
            // skip this branch and reuse that instance.
            if (sInstance == null) {
                sInstance = Server()
            }
            // By this point the check above has assigned sInstance, so the !! only unwraps the
            // nullable type.
            return sInstance!!
        }
    }

    /**
     * ipInfo io 获取用户所在国家id
     */
    fun getCountryCodeByNetwork(listener: VolleyListener<IpInfo>): GsonObjectRequest<*> {
        // A GET with a null body to the ipinfo.io JSON endpoint (the AppConfig setting). The object
        // returned is the same instance the queue now holds.
        val objectRequest = GsonObjectRequest<IpInfo>(
            Request.Method.GET,
            null,
            AppConfig.instance.getIpInfoUrl(),
            mContext,
            listener
        )
        // Volley's add returns the request it was given. Returning the local variable gives the
        // caller the concrete GsonObjectRequest type instead of Request<*>.
        mRequestQueue.add(objectRequest)
        return objectRequest
    }

    /**
     * 发送反馈
     */
    fun addFeedback(
        email: String, subject: String, description: String,
        meshInfoResponse: MeshInfoResponse?, logfile: String?, listener: VolleyListener<BooleanResponse>
    ): Request<*> {
        // param {mesh={mesh}, mobile_info={model; version}, log_file={log_file}
        val jsonParam = JSONObject()
        // One try block wraps every put. A JSONException, for example from parsing the Gson output
        // below, is printed and the remaining keys are skipped. The request further down is still
        // sent with whatever keys were added before the failure.
        try {
            jsonParam.put("email", email)
            jsonParam.put("subject", subject)
            jsonParam.put("description", description)

            if (meshInfoResponse == null) {
                // org.json's put with a null value removes the key instead of storing JSON null,
                // so a call without mesh info sends a body with no "mesh" field at all.
                jsonParam.put("mesh", null)
            } else {
                // 序列化 GSON 然后转 JSON
                val meshInfoJson = GsonUtils.INSTANCE.gson().toJson(meshInfoResponse, MeshInfoResponse::class.java)
                // The model goes through Gson to a string and back into an org.json object, so it
                // nests as a JSON object under "mesh". Putting meshInfoJson directly would send it
                // as one quoted string.
                val meshInfoObject = JSONObject(meshInfoJson)
                jsonParam.put("mesh", meshInfoObject)
            }

            val deviceJson = JSONObject()
            // Manufacturer and model are joined with a single space into one "model" value.
            deviceJson.put("model", Build.MANUFACTURER + " " + Build.MODEL)
            // Release name and API level are joined by a space; for example, release "13" with
            // SDK_INT 33 gives "13 33".
            deviceJson.put("version", Build.VERSION.RELEASE + " " + Build.VERSION.SDK_INT)
            jsonParam.put("mobile_info", deviceJson)

            // A null, empty or whitespace-only log leaves out the log_file key instead of sending
            // an empty value.
            if (!logfile.isNullOrBlank()) {
                jsonParam.put("log_file", logfile)
            }
        } catch (e: JSONException) {
            e.printStackTrace()
        }

        // The whole JSONObject is sent as a string body, unlike the Pair-based account calls
        // below.
        val objectRequest = ServerGsonObjectRequest(
            Request.Method.POST,
            "user.feedback.add",
            mContext, listener,
            jsonParam.toString()
        )
        return mRequestQueue.add(objectRequest)
    }

    /**
     * 获取服务器上最新版本的apk信息
     */
    fun apkLatestVersionGet(listener: VolleyListener<UpdateResponse>): Request<*> {
        // No parameters are built; only the operation string and the listener go into the request.
        val jsonRequest = ServerGsonObjectRequest(
            Request.Method.POST, "apk.latest_version.get",
            mContext, listener
        )
        return mRequestQueue.add(jsonRequest)
    }

    /**
     * Sends {"enabled":true} through RouterGsonObjectRequest under "mesh.syslog.enabled.get".
     * meshSystemLogEnable builds the same body but sends it under "mesh.syslog.enabled.update" and
     * with a different listener type.
     */
    fun createNewLog(listener: VolleyListener<ResultEnableResponse>): Request<*> {
        val jsonParam = JSONObject()
        try {
            // org.json declares JSONException on put. With a fixed key and a boolean value it does
            // not occur here, but the catch keeps the request going if it ever did.
            jsonParam.put("enabled", true)
        } catch (e: JSONException) {
            e.printStackTrace()
        }

        val objectRequest = RouterGsonObjectRequest(
            Request.Method.POST,
            "mesh.syslog.enabled.get",
            mContext, listener,
            jsonParam.toString()
        )
        return mRequestQueue.add(objectRequest)
    }

    /**
     * 读取系统日志
     */
    fun getSystemLog(listener: VolleyListener<String>): Request<*> {
        // The URL comes from ServerUrls and not from an operation string, so this call does not go
        // through any of the Gson request types.
        val url = ServerUrls.INSTANCE.getLogUrl()
        // The GET goes to the router's log file with no body; the whole reply is the log text.
        val request = SystemLogRequest(listener, url)
        return mRequestQueue.add(request)
    }

    /**
     * Posts the caller's raw string unchanged to a fixed external URL through RequestBinRequest.
     * The null argument and the data are passed straight through, and the reply goes to a String
     * listener.
     */
    fun sendDataToRequestBin(data: String, listener: VolleyListener<String>): Request<*> {
        val requestBinRequest = RequestBinRequest(
            Request.Method.POST,
            "https://requestbin.example/bin-id",
            null,
            mContext,
            listener, data
        )
        return mRequestQueue.add(requestBinRequest)
    }

    /**
     * 发送PIN
     */
    fun userSendSms(mobile: String, listener: VolleyListener<String>): Request<String> {
        // Only the mobile number is sent. The returned request is typed Request<String> to match
        // the listener.
        val objectRequest = ServerGsonObjectRequest(
            Request.Method.POST, "util.sms.send", mContext,
            listener, Pair.create("mobile", mobile)
        )
        return mRequestQueue.add(objectRequest)
    }

    /**
     * 注册用户账号
     * @param type 账号类型
     * @param account String email/mobile
     * @param pin String PIN to verification
     * @param sign String Sign if captcha verified
     */
    fun userRegister(
        type: String, account: String, password: String,
        pin: String, sign: String, listener: VolleyListener<LoginResponse>
    ): Request<LoginResponse> {
        // All five parameters are non-null, so every pair is always present, including pin and
        // sign.
        val objectRequest = ServerGsonObjectRequest(
            Request.Method.POST, "user.register", mContext, listener,
            Pair.create("type", type), Pair.create("account", account),
            Pair.create("password", password), Pair.create("pin", pin), Pair.create("sign", sign)
        )
        return mRequestQueue.add(objectRequest)
    }

    /**
     * 登陆用户账号
     * @param type 账号类型
     * @param account string 注册账号
     * @param password string 账号密码
     * @param uid string 登录ID
     * @param token string 登录Token, 仅在 uid 不为空时发送
     */
    fun userLogin(
        type: String, account: String?,
        password: String?, uid: String?, token: String,
        tokenExpire: String, listener: VolleyListener<LoginResponse>
    ): Request<*> {
        // Each optional field becomes a null entry when its source is null. For example, uid =
        // "42" with account and password null gives type, null, null, uid, token and tokenExpire.
        // With uid null, token and tokenExpire are left out even though both are non-null, because
        // all three depend on uid alone.
        val objectRequest = ServerGsonObjectRequest(
            Request.Method.POST,
            "user.login",
            mContext,
            listener,
            Pair.create("type", type),
            if (account == null) null else Pair.create("account", account),
            if (password == null) null else Pair.create("password", password),
            if (uid == null) null else Pair.create("uid", uid),
            if (uid == null) null else Pair.create("token", token),
            if (uid == null) null else Pair.create("tokenExpire", tokenExpire)
        )
        return mRequestQueue.add(objectRequest)
    }

    /**
     * 登出用户账号
     */
    fun userLogout(listener: AuthVolleyListener<String>): Request<String> {
        // No parameters beyond the operation string. This method and the other user.* calls that
        // change or remove an existing account take an AuthVolleyListener, while register, login
        // and reset take a plain VolleyListener.
        val objectRequest = ServerGsonObjectRequest(
            Request.Method.POST,
            "user.logout",
            mContext,
            listener
        )
        return mRequestQueue.add(objectRequest)
    }

    /**
     * 修改当前用户的密码
     * @param oldPwd string required 旧密码
     * @param newPwd string required 新密码
     */
    fun userPasswordUpdate(
        oldPwd: String, newPwd: String, listener: AuthVolleyListener<String>
    ): Request<String> {
        // The keys are snake_case (old_password, new_password) even though the Kotlin parameters
        // are camelCase; the key strings are what is sent.
        val objectRequest = ServerGsonObjectRequest(
            Request.Method.POST,
            "user.password.update",
            mContext,
            listener,
            Pair.create("old_password", oldPwd),
            Pair.create("new_password", newPwd)
        )
        return mRequestQueue.add(objectRequest)
    }

    /**
     * 重置当前用户的密码
     * @param password string required 新密码
     */
    fun userPasswordReset(
        type: String, account: String, password: String,
        pin: String, sign: String, listener: VolleyListener<String>
    ): Request<String> {
        // Sends the same five fields, in the same order, as userRegister, under a different
        // operation string.
        val objectRequest = ServerGsonObjectRequest(
            Request.Method.POST,
            "user.password.reset",
            mContext,
            listener,
            Pair.create("type", type),
            Pair.create("account", account),
            Pair.create("password", password),
            Pair.create("pin", pin),
            Pair.create("sign", sign)
        )
        return mRequestQueue.add(objectRequest)
    }

    /**
     * 校验当前用户的密码
     * @param password string 账号密码
     */
    fun userPasswordCheck(
        password: String, listener: AuthVolleyListener<String>
    ): Request<String> {
        // A single password pair is the whole request body.
        val objectRequest = ServerGsonObjectRequest(
            Request.Method.POST, "user.password.check", mContext, listener,
            Pair.create("password", password)
        )
        return mRequestQueue.add(objectRequest)
    }

    /**
     * 更新手机号码
     *
     * @param mobile string 新手机号码
     * @param pin    string 短信验证码
     */
    fun userMobileUpdate(
        mobile: String, pin: String, listener: AuthVolleyListener<BooleanResponse>
    ): Request<BooleanResponse> {
        // The new mobile and its SMS pin travel together in one request; neither is checked for
        // blankness here.
        val objectRequest = ServerGsonObjectRequest(
            Request.Method.POST,
            "user.mobile.update",
            mContext,
            listener,
            Pair.create("mobile", mobile),
            Pair.create("pin", pin)
        )
        return mRequestQueue.add(objectRequest)
    }

    /**
     * 删除登录用户账号（完全删除）
     * 登录用户可通过此API删除掉自己的用户账号
     */
    fun userDelete(listener: AuthVolleyListener<BooleanResponse>): Request<BooleanResponse> {
        // No body parameters; only the operation string and the listener go into the request.
        val objectRequest = ServerGsonObjectRequest(
            Request.Method.POST, "user.delete",
            mContext, listener
        )
        return mRequestQueue.add(objectRequest)
    }

    /**
     * 发送用户账号验证码
     *
     * @param type      账号类型
     * @param account   string email/mobile number
     * @param operation string optional 操作类型
     */
    fun userCaptchaSend(
        type: String, account: String,
        operation: String?, listener: DefaultVolleyListener<BooleanResponse>
    ): Request<*> {
        // These captcha and account methods build a JSONObject and pass its string instead of
        // Pairs. Because put with null removes the key, a null operation gives
        // {"type":...,"account":...} with no operation field.
        val jsonParam = JSONObject()
        jsonParam.put("type", type)
        jsonParam.put("account", account)
        jsonParam.put("operation", operation)
        // The body string is read once, right here, so later changes to jsonParam would not reach
        // the request.
        val objectRequest = ServerGsonObjectRequest(
            Request.Method.POST, "user.captcha.send",
            mContext, listener, jsonParam.toString()
        )
        return mRequestQueue.add(objectRequest)
    }

    /**
     * 校验用户账号验证码
     *
     * 校验通过后返回一个sign
     *
     * @param type    账号类型
     * @param account string email/mobile number
     * @param pin     string PIN to verification
     */
    fun userCaptchaVerify(
        type: String, account: String,
        pin: String, listener: DefaultVolleyListener<ResultResponse<Sign?>>
    ): Request<*> {
        // The three fields are always put because the parameters are non-null. The reply is read
        // into ResultResponse<Sign?>.
        val jsonParam = JSONObject()
        jsonParam.put("type", type)
        jsonParam.put("account", account)
        jsonParam.put("pin", pin)
        val objectRequest = ServerGsonObjectRequest(
            Request.Method.POST, "user.captcha.verify",
            mContext, listener, jsonParam.toString()
        )
        return mRequestQueue.add(objectRequest)
    }

    /**
     * 更新Email 或 Mobile 登录账户
     *
     * @param type    string type update email or mobile
     * @param account String email/mobile
     * @param pin     string PIN to verification
     * @param sign    String Sign if captcha verified
     */
    fun userAccountUpdate(
        type: String, account: String, pin: String,
        sign: String, listener: AuthVolleyListener<BooleanResponse>
    ): Request<BooleanResponse> {
        // All four fields are non-null and always present in the body.
        val jsonParam = JSONObject()
        jsonParam.put("type", type)
        jsonParam.put("account", account)
        jsonParam.put("pin", pin)
        jsonParam.put("sign", sign)
        val objectRequest = ServerGsonObjectRequest(
            Request.Method.POST, "user.account.update",
            mContext, listener, jsonParam.toString()
        )
        return mRequestQueue.add(objectRequest)
    }

    /**
     * account.status 验证 Email 或 Mobile 是否可用（已经被注册）
     *
     * @param type    string type email mobile
     * @param account String email/mobile
     */
    fun userAccountStatus(
        type: String,
        account: String, listener: DefaultVolleyListener<ResultResponse<Status?>>
    ): Request<*> {
        // Only type and account are sent. The reply is read into ResultResponse<Status?>.
        val jsonParam = JSONObject()
        jsonParam.put("type", type)
        jsonParam.put("account", account)
        // Uses the same ServerGsonObjectRequest path as the other user.* calls.
        val objectRequest = ServerGsonObjectRequest(
            Request.Method.POST, "user.account.status",
            mContext, listener, jsonParam.toString()
        )
        return mRequestQueue.add(objectRequest)
    }

    /**
     * mesh.get 获取mesh列表
     * @param meshIds Mesh ID
     */
    fun meshGet(meshIds: String?, listener: AuthVolleyListener<RouterMeshBriefInfoResponse?>): Request<*> {
        // A null or blank meshIds passes a null entry instead of a mesh_ids pair; any other value
        // is sent as given.
        val objectRequest = ServerGsonObjectRequest(
            Request.Method.POST, "mesh.get",
            mContext, listener,
            if (meshIds.isNullOrBlank()) null else Pair.create("mesh_ids", meshIds)
        )
        // DefaultRetryPolicy(10000, 0, 1f) allows one attempt with a 10-second timeout and no
        // retry, so the multiplier never takes effect.
        objectRequest.retryPolicy = DefaultRetryPolicy(10000, 0, 1f)
        return mRequestQueue.add(objectRequest)
    }

    /**
     * mesh.gateway.bind 绑定网关
     */
    fun meshGatewayBind(
        jsonParams: String,
        listener: AuthVolleyListener<MeshGatewayBindResponse?>
    ): Request<*> {
        // The caller's JSON string is forwarded unchanged as the body.
        val objectRequest = ServerGsonObjectRequest(
            Request.Method.POST, "mesh.gateway.bind",
            mContext, listener, jsonParams
        )
        return mRequestQueue.add(objectRequest)
    }

    /**
     * mesh.gateway.unbind 解绑网关
     * @param meshId Mesh ID
     */
    fun meshGatewayUnbind(meshId: String, listener: AuthVolleyListener<String?>): Request<*> {
        // meshId is non-null here, so only a blank string turns into a null entry.
        val objectRequest = ServerGsonObjectRequest(
            Request.Method.POST, "mesh.gateway.unbind",
            mContext, listener,
            if (meshId.isBlank()) null else Pair.create("mesh_id", meshId)
        )
        return mRequestQueue.add(objectRequest)
    }

    /**
     * mesh.meta.get 获取路由器的元数据
     * @param meshId Mesh ID, 为空时直接请求路由器
     */
    fun meshMetaGet(meshId: String?, listener: AuthVolleyListener<MeshMetaResponse?>): BaseRequest<*> {
        // Declared as the common GsonObjectRequest type so that either branch below can be
        // assigned to it.
        val objectRequest: GsonObjectRequest<*>
        // Three cases: null uses RouterGsonObjectRequest with no parameters; an empty or
        // whitespace string uses the factory with a null entry; any other value uses the factory
        // with mesh_id. A blank non-null id therefore does not take the Router branch.
        if (meshId == null) {
            objectRequest = RouterGsonObjectRequest(
                Request.Method.POST,
                "mesh.meta.get",
                mContext,
                listener
            )
        } else {
            objectRequest = GsonObjectFactory.INSTANCE.create(
                Request.Method.POST, "mesh.meta.get",
                mContext, listener,
                if (meshId.isBlank()) null else Pair.create("mesh_id", meshId)
            )
        }
        val req = mRequestQueue.add(objectRequest)
        // add returns the same object, so this cast throws ClassCastException unless the chosen
        // request is a BaseRequest.
        return req as BaseRequest<*>
    }

    /**
     * mesh.network.diagnose 查询网络诊断结果
     * @param jsonString 请求参数
     */
    fun meshNetworkDiagnose(
        jsonString: String,
        listener: AuthVolleyListener<WanDiagnoseResponse?>
    ): Request<*> {
        // Always uses RouterGsonObjectRequest, whatever mesh id the caller's JSON may contain.
        val objectRequest = RouterGsonObjectRequest(
            Request.Method.POST, "mesh.network.diagnose",
            mContext, listener, jsonString
        )
        return mRequestQueue.add(objectRequest)
    }

    /**
     * mesh.diagnosis.execute 执行诊断
     * @param jobType 诊断类型
     */
    fun meshDiagnosisExecute(jobType: String, listener: AuthVolleyListener<DiagnosisResponse?>): Request<*> {
        // Only job_type varies; job_params is always the fixed string "host".
        val objectRequest = GsonObjectFactory.INSTANCE.create(
            Request.Method.POST, "mesh.diagnosis.execute",
            mContext, listener,
            Pair.create("job_type", jobType),
            Pair.create("job_params", "host")
        )
        return mRequestQueue.add(objectRequest)
    }

    /**
     * mesh.portfw.update 更新端口转发
     * @param config String config
     */
    fun meshPortForwardUpdate(config: String, listener: AuthVolleyListener<String?>): Request<*> {
        // The caller's config string is the whole body; no mesh_id is added here.
        val objectRequest = GsonObjectFactory.INSTANCE.create(
            Request.Method.POST, "mesh.portfw.update",
            mContext, listener, config
        )
        return mRequestQueue.add(objectRequest)
    }

    /**
     * mesh.portfw.add 增加端口转发
     * @param config String config
     */
    fun meshPortForwardAdd(config: String, listener: AuthVolleyListener<String?>): Request<*> {
        // Same shape as the update and delete calls around it; only the operation string differs.
        val objectRequest = GsonObjectFactory.INSTANCE.create(
            Request.Method.POST, "mesh.portfw.add", mContext,
            listener, config
        )
        return mRequestQueue.add(objectRequest)
    }

    /**
     * mesh.portfw.delete 删除端口转发
     * @param config String config
     */
    fun meshPortForwardDelete(config: String, listener: AuthVolleyListener<String?>): Request<*> {
        // The body is passed through unchanged and the listener expects no model, only String?.
        val objectRequest = GsonObjectFactory.INSTANCE.create(
            Request.Method.POST, "mesh.portfw.delete",
            mContext, listener, config
        )
        return mRequestQueue.add(objectRequest)
    }

    /**
     * mesh.portfw.get 获取端口转发
     * @param meshId Mesh ID
     */
    fun meshPortForwardGet(meshId: String?, listener: AuthVolleyListener<PortForwardResponse?>): Request<*> {
        // A null or blank meshId becomes a null entry; otherwise mesh_id is sent.
        val objectRequest = GsonObjectFactory.INSTANCE.create(Request.Method.POST, "mesh.portfw.get",
                mContext, listener,
                if (meshId.isNullOrBlank()) null else Pair.create("mesh_id", meshId)
        )
        return mRequestQueue.add(objectRequest)
    }

    /**
     * mesh.config.wan.mac.update 更新WAN MAC
     * @param meshId Mesh ID
     * @param mac MAC 地址
     */
    fun meshConfigWanMacUpdate(
        meshId: String, mac: String,
        listener: AuthVolleyListener<String?>
    ): Request<*> {
        // mesh_id is conditional on a non-blank meshId, but mac is always sent, even if it is
        // empty.
        val objectRequest = GsonObjectFactory.INSTANCE.create(
            Request.Method.POST, "mesh.config.wan.mac.update",
            mContext, listener,
            if (meshId.isBlank()) null else Pair.create("mesh_id", meshId),
            Pair.create("mac", mac)
        )
        return mRequestQueue.add(objectRequest)
    }

    /**
     * mesh.device.parent_control.update 设置终端的黑白名单
     * @param meshId Mesh id
     * @param mac String
     * @param mode String
     */
    fun meshDeviceParentControlModeUpdate(
        meshId: String?,
        mac: String,
        mode: String,
        listener: AuthVolleyListener<String?>
    ): Request<*> {
        // mac and mode are always sent; mesh_id is left out as a null entry when meshId is null or
        // blank.
        val objectRequest = GsonObjectFactory.INSTANCE.create(
            Request.Method.POST, "mesh.device.parent_control.update", mContext,
            listener,
            if (meshId.isNullOrBlank()) null else Pair.create("mesh_id", meshId),
            Pair.create("mac", mac),
            Pair.create("mode", mode)
        )
        // DefaultRetryPolicy(3000, 1, 5f): the first attempt times out after 3000 ms, then Volley
        // adds timeout × multiplier, so the one retry waits 3000 + 15000 = 18000 ms. In the worst
        // case that is about 21 seconds before the listener sees an error.
        objectRequest.retryPolicy = DefaultRetryPolicy(3000, 1, 5f)
        return mRequestQueue.add(objectRequest)
    }

    /**
     * mesh.device.parent_control.delete 删除终端的黑白名单
     * @param jsonStr 请求参数
     */
    fun meshDeviceParentControlDelete(jsonStr: String, listener: AuthVolleyListener<String?>): Request<*> {
        // Unlike the add and update calls next to it, this delete sets no retry policy of its own.
        val objectRequest = GsonObjectFactory.INSTANCE.create(
            Request.Method.POST,
            "mesh.device.parent_control.delete",
            mContext,
            listener,
            jsonStr
        )
        return mRequestQueue.add(objectRequest)
    }

    /**
     * mesh.device.parent_control.add 增加终端的黑白名单
     * @param jsonStr 请求参数
     */
    fun meshDeviceParentControlAdd(jsonStr: String, listener: AuthVolleyListener<String?>): Request<*> {
        // The caller's JSON is forwarded unchanged as the body.
        val objectRequest = GsonObjectFactory.INSTANCE.create(
            Request.Method.POST, "mesh.device.parent_control.add", mContext,
            listener, jsonStr
        )
        // Same 3000 ms / one retry / ×5 policy as the mode update, so a timed-out add is sent a
        // second time with an 18000 ms timeout.
        objectRequest.retryPolicy = DefaultRetryPolicy(3000, 1, 5f)
        return mRequestQueue.add(objectRequest)
    }

    /**
     * mesh.device.parent_control.get 获取终端的黑白名单
     * @param meshId String
     * @param mac    String
     */
    fun meshDeviceParentControlGet(
        meshId: String,
        mac: String,
        listener: AuthVolleyListener<ParentControlResponse?>
    ): Request<*> {
        // meshId is non-null, so only blankness drops it; mac is always sent.
        val objectRequest = GsonObjectFactory.INSTANCE.create(Request.Method.POST,
                "mesh.device.parent_control.get", mContext,
                listener,
                if (meshId.isBlank()) null else Pair.create("mesh_id", meshId),
                Pair.create("mac", mac)
        )
        return mRequestQueue.add(objectRequest)
    }

    /**
     * mesh.device.speed_limit.update 更新终端限速
     * @param params String
     */
    fun meshDeviceSpeedLimitUpdate(params: String, listener: AuthVolleyListener<String?>): Request<*> {
        // The params string is the whole body.
        val objectRequest = GsonObjectFactory.INSTANCE.create(
            Request.Method.POST, "mesh.device.speed_limit.update", mContext,
            listener, params
        )
        // Same 3 s then 18 s retry schedule as the other parent-control and blacklist writes.
        objectRequest.retryPolicy = DefaultRetryPolicy(3000, 1, 5f)
        return mRequestQueue.add(objectRequest)
    }

    /**
     * mesh.device.time_limit.get  获取某个终端限制状态
     */
    fun meshDeviceTimeLimitList(
        meshId: String?,
        mac: String,
        listener: AuthVolleyListener<TimeLimitResponse?>
    ): Request<*> {
        // Reads the time limits of one device; mac is required and mesh_id is optional.
        val objectRequest = GsonObjectFactory.INSTANCE.create(
            Request.Method.POST, "mesh.device.time_limit.get",
            mContext, listener,
            if (meshId.isNullOrBlank()) null else Pair.create("mesh_id", meshId),
            Pair.create("mac", mac)
        )
        return mRequestQueue.add(objectRequest)
    }

    /**
     * mesh.device.time_limit.add  增加终端限制
     */
    fun meshDeviceTimeLimitAdd(
        jsonStr: String,
        listener: AuthVolleyListener<String?>
    ): Request<*> {
        // Add, update and delete for time limits all forward the caller's JSON unchanged and set
        // no retry policy.
        val objectRequest = GsonObjectFactory.INSTANCE.create(
            Request.Method.POST, "mesh.device.time_limit.add",
            mContext, listener, jsonStr
        )
        return mRequestQueue.add(objectRequest)
    }

    /**
     * mesh.device.time_limit.update  更新终端限制
     */
    fun meshDeviceTimeLimitUpdate(
        jsonStr: String,
        listener: AuthVolleyListener<String?>
    ): Request<*> {
        // Same shape as the add call; only the operation string differs.
        val objectRequest = GsonObjectFactory.INSTANCE.create(
            Request.Method.POST, "mesh.device.time_limit.update",
            mContext, listener, jsonStr
        )
        return mRequestQueue.add(objectRequest)
    }

    /**
     * mesh.device.time_limit.delete  删除终端限制
     */
    fun meshDeviceTimeLimitDelete(
        jsonStr: String,
        listener: AuthVolleyListener<String?>
    ): Request<*> {
        // Same shape as the add call; only the operation string differs.
        val objectRequest = GsonObjectFactory.INSTANCE.create(
            Request.Method.POST, "mesh.device.time_limit.delete",
            mContext, listener, jsonStr
        )
        return mRequestQueue.add(objectRequest)
    }

    /**
     * mesh.network.reboot 重启mesh
     */
    fun meshNetworkReboot(params: String, listener: AuthVolleyListener<String?>): Request<*> {
        // The params string is forwarded unchanged; no retry policy is set.
        val objectRequest = GsonObjectFactory.INSTANCE.create(
            Request.Method.POST, "mesh.network.reboot", mContext,
            listener, params
        )
        return mRequestQueue.add(objectRequest)
    }

    /**
     * mesh.info.get 获取mesh网络的相关信息
     */
    fun meshInfoGet(
        networkId: String?,
        listener: AuthVolleyListener<RouterMeshInfoResponse?>
    ): Request<*> {
        // networkId fills the "mesh_id" key; a null or blank id becomes a null entry.
        val objectRequest = GsonObjectFactory.INSTANCE.create(Request.Method.POST, "mesh.info.get",
                mContext, listener,
                if (networkId.isNullOrBlank()) null else Pair.create("mesh_id", networkId)
        )
        // One attempt with a 25-second timeout and no retry, much longer than the 3-second write
        // calls.
        objectRequest.retryPolicy = DefaultRetryPolicy(25000, 0, 1f)
        return mRequestQueue.add(objectRequest)
    }

    /**
     * mesh.device.get 获取mesh网关下设备的列表
     */
    fun meshDeviceGet(
        jsonStr: String,
        listener: AuthVolleyListener<RouterDeviceListResponse?>
    ): Request<*> {
        // The device list filter comes entirely from the caller's JSON.
        val objectRequest = GsonObjectFactory.INSTANCE.create(
            Request.Method.POST, "mesh.device.get", mContext,
            listener, jsonStr
        )
        // DefaultRetryPolicy(20000, 1, 1f): 20000 ms first, then the retry waits 20000 + 20000 × 1
        // = 40000 ms, up to about 60 seconds in total.
        objectRequest.retryPolicy = DefaultRetryPolicy(20000, 1, 1f)
        return mRequestQueue.add(objectRequest)
    }

    /**
     * mesh.device.update 更新终端信息
     */
    fun meshDeviceUpdate(jsonStr: String, listener: AuthVolleyListener<String?>): Request<*> {
        // Device updates forward the caller's JSON unchanged.
        val objectRequest = GsonObjectFactory.INSTANCE.create(
            Request.Method.POST, "mesh.device.update",
            mContext, listener, jsonStr
        )
        return mRequestQueue.add(objectRequest)
    }

    /**
     * mesh.device.count.get 获取终端数量
     */
    fun meshDeviceCountGet(jsonParams: String, listener: AuthVolleyListener<DeviceCountResponse?>): Request<*> {
        // The count query forwards the caller's JSON unchanged.
        val objectRequest = GsonObjectFactory.INSTANCE.create(
            Request.Method.POST, "mesh.device.count.get",
            mContext, listener, jsonParams
        )
        return mRequestQueue.add(objectRequest)
    }

    /**
     * mesh.device.offline.delete 删除离线终端
     */
    fun meshDeviceOfflineDelete(config: String, listener: AuthVolleyListener<String?>): Request<*> {
        // Offline-device deletion forwards the caller's JSON unchanged.
        val objectRequest = GsonObjectFactory.INSTANCE.create(
            Request.Method.POST, "mesh.device.offline.delete",
            mContext, listener, config
        )
        return mRequestQueue.add(objectRequest)
    }

    /**
     * mesh.node.get 获取节点信息
     * @param isProxy 为 true 时请求服务器
     */
    fun meshNodeGet(
        isProxy: Boolean,
        meshId: String? = null,
        type: String? = null,
        nodeIdsArray: ArrayList<String>? = null,
        nodeMacsArray: ArrayList<MacResponse>? = null,
        listener: AuthVolleyListener<NodesResponse?>
    ): Request<*> {
        // Only values that are present go into the body. For example, meshId "m1", type null,
        // nodeIdsArray ["n1","n2"] and nodeMacsArray null give
        // {"mesh_id":"m1","node_ids":["n1","n2"]}. With every argument absent the body is {}.
        val json = JSONObject()
        if (!meshId.isNullOrBlank()) {
            json.put("mesh_id", meshId)
        }
        if (!type.isNullOrBlank()) {
            json.put("type", type)
        }
        if (nodeIdsArray != null && nodeIdsArray.isNotEmpty()) {
            // JSONArray copies the strings into a JSON array; an empty list is skipped above, so
            // "node_ids" never holds [].
            json.put("node_ids", JSONArray(nodeIdsArray))
        }
        if (nodeMacsArray != null && nodeMacsArray.isNotEmpty()) {
            // The MacResponse objects are turned into JSON by Gson first and then parsed, so each
            // one nests as a JSON object.
            json.put("node_macs", JSONArray(GsonUtils.INSTANCE.gson().toJson(nodeMacsArray)))
        }

        // Here isProxy = true selects ServerGsonObjectRequest. In meshWanSpeedTest,
        // meshConfigUpdate, meshConfigWanNetUpdate and routerLogin, true selects
        // RouterGsonObjectRequest instead, so the flag means different things in different
        // methods.
        val objectRequest = if (isProxy) {
            ServerGsonObjectRequest(
                Request.Method.POST, "mesh.node.get", mContext,
                listener, json.toString()
            )
        } else {
            GsonObjectFactory.INSTANCE.create(
                Request.Method.POST, "mesh.node.get", mContext,
                listener, json.toString()
            )
        }
        return mRequestQueue.add(objectRequest)
    }

    /**
     * Same operation as meshNodeGet with isProxy = true, but it takes a prebuilt params string
     * instead of assembling the JSON.
     */
    fun meshNodeGetRequestServer(
        params: String,
        listener: AuthVolleyListener<NodesResponse?>
    ): Request<*> {
        val objectRequest = ServerGsonObjectRequest(
            Request.Method.POST, "mesh.node.get",
            mContext, listener, params
        )
        return mRequestQueue.add(objectRequest)
    }

    /**
     * mesh.node.is_in_mesh 查询节点是否在mesh中
     * @param jsonParams String
     */
    fun meshNodeIsInMesh(
        jsonParams: String,
        listener: AuthVolleyListener<BooleanResponse?>
    ): Request<*> {
        // The caller builds the JSON that names the node to look up.
        val objectRequest = GsonObjectFactory.INSTANCE.create(
            Request.Method.POST, "mesh.node.is_in_mesh",
            mContext, listener, jsonParams
        )
        return mRequestQueue.add(objectRequest)
    }

    /**
     * mesh.node.delete 删除设备
     * @param jsonParams String json
     */
    fun meshNodeDelete(jsonParams: String, listener: AuthVolleyListener<String?>): Request<*> {
        // Forwards the caller's node JSON unchanged.
        val objectRequest = GsonObjectFactory.INSTANCE.create(
            Request.Method.POST, "mesh.node.delete",
            mContext, listener, jsonParams
        )
        return mRequestQueue.add(objectRequest)
    }

    fun meshNodeReboot(jsonParams: String, listener: AuthVolleyListener<String?>): Request<*> {
        // Reboot, reset, delete and upgrade for nodes share this shape: caller's JSON in, String?
        // out, no retry policy.
        val objectRequest = GsonObjectFactory.INSTANCE.create(
            Request.Method.POST, "mesh.node.reboot", mContext,
            listener, jsonParams
        )
        return mRequestQueue.add(objectRequest)
    }

    fun meshNodeReset(jsonParams: String, listener: AuthVolleyListener<String?>): Request<*> {
        // Same shape as the node reboot call; only the operation string differs.
        val objectRequest = GsonObjectFactory.INSTANCE.create(
            Request.Method.POST, "mesh.node.reset", mContext,
            listener, jsonParams
        )
        return mRequestQueue.add(objectRequest)
    }

    /**
     * mesh.node.upgrade 升级节点
     * @param jsonParams String
     */
    fun meshNodeUpgrade(jsonParams: String, listener: AuthVolleyListener<String?>): Request<*> {
        // Forwards the caller's JSON unchanged; no retry policy is set.
        val objectRequest = GsonObjectFactory.INSTANCE.create(
            Request.Method.POST, "mesh.node.upgrade",
            mContext, listener, jsonParams
        )
        return mRequestQueue.add(objectRequest)
    }

    /**
     * mesh.node.upgradability.get 查询节点的可升级固件
     * @param meshId String
     */
    fun meshFirmwareGet(
        meshId: String?,
        listener: AuthVolleyListener<MeshFirmwareListResponse?>
    ): Request<*> {
        // The Kotlin name says firmware, but the operation string is
        // "mesh.node.upgradability.get".
        val objectRequest = GsonObjectFactory.INSTANCE.create(
            Request.Method.POST, "mesh.node.upgradability.get",
            mContext, listener,
            if (meshId.isNullOrBlank()) null else Pair.create("mesh_id", meshId)
        )
        return mRequestQueue.add(objectRequest)
    }

    /**
     * mesh.node.scan 扫描（rescan） 新节点
     */
    fun meshNodeScan(meshNetworkId: String, listener: AuthVolleyListener<MeshNodeScanResponse?>): Request<*> {
        // meshNetworkId is non-null, so only a blank id becomes a null entry.
        val request = GsonObjectFactory.INSTANCE.create(
            Request.Method.POST, "mesh.node.scan", mContext,
            listener,
            if (meshNetworkId.isBlank()) null else Pair.create("mesh_id", meshNetworkId)
        )
        // One attempt with a 60-second timeout and no retry, the longest single timeout in this
        // class, shared with M2 node adds.
        request.retryPolicy = DefaultRetryPolicy(60000, 0, 1f)
        return mRequestQueue.add(request)
    }

    /**
     * mesh.node.add 添加（add）新节点
     */
    fun meshNodeAdd(deviceType: String?, jsonParams: String, listener: AuthVolleyListener<BooleanResponse?>): Request<*> {
        // The request is built before the device-type check so that the check only decides the
        // retry policy.
        val objectRequest = GsonObjectFactory.INSTANCE.create(
            Request.Method.POST, "mesh.node.add",
            mContext, listener, jsonParams
        )
        // M2 设备使用更长的超时
        if (deviceType != null && "M2" == NetworkUtils2.getDeviceType(deviceType)) {
            // Only when deviceType is non-null and NetworkUtils2.getDeviceType returns "M2" does
            // the request get a 60-second single attempt. Every other device type keeps whatever
            // policy the request already has.
            objectRequest.retryPolicy = DefaultRetryPolicy(60000, 0, 1f)
        }
        return mRequestQueue.add(objectRequest)
    }

    /**
     * mesh.rsvdip.add 增加保留ip地址
     * @param config String config
     */
    fun meshRSVDIPAdd(config: String, listener: AuthVolleyListener<String?>): Request<*> {
        // The reserved-IP add, delete and update calls forward config unchanged and set no retry
        // policy.
        val objectRequest = GsonObjectFactory.INSTANCE.create(
            Request.Method.POST, "mesh.rsvdip.add",
            mContext, listener, config
        )
        return mRequestQueue.add(objectRequest)
    }

    /**
     * mesh.rsvdip.delete 删除保留ip地址
     * @param config String config
     */
    fun meshRSVDIPDelete(config: String, listener: AuthVolleyListener<String?>): Request<*> {
        // Same shape as the reserved-IP add; only the operation string differs.
        val objectRequest = GsonObjectFactory.INSTANCE.create(
            Request.Method.POST, "mesh.rsvdip.delete",
            mContext, listener, config
        )
        return mRequestQueue.add(objectRequest)
    }

    /**
     * mesh.rsvdip.get 获取保留ip地址
     * @param meshId Mesh ID
     */
    fun meshRSVDIPGet(meshId: String?, listener: AuthVolleyListener<RSVDIPResponse?>): Request<*> {
        // Same null-or-blank rule for mesh_id as the other getters.
        val objectRequest = GsonObjectFactory.INSTANCE.create(
            Request.Method.POST, "mesh.rsvdip.get",
            mContext, listener,
            if (meshId.isNullOrBlank()) null else Pair.create("mesh_id", meshId)
        )
        return mRequestQueue.add(objectRequest)
    }

    /**
     * mesh.rsvdip.update 更新保留ip地址
     * @param config String config
     */
    fun meshRSVDIPUpdate(config: String, listener: AuthVolleyListener<String?>): Request<*> {
        // Same shape as the reserved-IP add; only the operation string differs.
        val objectRequest = GsonObjectFactory.INSTANCE.create(
            Request.Method.POST, "mesh.rsvdip.update", mContext,
            listener, config
        )
        return mRequestQueue.add(objectRequest)
    }

    /**
     * mesh.wan.status.get 获取wan侧链接的状态
     */
    fun meshWanStatusGet(
        meshId: String?,
        listener: VolleyListener<MeshIsWanConnectedResponse?>
    ): Request<*> {
        val objectRequest: GsonObjectRequest<*>
        // Null or blank ids both take the Router branch with no parameters, unlike meshMetaGet,
        // where only null does. Any other id goes through the factory with mesh_id.
        if (meshId.isNullOrBlank()) {
            objectRequest = RouterGsonObjectRequest(
                Request.Method.POST,
                "mesh.wan.status.get", mContext, listener
            )
        } else {
            objectRequest = GsonObjectFactory.INSTANCE.create(
                Request.Method.POST, "mesh.wan.status.get",
                mContext, listener, Pair.create("mesh_id", meshId)
            )
        }
        return mRequestQueue.add(objectRequest)
    }

    /**
     * mesh.vpn.add 新增vpn
     */
    fun meshVPNAdd(config: String, listener: AuthVolleyListener<String?>): Request<*> {
        // The VPN add, delete and update calls forward config unchanged.
        val objectRequest = GsonObjectFactory.INSTANCE.create(
            Request.Method.POST, "mesh.vpn.add", mContext,
            listener, config
        )
        return mRequestQueue.add(objectRequest)
    }

    /**
     * mesh.vpn.delete 删除vpn
     */
    fun meshVPNDelete(config: String, listener: AuthVolleyListener<String?>): Request<*> {
        // Same shape as the VPN add; only the operation string differs.
        val objectRequest = GsonObjectFactory.INSTANCE.create(
            Request.Method.POST, "mesh.vpn.delete",
            mContext, listener, config
        )
        return mRequestQueue.add(objectRequest)
    }

    /**
     * mesh.vpn.update 更新vpn
     */
    fun meshVPNUpdate(config: String, listener: AuthVolleyListener<String?>): Request<*> {
        // Same shape as the VPN add; only the operation string differs.
        val objectRequest = GsonObjectFactory.INSTANCE.create(
            Request.Method.POST, "mesh.vpn.update",
            mContext, listener, config
        )
        return mRequestQueue.add(objectRequest)
    }

    /**
     * mesh.vpn.get 获取vpn
     */
    fun meshVPNGet(meshId: String, listener: AuthVolleyListener<VPNResponse?>): Request<*> {
        // meshId is non-null; a blank id becomes a null entry.
        val objectRequest = GsonObjectFactory.INSTANCE.create(
            Request.Method.POST, "mesh.vpn.get", mContext,
            listener,
            if (meshId.isBlank()) null else Pair.create("mesh_id", meshId)
        )
        return mRequestQueue.add(objectRequest)
    }

    /**
     * mesh.vpn.config.update 更新vpn的状态
     */
    fun meshVPNConfigUpdate(
        meshId: String,
        vpnId: String,
        status: String,
        listener: AuthVolleyListener<String?>
    ): Request<*> {
        // vpn_id and status are always sent; only mesh_id depends on meshId being non-blank.
        val objectRequest = GsonObjectFactory.INSTANCE.create(
            Request.Method.POST, "mesh.vpn.config.update",
            mContext, listener,
            if (meshId.isBlank()) null else Pair.create("mesh_id", meshId),
            Pair.create("vpn_id", vpnId),
            Pair.create("status", status)
        )
        return mRequestQueue.add(objectRequest)
    }

    /**
     * mesh.vpn.info.get 查询某一个vpn相关信息
     */
    fun meshVPNInfoGet(
        meshId: String?, vpnId: String?,
        listener: AuthVolleyListener<VPNInfoResponse?>
    ): Request<*> {
        // A null vpnId does not drop the key: the "vpn_id" pair is still sent, with an empty
        // value.
        val objectRequest = GsonObjectFactory.INSTANCE.create(
            Request.Method.POST, "mesh.vpn.info.get",
            mContext, listener,
            if (meshId.isNullOrBlank()) null else Pair.create("mesh_id", meshId),
            Pair.create("vpn_id", vpnId ?: "")
        )
        return mRequestQueue.add(objectRequest)
    }

    /**
     * mesh.dmz.update 更新 DMZ 地址
     */
    fun meshDMZUpdate(config: String, listener: AuthVolleyListener<String?>): Request<*> {
        // The DMZ update forwards config unchanged before the longer timeout is applied.
        val objectRequest = GsonObjectFactory.INSTANCE.create(
            Request.Method.POST, "mesh.dmz.update",
            mContext, listener, config
        )
        // One attempt with a 30-second timeout and no retry.
        objectRequest.retryPolicy = DefaultRetryPolicy(30000, 0, 1f)
        return mRequestQueue.add(objectRequest)
    }

    /**
     * mesh.dmz.get 获取 DMZ 地址
     * @param meshId Mesh ID
     */
    fun meshDMZGet(meshId: String, listener: AuthVolleyListener<DMZResponse?>): Request<*> {
        // Same blank-to-null rule for mesh_id as the other getters.
        val objectRequest = GsonObjectFactory.INSTANCE.create(
            Request.Method.POST, "mesh.dmz.get", mContext,
            listener,
            if (meshId.isBlank()) null else Pair.create("mesh_id", meshId)
        )
        return mRequestQueue.add(objectRequest)
    }

    /**
     * mesh.mode.update 更改工作模式
     */
    fun meshModeUpdate(meshId: String, workMode: String, listener: AuthVolleyListener<String?>
    ): Request<*> {
        // mode is always sent; mesh_id only when meshId is non-blank.
        val objectRequest = GsonObjectFactory.INSTANCE.create(
            Request.Method.POST, "mesh.mode.update",
            mContext, listener, if (meshId.isBlank()) null else Pair.create("mesh_id", meshId),
            Pair.create("mode", workMode)
        )
        return mRequestQueue.add(objectRequest)
    }

    /**
     * mesh.mode.get 获取当前mesh的工作模式
     * @param meshId Mesh ID
     */
    fun meshModeGet(meshId: String, listener: AuthVolleyListener<MeshModeResponse?>): Request<*> {
        // The reply is read into MeshModeResponse, which has no import in this file, so it must
        // sit in this package.
        val objectRequest = GsonObjectFactory.INSTANCE.create(
            Request.Method.POST, "mesh.mode.get",
            mContext, listener,
            if (meshId.isBlank()) null else Pair.create("mesh_id", meshId)
        )
        return mRequestQueue.add(objectRequest)
    }

    /**
     * mesh.wan.speed.test 上网速度测试
     * @param isProxy 为 true 时直接请求路由器
     */
    fun meshWanSpeedTest(
        isProxy: Boolean,
        params: String,
        listener: AuthVolleyListener<RouterToInternetSpeedResponse?>
    ): Request<*> {
        // isProxy = true selects RouterGsonObjectRequest, the opposite of meshNodeGet. Both
        // branches send the same params string.
        val objectRequest = if (isProxy) {
            RouterGsonObjectRequest(
                Request.Method.POST, "mesh.wan.speed.test",
                mContext, listener, params
            )
        } else {
            GsonObjectFactory.INSTANCE.create(
                Request.Method.POST, "mesh.wan.speed.test",
                mContext, listener, params
            )
        }
        return mRequestQueue.add(objectRequest)
    }

    /**
     * mesh.tools.execute 执行网络工具
     */
    fun meshToolsExecute(
        jsonString: String,
        listener: AuthVolleyListener<String?>
    ): Request<*> {
        // Like meshNetworkDiagnose, this always uses RouterGsonObjectRequest.
        val objectRequest = RouterGsonObjectRequest(
            Request.Method.POST, "mesh.tools.execute",
            mContext, listener, jsonString
        )
        return mRequestQueue.add(objectRequest)
    }

    /**
     * mesh.ddns.get 查询DDNS信息
     * @param meshId Mesh ID
     */
    fun meshDDNSGet(meshId: String, listener: AuthVolleyListener<DDNSResponse?>): Request<*> {
        // meshId is non-null; a blank id becomes a null entry.
        val objectRequest = GsonObjectFactory.INSTANCE.create(
            Request.Method.POST, "mesh.ddns.get", mContext,
            listener,
            if (meshId.isBlank()) null else Pair.create("mesh_id", meshId)
        )
        return mRequestQueue.add(objectRequest)
    }

    /**
     * mesh.ddns.update 更新DDNS信息
     * @param config String config
     */
    fun meshDDNSUpdate(config: String, listener: AuthVolleyListener<String?>): Request<*> {
        // Forwards config unchanged.
        val objectRequest = GsonObjectFactory.INSTANCE.create(
            Request.Method.POST, "mesh.ddns.update",
            mContext, listener, config
        )
        return mRequestQueue.add(objectRequest)
    }

    /**
     * mesh.guestwifi.get 查询GuestWifi信息
     * @param meshId Mesh id
     */
    fun meshGuestWifiGet(meshId: String?, listener: AuthVolleyListener<GuestWifiResponse?>): Request<*> {
        val objectRequest =
            GsonObjectFactory.INSTANCE.create(
                Request.Method.POST,
                "mesh.guestwifi.get",
                mContext,
                listener,
                if (meshId == null) null else Pair.create("mesh_id", meshId)
            )
        return mRequestQueue.add(objectRequest)
    }

    /**
     * mesh.guestwifi.update 更新GuestWifi信息
     * @param config String config
     */
    fun meshGuestWifiUpdate(config: String, listener: AuthVolleyListener<String?>): Request<*> {
        // Forwards config unchanged; no retry policy is set.
        val objectRequest = GsonObjectFactory.INSTANCE.create(
            Request.Method.POST, "mesh.guestwifi.update",
            mContext, listener, config
        )
        return mRequestQueue.add(objectRequest)
    }

    /**
     * mesh.blacklist.get 获取AP内黑名单
     */
    fun meshBlackList(meshId: String, listener: AuthVolleyListener<BlackListResponse?>): Request<*> {
        // A blank meshId becomes a null entry.
        val objectRequest = GsonObjectFactory.INSTANCE.create(
            Request.Method.POST, "mesh.blacklist.get", mContext,
            listener,
            if (meshId.isBlank()) null else Pair.create("mesh_id", meshId)
        )
        // One attempt with a 30-second timeout and no retry, the same as the DMZ update.
        objectRequest.retryPolicy = DefaultRetryPolicy(30000, 0, 1f)
        return mRequestQueue.add(objectRequest)
    }

    /**
     * mesh.blacklist.add 增加AP内黑名单
     */
    fun meshBlackListAdd(jsonStr: String, listener: AuthVolleyListener<String?>): Request<*> {
        // The caller's JSON names the entries to add.
        val objectRequest = GsonObjectFactory.INSTANCE.create(
            Request.Method.POST, "mesh.blacklist.add",
            mContext, listener, jsonStr
        )
        // 3000 ms first, then one retry at 18000 ms.
        objectRequest.retryPolicy = DefaultRetryPolicy(3000, 1, 5f)
        return mRequestQueue.add(objectRequest)
    }

    /**
     * mesh.blacklist.delete 删除AP内黑名单
     */
    fun meshBlackListDelete(jsonStr: String, listener: AuthVolleyListener<String?>): Request<*> {
        // The caller's JSON names the entries to remove.
        val objectRequest = GsonObjectFactory.INSTANCE.create(
            Request.Method.POST, "mesh.blacklist.delete",
            mContext, listener, jsonStr
        )
        // Same 3 s / 18 s schedule as the add.
        objectRequest.retryPolicy = DefaultRetryPolicy(3000, 1, 5f)
        return mRequestQueue.add(objectRequest)
    }

    /**
     * mesh.config.update 更新路由器配置文件
     * @param isProxy 为 true 时直接请求路由器, 否则请求服务器
     */
    fun meshConfigUpdate(isProxy: Boolean, config: String, listener: AuthVolleyListener<String?>
    ): Request<*> {
        // Both branches send the same config. true picks RouterGsonObjectRequest, false picks
        // ServerGsonObjectRequest directly rather than the factory.
        val objectRequest = if (isProxy) {
            RouterGsonObjectRequest(
                Request.Method.POST, "mesh.config.update",
                mContext, listener, config
            )
        } else {
            ServerGsonObjectRequest(
                Request.Method.POST, "mesh.config.update",
                mContext, listener, config
            )
        }
        return mRequestQueue.add(objectRequest)
    }

    /**
     * mesh.config.wan.net.update 更新拨号方式
     */
    fun meshConfigWanNetUpdate(
        isProxy: Boolean, config: String,
        listener: AuthVolleyListener<String?>
    ): Request<*> {
        // Here the false branch goes through GsonObjectFactory, not ServerGsonObjectRequest as in
        // meshConfigUpdate.
        val objectRequest = if (isProxy) {
            RouterGsonObjectRequest(
                Request.Method.POST, "mesh.config.wan.net.update",
                mContext, listener, config
            )
        } else {
            GsonObjectFactory.INSTANCE.create(
                Request.Method.POST, "mesh.config.wan.net.update",
                mContext, listener, config
            )
        }
        return mRequestQueue.add(objectRequest)
    }

    /**
     * mesh.config.wan.net.ipv6.update 更新IPv6拨号方式
     */
    fun meshConfigWanNetIPv6Update(config: String, listener: AuthVolleyListener<BooleanResponse?>): Request<*> {
        // Sends the IPv6 config through the factory; the reply is BooleanResponse?, not String?.
        val objectRequest = GsonObjectFactory.INSTANCE.create(
            Request.Method.POST, "mesh.config.wan.net.ipv6.update",
            mContext, listener, config
        )
        return mRequestQueue.add(objectRequest)
    }

    /**
     * 获取wan的MAC
     * @param meshId
     * @return
     */
    fun meshInfoWanMacGet(meshId : String?, listener: VolleyListener<MeshInfoWanMacResponse?>):Request<*>{
        // This getter takes a VolleyListener instead of an AuthVolleyListener; a null or blank
        // meshId becomes a null entry.
        val objectRequest = GsonObjectFactory.INSTANCE.create(
                Request.Method.POST, "mesh.info.wan.mac.get",
                mContext, listener,
                if (meshId.isNullOrBlank()) null else Pair.create("mesh_id", meshId)
        )
        return mRequestQueue.add(objectRequest)
    }


    /**
     * 获取wan的内网和外网IP
     * @param netWorkId
     * @return
     */
    fun meshInfoWanNetGet(netWorkId: String?, listener: AuthVolleyListener<MeshInfoWanNetResponse?>): Request<*> {
        val objectRequest: GsonObjectRequest<*>
        // Null or blank ids take the Router branch with no parameters; other ids go through the
        // factory with mesh_id.
        if (netWorkId.isNullOrBlank()) {
            objectRequest = RouterGsonObjectRequest(
                Request.Method.POST,
                "mesh.info.wan.net.get",
                mContext,
                listener
            )
        } else {
            objectRequest = GsonObjectFactory.INSTANCE.create(Request.Method.POST,
                    "mesh.info.wan.net.get", mContext, listener,
                    Pair.create("mesh_id", netWorkId)
            )
        }
        return mRequestQueue.add(objectRequest)
    }

    /**
     * 获取ipv6 的内网和外网IP
     * @param meshId
     * @return
     */
    fun meshInfoWanNetIPv6Get(meshId:String?, listener: AuthVolleyListener<MeshInfoWanNetIPv6Response?>):Request<*>{
        val objectRequest: GsonObjectRequest<*>
        // Same two-way split as the IPv4 WAN getter.
        if (meshId.isNullOrBlank()){
            objectRequest = RouterGsonObjectRequest(
                    Request.Method.POST,
                    "mesh.info.wan.net.ipv6.get",
                    mContext,
                    listener
            )
        }else{
            objectRequest = GsonObjectFactory.INSTANCE.create(
                    Request.Method.POST, "mesh.info.wan.net.ipv6.get",
                    mContext, listener,
                    Pair.create("mesh_id", meshId))
        }
        return mRequestQueue.add(objectRequest)
    }

    /**
     * 获取防火墙信息
     * @param meshNetworkId 网络ID
     * @return
     */
    fun meshInfoFirewallGet(meshNetworkId: String, listener: VolleyListener<MeshInfoFirewallResponse?>):Request<*>{
        // mesh_id is always sent, even when meshNetworkId is blank, since there is no blank check
        // here.
        val objectRequest = GsonObjectFactory.INSTANCE.create(Request.Method.POST, "mesh.info.firewall.get",
            mContext,listener, Pair.create("mesh_id", meshNetworkId))
        return mRequestQueue.add(objectRequest)
    }

    /**
     * 获取LAN网络信息
     */
    fun meshInfoLanNetGet(meshNetworkId: String, listener: AuthVolleyListener<LANNetInfoResponse?>):Request<*>{
        // A blank id becomes a null entry, unlike the firewall getter.
        val objectRequest = GsonObjectFactory.INSTANCE.create(Request.Method.POST, "mesh.info.lan.net.get",
                mContext,listener, if (meshNetworkId.isBlank()) null else Pair.create("mesh_id", meshNetworkId))
        return mRequestQueue.add(objectRequest)
    }

    /**
     * 更改LAN网络信息
     */
    fun meshConfigLanNetUpdate(config: String, listener: AuthVolleyListener<String?>): Request<*> {
        val objectRequest = GsonObjectFactory.INSTANCE.create(
            Request.Method.POST, "mesh.config.lan.net.update", mContext,
            listener, config
        )
        return mRequestQueue.add(objectRequest)
    }

    /**
     * 获取时区信息
     */
    fun meshInfoTimezoneGet(meshNetworkId: String?, listener: VolleyListener<TimezoneResponse?>):Request<*>{
        // A null or blank id becomes a null entry.
        val objectRequest = GsonObjectFactory.INSTANCE.create(Request.Method.POST, "mesh.info.timezone.get",
                mContext, listener, if (meshNetworkId.isNullOrBlank()) null else Pair.create("mesh_id", meshNetworkId))
        return mRequestQueue.add(objectRequest)
    }

    /**
     * 配置时区信息
     */
    fun meshConfigTimezoneUpdate(config: String, listener: AuthVolleyListener<String?>): Request<*> {
        // Forwards config unchanged; no retry policy is set.
        val objectRequest = GsonObjectFactory.INSTANCE.create(
            Request.Method.POST, "mesh.config.timezone.update", mContext,
            listener, config
        )
        return mRequestQueue.add(objectRequest)
    }

    /**
     * 配置wifi信息
     * @param config 配置信息
     */
    fun meshConfigWifiUpdate(
            config: String,
            listener: AuthVolleyListener<String?>
    ): Request<*> {
        // The Wi-Fi settings arrive as one prebuilt config string.
        val objectRequest = GsonObjectFactory.INSTANCE.create(
                Request.Method.POST,
                "mesh.config.wifi.update",
                mContext,
                listener,
                config
        )
        return mRequestQueue.add(objectRequest)
    }

    /**
     * 配置管理员密码
     * @param config 数据
     */
    fun meshConfigAdminUpdate(
            config: String,
            listener: AuthVolleyListener<String?>
    ) : Request<*> {
        // The admin settings arrive as one prebuilt config string.
        val objectRequest = GsonObjectFactory.INSTANCE.create(
                Request.Method.POST,
                "mesh.config.admin.update",
                mContext,
                listener,
                config
        )
        return mRequestQueue.add(objectRequest)
    }

    /**
     * 配置防火墙状态
     * @param config
     */
    fun meshConfigFirewallUpdate(config : String, listener: AuthVolleyListener<String?>) : Request<*> {
        // The firewall settings arrive as one prebuilt config string.
        val objectRequest = GsonObjectFactory.INSTANCE.create(
                Request.Method.POST, "mesh.config.firewall.update", mContext,
                listener, config
        )
        return mRequestQueue.add(objectRequest)
    }

    /**
     * 获取WAN口的流量统计
     */
    fun meshInfoWanStatsGet(meshNetworkId: String, listener: AuthVolleyListener<MeshInfoWanStatsResponse?>):Request<*>{
        // A blank id becomes a null entry.
        val objectRequest = GsonObjectFactory.INSTANCE.create(Request.Method.POST, "mesh.info.wan.stats.get",
                mContext, listener, if (meshNetworkId.isBlank()) null else Pair.create("mesh_id", meshNetworkId))
        return mRequestQueue.add(objectRequest)
    }

    /**
     * mesh.wps.start 启动WPS
     */
    fun meshWpsStart(
            context: Context,
            meshId: String,
            listener: AuthVolleyListener<BooleanResponse?>
    ): BaseRequest<*> {
        val json = JSONObject()
        // mesh_id is always put, even if blank, and goes in as a JSON string body rather than a
        // Pair.
        json.put("mesh_id", meshId)
        // The request is built with the caller's context argument rather than mContext.
        val objectRequest: BaseRequest<*> = GsonObjectFactory.INSTANCE.create(
                Request.Method.POST,
                "mesh.wps.start",
                context, listener, json.toString()
        )
        // The cast relies on add returning the same object, which was declared BaseRequest<*> just
        // above.
        return mRequestQueue.add(objectRequest) as BaseRequest<*>
    }

    /**
     * node.update 更改节点的名字或者位置
     * @param jsonStr
     */
    fun meshNodeUpdate(jsonStr: String, listener: AuthVolleyListener<String?>): Request<*> {
        // Forwards the caller's node JSON unchanged.
        val objectRequest = GsonObjectFactory.INSTANCE.create(
                Request.Method.POST,
                "mesh.node.update", mContext,
                listener, jsonStr
        )
        return mRequestQueue.add(objectRequest)
    }

    /**
     * mesh.band.get 获取频段信息
     */
    fun meshBandGet(meshId: String, listener: AuthVolleyListener<MeshBandResponse?>): Request<*> {
        // A blank meshId becomes a null entry; the reply type MeshBandResponse is not imported, so
        // it lives in this package.
        val objectRequest = GsonObjectFactory.INSTANCE.create(
                Request.Method.POST,
                "mesh.band.get", mContext,
                listener,
                if (meshId.isBlank())
                    null
                else
                    Pair.create("mesh_id", meshId)
        )
        return mRequestQueue.add(objectRequest)
    }

    /**
     * mesh.band.update 更新频段信息
     * @param params
     */
    fun meshBandUpdate(params: String, listener: AuthVolleyListener<String?>): Request<*> {
        // Forwards params unchanged.
        val objectRequest = GsonObjectFactory.INSTANCE.create(
                Request.Method.POST,
                "mesh.band.update", mContext,
                listener, params
        )
        return mRequestQueue.add(objectRequest)
    }

    /**
     * 打开系统日志
     * @param listener
     */
    fun meshSystemLogEnable(listener: VolleyListener<String?>): Request<*> {
        val jsonParam = JSONObject()
        try {
            jsonParam.put("enabled", true)
        } catch (e: JSONException) {
            e.printStackTrace()
        }

        // Always sent through RouterGsonObjectRequest with a VolleyListener.
        val objectRequest = RouterGsonObjectRequest(
                Request.Method.POST,
                "mesh.syslog.enabled.update",
                mContext, listener, jsonParam.toString()
        )
        return mRequestQueue.add(objectRequest)
    }

    /**
     * mesh.channel.supported.get
     * 获取支持的信道频率
     * @param listener
     */
    fun meshChannelSupportedGet(
            context: Context,meshId: String,
            listener: AuthVolleyListener<ResultResponse<SupportedChannel>?>
    ): BaseRequest<*> {
        val json = JSONObject()
        // mesh_id is always put, even if blank; the caller's context is used for the request.
        json.put("mesh_id", meshId)
        val objectRequest: BaseRequest<*> = GsonObjectFactory.INSTANCE.create(Request.Method.POST,
                "mesh.channel.supported.get", context, listener, json.toString()
        )
        return mRequestQueue.add(objectRequest) as BaseRequest<*>
    }

    /**
     * mesh.led.time_limit.get 获取灯光信息
     * @param listener
     */
    fun meshLightControlGet(context: Context,meshId: String,
                             listener: AuthVolleyListener<ResultResponse<LedTimeLimitResponse>?>
                            ): BaseRequest<*> {
        val json = JSONObject()
        // Same JSONObject body shape as the channel and UPnP getters.
        json.put("mesh_id", meshId)
        val objectRequest: BaseRequest<*> = GsonObjectFactory.INSTANCE.create(
                Request.Method.POST, "mesh.led.time_limit.get",
                context, listener, json.toString()
        )
        return mRequestQueue.add(objectRequest) as BaseRequest<*>
    }

    /**
     * mesh.led.time_limit.update 更新灯光控制
     * @param listener
     */
    fun meshLightControlUpdate(context: Context, jsonParams: String, listener: AuthVolleyListener<BooleanResponse?>
    ): BaseRequest<*> {
        // The caller's jsonParams is the whole body.
        val objectRequest: BaseRequest<*> = GsonObjectFactory.INSTANCE.create(Request.Method.POST,
                "mesh.led.time_limit.update", context, listener, jsonParams)
        return mRequestQueue.add(objectRequest) as BaseRequest<*>
    }

    /**
     * mesh.auto_upgrade.get 获取自动升级设置
     * @param meshId
     */
    fun meshAutomaticUpdateGet(
            context: Context, meshId: String,
            listener: AuthVolleyListener<ResultResponse<AutomaticUpgradeInfo>?>
    ): BaseRequest<*> {
        val json = JSONObject()
        // mesh_id is always put; the reply is wrapped in ResultResponse.
        json.put("mesh_id", meshId)
        val objectRequest: BaseRequest<*> = GsonObjectFactory.INSTANCE.create(
                Request.Method.POST, "mesh.auto_upgrade.get",
                context, listener, json.toString()
        )
        return mRequestQueue.add(objectRequest) as BaseRequest<*>
    }

    /**
     * mesh.auto_upgrade.set 设置自动升级
     * @param params
     */
    fun meshAutomaticUpdateSet(
            context: Context, params: String,
            listener: AuthVolleyListener<BooleanResponse?>
    ): BaseRequest<*> {
        // Forwards params unchanged; uses the caller's context.
        val objectRequest: BaseRequest<*> = GsonObjectFactory.INSTANCE.create(
                Request.Method.POST, "mesh.auto_upgrade.set",
                context, listener, params
        )
        return mRequestQueue.add(objectRequest) as BaseRequest<*>
    }

    /**
     * mesh.upnp.enabled.get 获取Upnp状态
     * @param meshId
     * @param listener
     */
    fun meshUpnpEnabledGet(
            context: Context,meshId: String,
            listener: AuthVolleyListener<ResultResponse<BoolStatusResponse>?>
    ): BaseRequest<*> {
        val json = JSONObject()
        // mesh_id is always put, even if blank.
        json.put("mesh_id", meshId)
        val objectRequest: BaseRequest<*> = GsonObjectFactory.INSTANCE.create(
                Request.Method.POST, "mesh.upnp.enabled.get",
                context, listener, json.toString()
        )
        return mRequestQueue.add(objectRequest) as BaseRequest<*>
    }

    /**
     * meshUpnpEnabledUpdate 设置Upnp
     * @param meshId
     * @param enabled
     * @param listener
     */
    fun meshUpnpEnabledUpdate(
            context: Context,meshId: String,
            enabled: Boolean, listener: AuthVolleyListener<ResultResponse<BoolStatusResponse>?>
    ): BaseRequest<*> {
        val json = JSONObject()
        json.put("mesh_id", meshId)
        // The Boolean goes in as a JSON boolean, so false is sent as false and not dropped; only
        // null values remove keys.
        json.put("enabled", enabled)

        val objectRequest: BaseRequest<*> = GsonObjectFactory.INSTANCE.create(
                Request.Method.POST, "mesh.upnp.enabled.update",
                context, listener, json.toString()
        )
        return mRequestQueue.add(objectRequest) as BaseRequest<*>
    }

    /**
     * Same shape as the other region calls: mesh_id in a JSON body, caller's context, cast on
     * return. The reply holds a list of regions.
     */
    fun meshRegionSupportedGet(
            context: Context,meshId: String,
            listener: AuthVolleyListener<ResultResponse<List<Region>>?>
    ): BaseRequest<*> {
        val json = JSONObject()
        json.put("mesh_id", meshId)
        val objectRequest: BaseRequest<*> = GsonObjectFactory.INSTANCE.create(
                Request.Method.POST,
                "mesh.region.supported.get", context, listener, json.toString()
        )
        return mRequestQueue.add(objectRequest) as BaseRequest<*>
    }

    /**
     * Reads the current region; same body shape as the supported-regions call.
     */
    fun meshRegionGet(
            context: Context,meshId: String,
            listener: AuthVolleyListener<ResultResponse<Region>?>
    ): BaseRequest<*> {
        val json = JSONObject()
        json.put("mesh_id", meshId)
        val objectRequest: BaseRequest<*> = GsonObjectFactory.INSTANCE.create(
                Request.Method.POST,
                "mesh.region.get", context, listener, json.toString()
        )
        return mRequestQueue.add(objectRequest) as BaseRequest<*>
    }

    fun meshRegionUpdate(
            context: Context,meshId: String,
            regionId: Int?, listener: AuthVolleyListener<ResultResponse<BoolStatusResponse?>?>
    ): BaseRequest<*> {
        val json = JSONObject()
        json.put("mesh_id", meshId)
        // region_id is added only when regionId is non-null; for example, meshId "m1" with
        // regionId 3 gives {"mesh_id":"m1","region_id":3}, and with null just {"mesh_id":"m1"}.
        regionId?.let { json.put("region_id", regionId) }
        val objectRequest: BaseRequest<*> = GsonObjectFactory.INSTANCE.create(
                Request.Method.POST,
                "mesh.region.update", context, listener, json.toString()
        )
        return mRequestQueue.add(objectRequest) as BaseRequest<*>
    }

    /**
     * router.meta.get 获取路由器的元数据
     * @param sn router sn, 为空时直接请求路由器
     */
    fun routerMetaGet(sn: String?, listener: VolleyListener<RouterResponse?>): Request<*> {
        // as? yields null for listeners that are not DefaultVolleyListener, so only that type gets
        // setMForbidUpgradeDialog(true); the call happens before the request is queued.
        listener.let { (it as? DefaultVolleyListener<*>)?.setMForbidUpgradeDialog(true) }
        val objectRequest: GsonObjectRequest<*>
        // Only null takes the Router branch. A blank non-null sn is sent through the factory as an
        // sn pair, because there is no blank check here.
        if (sn == null) {
            objectRequest = RouterGsonObjectRequest(
                    Request.Method.POST,
                    "router.meta.get",
                    mContext, listener
            )
        } else {
            objectRequest = GsonObjectFactory.INSTANCE.create(
                    Request.Method.POST,
                    "router.meta.get",
                    mContext, listener, Pair.create("sn", sn)
            )
        }
        return mRequestQueue.add(objectRequest)
    }

    /**
     *
     * @param password
     * @param listener
     */
    fun routerLogin(isProxy: Boolean, password: String,
                    listener: VolleyListener<String?>
    ): Request<*> {
        // isProxy = true selects RouterGsonObjectRequest; both branches send only the password
        // pair.
        val objectRequest = if (isProxy) {
            RouterGsonObjectRequest(
                    Request.Method.POST, "router.login", mContext,
                    listener, Pair.create("password", password)
            )
        } else {
            GsonObjectFactory.INSTANCE.create(
                    Request.Method.POST,
                    "router.login",
                    mContext,
                    listener,
                    Pair.create("password", password)
            )
        }
        // The flag is set after the request is built but before add, so it is in place before any
        // response can be delivered.
        listener.let { (it as? DefaultVolleyListener<*>)?.setMForbidUpgradeDialog(true) }
        return mRequestQueue.add(objectRequest)
    }

    /**
     * 获取路由器的WAN status (router)
     */
    fun routerWanStatusCheck(listener: VolleyListener<RouterCheckWanStatusResponse?>): Request<*> {
        // Always uses the factory, with an empty string as the body argument instead of a Pair or
        // JSON.
        val objectRequest = GsonObjectFactory.INSTANCE.create(Request.Method.POST,
                "router.wan_status.get", mContext,
                listener,
                ""
        )
        return mRequestQueue.add(objectRequest)
    }

    /**
     * 查询路由器是否注册过
     * @param sn router sn
     */
    fun routerBindCheck(sn: String?, listener: VolleyListener<RouterBindCheckResponse?>): Request<*> {
        // Always uses ServerGsonObjectRequest. A null sn still produces an "sn" entry, with an
        // empty value, rather than being left out.
        val objectRequest = ServerGsonObjectRequest(
                Request.Method.POST,
                "router.is_bound",
                mContext,
                listener,
                Pair.create("sn", sn ?: "")
        )
        return mRequestQueue.add(objectRequest)
    }

    /**
     * 判断路由器是否初始化过（以及FW版本判断）
     * @param meshId String 为空时直接请求路由器
     */
    fun routerIsInitial(meshId: String?, listener: VolleyListener<RouterIsInitialResponse?>): Request<*> {
        // Same listener flag as routerMetaGet, set before the request is built or queued.
        listener.let { (it as? DefaultVolleyListener<*>)?.setMForbidUpgradeDialog(true) }

        val objectRequest: GsonObjectRequest<*>
        // Same three-way choice as meshMetaGet: null goes to RouterGsonObjectRequest, blank goes
        // to the factory with a null entry, and any other id goes to the factory with mesh_id.
        if (meshId == null) {
            objectRequest = RouterGsonObjectRequest(
                    Request.Method.POST,
                    "router.is_initial",
                    mContext, listener)
        } else {
            objectRequest = GsonObjectFactory.INSTANCE.create(Request.Method.POST,
                    "router.is_initial", mContext, listener,
                    if (meshId.isBlank()) null else Pair.create("mesh_id", meshId)
            )
        }
        return mRequestQueue.add(objectRequest)
    }
}
