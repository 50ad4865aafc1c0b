/*
 * Asks the user to confirm logout and shows the current device's name and icon. The device is
 * found by matching appDeviceUuid against apiService.deviceId in the activity-scoped
 * MainViewModel. "Stay" only closes the sheet. "Confirm" gives light feedback, closes the sheet
 * and then calls viewModel.logout on the shared view model.
 */
package com.zenvifen.vpn.ui.sheets

import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import androidx.fragment.app.activityViewModels
import com.zenvifen.vpn.databinding.SheetLogoutBinding
import com.zenvifen.vpn.ui.widget.FoxBottomSheet
import com.zenvifen.vpn.utils.DeviceIcons
import com.zenvifen.vpn.utils.applyPressScale
import com.zenvifen.vpn.utils.applySystemBarInsets
import com.zenvifen.vpn.utils.performLightClick
import com.zenvifen.vpn.viewmodel.MainViewModel

class LogoutSheet : FoxBottomSheet() {

    private var binding: SheetLogoutBinding? = null
    /**
     * Scoped to the activity, so devices and logout act on the same instance the host screen uses.
     */
    private val viewModel: MainViewModel by activityViewModels()

    override fun onCreateSheetContent(inflater: LayoutInflater, body: LinearLayout, savedInstanceState: Bundle?) {
        binding = SheetLogoutBinding.inflate(inflater, body, true)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val b = binding ?: return
        b.sheetContent.applySystemBarInsets(top = true)

        // Заполняем карточку подтверждения данными текущего устройства.
        val currentId = viewModel.apiService.deviceId
        val currentDevice = viewModel.devices.value.firstOrNull { it.appDeviceUuid == currentId }
        // Falls back from a non-blank device name to deviceModel and then to Build.MODEL; with no
        // matching device the result is Build.MODEL.
        b.logoutDeviceName.text = currentDevice?.name?.takeIf { it.isNotBlank() }
            ?: currentDevice?.deviceModel
            ?: Build.MODEL
        // When no device matches, the icon is not set and the layout's default image stays.
        if (currentDevice != null) {
            b.logoutDeviceIcon.setImageResource(DeviceIcons.get(requireContext(), currentDevice).icon)
        }

        // Эффект уменьшения при нажатии.
        b.logoutStay.applyPressScale()
        b.logoutStay.setOnClickListener { dismiss() }
        b.logoutConfirm.applyPressScale()
        b.logoutConfirm.setOnClickListener {
            it.performLightClick()
            dismiss()
            viewModel.logout()
        }
    }

    override fun onDestroyView() {
        binding = null
        super.onDestroyView()
    }

    companion object {
        const val TAG = "logout_sheet"
    }
}
