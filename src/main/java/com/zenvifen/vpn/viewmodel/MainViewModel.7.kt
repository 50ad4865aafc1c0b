package com.zenvifen.vpn.viewmodel

import android.app.Application
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.zenvifen.vpn.api.ApiService
import com.zenvifen.vpn.api.DeviceDto
import com.zenvifen.vpn.api.HwidSlotDto
import com.zenvifen.vpn.api.HwidSlotsDto
import com.zenvifen.vpn.api.UserDto
import com.zenvifen.vpn.xray.SubscriptionRepository
import com.zenvifen.vpn.xray.XrayProfile
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

class MainViewModel(application: Application) : AndroidViewModel(application) {

    val apiService = ApiService()
    private val subscriptions = SubscriptionRepository(getApplication())

    private val _subscriptionIssue = MutableStateFlow<SubscriptionIssue?>(null)
    /**
     * CONFLATED keeps only the latest pending signal, so repeated sends before collection open the
     * slots screen once, and trySend never suspends.
     */
    private val _openDeviceSlots = Channel<Unit>(Channel.CONFLATED)

    private val _hwidSlots = MutableStateFlow<HwidSlotsDto?>(null)
    private val _slotsLoading = MutableStateFlow(true)
    private val _slotsFailed = MutableStateFlow(false)
    private var slotsJob: Job? = null

    private val profiles = ConcurrentHashMap<Int, XrayProfile>()
    private val pings = PingMonitor(viewModelScope)
    val devices: StateFlow<List<DeviceDto>> = MutableStateFlow(emptyList())

    private val _account = MutableStateFlow<UserDto?>(null)
    @Volatile
    private var lastSubscriptionFetchAt = 0L

    // 订阅为空时诊断原因；名额还有空位且本设备未绑定时，先重刷一次订阅
    private suspend fun diagnoseEmpty(notices: List<String>, retryIfFree: Boolean = true) {
        val slots = try {
            apiService.hwidSlots()
        }
        catch (e: CancellationException) {
            throw e
        }
        catch (e: Exception) {
            Log.w(TAG, "hwid slots failed: ${e.message}")
            null
        }

        // On failure the last known slots stay in place rather than being cleared.
        if (slots != null) _hwidSlots.value = slots

        // Retry only when a free slot exists and this device is not yet bound; otherwise a refresh
        // cannot change the result.
        if (retryIfFree && slots != null && !slots.full && !slots.thisDeviceRegistered) {
            val currentDevices = slots.devices ?: emptyList()
            if (currentDevices.size < slots.limit) {
                val retried = try {
                    subscriptions.refresh()
                } catch (e: CancellationException) {
                    throw e
                } catch (_: Exception) {
                    null
                }
                if (retried != null) {
                    showSubscription(retried)
                    Log.i(TAG, "hwid slots free after limit sync — subscription retried: ${retried.profiles.size} servers")
                    // 重试后仍空，把诊断结果走完(避开无限递归已有 retryIfFree=false 护栏)
                    if (profiles.isEmpty()) diagnoseEmpty(retried.notices, retryIfFree = false)
                    else _subscriptionIssue.value = null
                    return
                }
            }
        }
        val issue = SubscriptionIssue.diagnose(notices, slots, _account.value)
        // Read before overwriting so the slots screen opens only on the change into DeviceLimit,
        // not on every repeated diagnosis.
        val wasDeviceLimited = _subscriptionIssue.value is SubscriptionIssue.DeviceLimit
        _subscriptionIssue.value = issue
        slots?.let {
            Log.i(TAG, "hwid slots: ${it.devices?.size ?: 0}/${it.limit}, registered=${it.thisDeviceRegistered}, full=${it.full}")
        }
        if (issue is SubscriptionIssue.DeviceLimit && !wasDeviceLimited) {
            _openDeviceSlots.trySend(Unit)
        }
    }

    fun retrySubscription() {
        _subscriptionIssue.value = null
        viewModelScope.launch {
            lastSubscriptionFetchAt = System.currentTimeMillis()
            refreshSubscription()
            if (profiles.isNotEmpty()) pings.refresh(nodeGroups(), bypass = true)
        }
    }

    fun getSlotsLoading(): StateFlow<Boolean> = _slotsLoading

    fun getSlotsFailed(): StateFlow<Boolean> = _slotsFailed
    fun loadHwidSlots() {
        // A load already in flight is reused; repeat taps start nothing and leave the flags
        // untouched.
        if (slotsJob?.isActive == true) return
        _slotsLoading.value = true
        _slotsFailed.value = false
        slotsJob = viewModelScope.launch {
            try {
                _hwidSlots.value = apiService.hwidSlots()
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                Log.w(TAG, "hwid slots failed: ${e.message}")
                _slotsFailed.value = true
            } finally {
                // Runs on success, failure and cancellation, so loading never stays stuck at true.
                _slotsLoading.value = false
            }
        }
    }

    /** 踢掉一台设备释放名额，成功返回 true 并刷新列表；兼刷订阅——刚释放的名额让本设备终于绑上，自动恢复服务 */
    suspend fun freeHwidSlot(slot: HwidSlotDto): Boolean {
        val ok = try {
            apiService.freeHwidSlot(slot.hwid)
        }
        catch (e: CancellationException) {
            throw e
        }
        catch (e: Exception) {
            Log.w(TAG, "free hwid slot failed: ${e.message}")
            return false
        }
        if (!ok) return false
        Log.i(TAG, "hwid slot freed: ${slot.name} ${slot.app}")
        val cur = _hwidSlots.value
        if (cur != null) {
            // Drops the freed device locally so the list updates before the reload below returns.
            _hwidSlots.value = cur.copy(devices = (cur.devices ?: emptyList()).filterNot { it.hwid == slot.hwid }, thisDeviceRegistered = false)
        }
        // Captured before the refresh so pings start only when service goes from no servers to
        // some.
        val wasEmpty = profiles.isEmpty()
        lastSubscriptionFetchAt = System.currentTimeMillis()
        refreshSubscription()
        loadHwidSlots()
        if (wasEmpty && profiles.isNotEmpty()) pings.refresh(nodeGroups(), bypass = true)
        return true
    }
}

private const val TAG = "MainViewModel"
